/*
 * Drives the game from launch to the main menu and checks the start-up loading, the chosen
 * language's texts, quitting from the language screen and from the menu's exit row, and the menu
 * cursor, which wraps at both ends and skips a locked row. Each test begins its own run through
 * start, toMenu or MidletHarness.start before pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Jobs 1-4: start, language, quit, main menu. */
public class MenuJobsTest extends GameTestBase {

    @Test
    public void startShowsSplashThenTheLanguageScreen() throws Exception {
        // The {128, 128} size asks for a resizable device, and true swaps in a fresh in-memory
        // record store.
        MidletHarness.start(TopGun3.class, PROPS, new int[] {128, 128}, true);
        waitFor("the splash", () -> MidletHarness.current() instanceof SplashScreen, 5000);
        languageScreen();
        assertEquals(6, game.languageNames.length);
        assertNotNull("the loading step loaded the font sheet", game.fontImages[0]);
        assertEquals(1024, game.levelData[90]);
        assertState(5, 0);
    }

    @Test
    public void chosenLanguageTextsAreLoaded() throws Exception {
        toMenu(4);
        // The file holds length-prefixed UTF strings in id order, so a shift anywhere in the table
        // fails at the first id that differs.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang/German_utf.txt"));
        for (int id = 0; id < 238; id++) {
            assertEquals("text " + id, in.readUTF(), StringTable.getString(id));
        }
    }

    @Test
    public void hashOnTheLanguageScreenQuits() throws Exception {
        start(false);
        key(HASH);
        waitFor("the exit screen", () -> MidletHarness.current() instanceof SplashScreen, 3000);
        // After one second the MIDlet must still be alive, and it must end within the next four:
        // the exit screen holds for a while before notifyDestroyed.
        Thread.sleep(1000);
        assertFalse("the exit screen stays two seconds", MidletHarness.isDestroyed());
        waitFor("the MIDlet to end", MidletHarness::isDestroyed, 4000);
    }

    @Test
    public void exitRowAsksThenQuits() throws Exception {
        toMenu(0);
        key(UP);
        assertEquals("UP wraps from row 0 to row 7", 7, game.menuIndex);
        key(STAR);
        // STAR on the exit row opens a confirmation (10, 3), and HASH backs out of it to the plain
        // menu (10, 1).
        assertState(10, 3);
        key(HASH);
        assertState(10, 1);
        key(STAR);
        key(STAR);
        waitFor("the MIDlet to end", MidletHarness::isDestroyed, 5000);
    }

    @Test
    public void menuSkipsTheLockedExtraRow() throws Exception {
        toMenu(0);
        assertFalse(game.campaignComplete);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        // Three DOWNs from row 0 go 0 → 1 → 2 → 4.
        assertEquals("row 3 is skipped until the campaign is finished", 4, game.menuIndex);
        key(UP);
        assertEquals(2, game.menuIndex);
        // From row 2 the five DOWNs go 4, 5, 6, 7 and then wrap to 0.
        for (int i = 0; i < 5; i++) key(DOWN);
        assertEquals("DOWN wraps from row 7 to row 0", 0, game.menuIndex);
        assertTrue(StringTable.getString(7).length() > 0);
    }
}
