/*
 * Plays the running game with key taps and checks its public fields and, through reflection, its
 * private arrays across pausing, being shot down, continuing, the end of the campaign, the two
 * high-score tables and the extra mode. Each test reaches its starting point through GameTestBase
 * helpers such as fly, newCampaign and toMenu. Every key is followed by a 250 ms pause, and
 * waitFor polls wherever a change takes frames. Arrays read with field are the game's live arrays,
 * so later asserts see current values unless a clone was taken first. savedRecord reads
 * RecordStore "tg3_save" directly to check what the game wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 9, 10, 13, 15 and 16: pause, game over and continue, the ending, the high-score tables, the extra mode. */
public class EndingJobsTest extends GameTestBase {

    @Test
    public void pauseResumesTogglesOptionsAndQuits() throws Exception {
        fly();
        key(SOFT_RIGHT);
        // The helpers wait for state 90 with delayTimer 5 before keying the pause menu, and this
        // wait does the same.
        waitFor("the pause menu", () -> game.state == 90 && game.delayTimer == 5, 3000);
        // previousState keeps 30, the wave battle, which is where row 0 returns to.
        assertEquals(30, game.previousState);
        key(STAR);
        assertEquals("row 0 resumes the flight", 30, game.state);

        // Minimise, a few seconds away, and restore: the host pauses the MIDlet, then starts it again.
        MIDletAccess host = MIDletBridge.getMIDletAccess(MidletHarness.midlet());
        // The MIDlet is paused and started through MicroEmulator's access object, as a host would
        // do it; afterwards the game waits on its pause menu instead of flying on.
        host.pauseApp();
        Thread.sleep(3000);
        host.startApp();
        waitFor("the pause menu after a restore", () -> game.state == 90 && game.delayTimer == 5, 3000);
        assertEquals(30, game.previousState);
        key(STAR);
        // The frame is taken before resuming, so the wait needs a moving frame counter and not
        // only state 30; this shows the game loop runs again.
        int frame = game.frame;
        waitFor("the flight going on", () -> game.state == 30 && game.frame != frame, 3000);

        // An incoming call: another screen takes the display, then the game comes back.
        Display display = Display.getDisplay(MidletHarness.midlet());
        // Another Displayable hides the canvas; setting the canvas current again must bring up the
        // pause menu with no key pressed.
        display.setCurrent(new Form("call"));
        waitFor("the game hidden", () -> MidletHarness.current() instanceof Form, 3000);
        display.setCurrent(game);
        waitFor("the pause menu by itself", () -> game.state == 90 && game.delayTimer == 5, 3000);
        assertEquals(30, game.previousState);

        // Cloned because game.checkboxes is the live array and would change along with the keys.
        boolean[] before = game.checkboxes.clone();
        // The asserts require these six keys to flip each of options 0, 1 and 2 exactly once;
        // savedOption then checks that each new value also reached the record store.
        key(DOWN);
        key(RIGHT);
        key(DOWN);
        key(LEFT);
        key(DOWN);
        key(STAR);
        for (int i = 0; i < 3; i++) {
            assertEquals("option " + i + " toggled", !before[i], game.checkboxes[i]);
            assertEquals("option " + i + " saved", !before[i], savedOption(i));
        }
        // One more row down is quit: its first STAR asks for confirmation (delayTimer 6), and the
        // second leaves for the main menu.
        key(DOWN);
        key(STAR);
        assertEquals("are you sure", 6, game.delayTimer);
        key(STAR);
        waitFor("the main menu", () -> game.state == 10 && game.state2 == 1, 10000);
    }

    @Test
    public void shotDownOffersContinuesThenNameEntry() throws Exception {
        fly();
        // counts is the live item array; index 4 holds the special weapons, 3 at the start and 2
        // after this STAR.
        int[] counts = (int[]) field("counts");
        key(STAR);
        assertEquals("the special weapon was fired", 2, counts[4]);
        game.score += 700; // stands for kills made in this stage
        shotDown();
        key(FIRE);
        waitFor("CONTINUE?", () -> game.state2 == 1 && game.delayTimer >= 4, 3000);
        assertEquals(5, game.continues);
        // Accepting a continue takes one of the 5, and score and items return to their stage-start
        // values, so the added 700 and the fired weapon are both undone.
        key(STAR);
        assertEquals(4, game.continues);
        assertEquals("score rolled back to the stage start", 0, game.score);
        assertEquals("items rolled back to the stage start", 3, counts[4]);
        waitFor("the stage again from the take-off", () -> game.state == 30, 20000);

        shotDown();
        key(FIRE);
        waitFor("CONTINUE?", () -> game.state2 == 1 && game.delayTimer >= 4, 3000);
        assertEquals(4, game.continues);
        // Cloned before name entry so the live table can be compared with it afterwards.
        int[] table = ((int[]) field("highScores")).clone();
        // Declining with HASH refills the continues and opens name entry; rankRow -1 means no row
        // is offered, so confirming leaves the table as it was.
        key(HASH);
        assertEquals("name entry", 130, game.state);
        assertEquals("the continues are refilled", 5, game.continues);
        assertEquals("a score below all entries is not ranked", -1, game.rankRow);
        key(STAR);
        waitFor("the high-score table", () -> game.state == 100, 5000);
        assertArrayEquals("nothing was entered", table, (int[]) field("highScores"));
    }

    @Test
    public void finishingTheCampaignRollsTheCreditsAndUnlocksTheExtraMode() throws Exception {
        newCampaign();
        // At level 5 or more throughBriefing pages a single objective page, and the shop follows.
        game.level = 5; // at the mission panel: flying missions 1-4 first takes many minutes
        throughBriefing();
        waitFor("the shop", () -> game.state == 70, 5000);
        key(STAR);
        key(STAR);
        // Two STAR presses leave the shop, and the wait accepts state 30 with no take-off scene in
        // between.
        waitFor("mission 5 without a take-off", () -> game.state == 30, 15000);
        cheat();
        key('0');
        waitFor("the radio message", () -> game.state == 120 && game.delayTimer >= 5, 10000);
        key(HASH);
        waitFor("the boss", () -> game.state == 20, 20000);
        // Setting part 1's energy to 0 downs it directly; enemy shot slots 1 and 3 are the pair
        // the wait and the loop below watch.
        game.enemies[1].e = 0;
        waitFor("the parts firing, with no pair from the downed part 1 in the air",
                () -> game.frame >= 20 && !game.enemyShots[1].active && !game.enemyShots[3].active, 10000);
        // For the next five frames, polled every 10 ms, neither slot may become active; the loop
        // also ends if the frame counter drops below where it began.
        for (int from = game.frame; game.frame >= from && game.frame < from + 5; Thread.sleep(10)) {
            assertFalse("a downed part fires no more", game.enemyShots[1].active || game.enemyShots[3].active);
        }
        key('0');
        waitFor("the credits", () -> game.state == 60, 15000);
        assertTrue(game.campaignComplete);
        // The flag is checked in the stored bytes: the last byte of the newest tg3_save record
        // must be 1.
        byte[] saved = savedRecord();
        assertEquals("campaignComplete is saved last in tg3_save", 1, saved[saved.length - 1]);
        // FIRE leaves the credits for the results, then STAR opens name entry with the score kept;
        // rankRow 0 puts it at the top.
        key(FIRE);
        assertEquals("the results", 85, game.state);
        int score = game.score;
        key(STAR);
        assertEquals("name entry follows", 130, game.state);
        assertEquals(score, game.score);
        assertEquals("the score tops the table", 0, game.rankRow);
    }

    @Test
    public void highScoreTablesSwitchAndReturn() throws Exception {
        toMenu(0);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(STAR);
        waitFor("the first table", () -> game.state == 100, 3000);
        // highScores holds both tables: entries 0 to 6 for the first and 7 to 13 for the second.
        // On a fresh store the second's values are the first's divided by 10, e.g. 2500 becomes
        // 250, with the same initials row for row.
        int[] values = (int[]) field("highScores");
        char[][] initials = (char[][]) field("initials");
        int[] defaults = {2500, 1800, 1500, 1000, 800, 600, 400};
        for (int i = 0; i < 7; i++) {
            assertEquals("table 1 row " + i, defaults[i], values[i]);
            assertEquals("table 2 row " + i, defaults[i] / 10, values[7 + i]);
            assertEquals(new String(initials[i]), new String(initials[7 + i]));
        }
        assertEquals("TOP", new String(initials[0]));
        // STAR goes to the second table (105); FIRE, LEFT and RIGHT each switch between 100 and
        // 105 in turn, and HASH returns to the main menu.
        key(STAR);
        assertEquals(105, game.state);
        key(FIRE);
        assertEquals(100, game.state);
        key(LEFT);
        assertEquals(105, game.state);
        key(RIGHT);
        assertEquals(100, game.state);
        key(HASH);
        waitFor("the main menu", () -> game.state == 10 && game.state2 == 1, 5000);
    }

    @Test
    public void extraModeOnceUnlockedPlaysEndlessWavesIntoItsOwnTable() throws Exception {
        toMenu(0);
        game.campaignComplete = true; // stands for the finished campaign (job 13's test); the options screen saves it
        key(DOWN);
        key(DOWN);
        key(STAR);
        // Row 2 opens the options, ready at frame 6; leaving them with HASH writes the in-memory
        // flag to tg3_save.
        waitFor("the options", () -> game.state == 19 && game.frame == 6, 3000);
        key(HASH);
        waitFor("the main menu", () -> game.state == 10 && game.state2 == 1, 3000);
        key(UP);
        key(UP);
        key(UP);
        // The assert pins the exit row at index 7; its two STAR presses choose and confirm
        // quitting, which destroys the MIDlet.
        assertEquals("exit row", 7, game.menuIndex);
        key(STAR);
        key(STAR);
        waitFor("the game to quit", MidletHarness::isDestroyed, 5000);

        // start(true) keeps the record store, so the relaunch loads the saved flag.
        start(true);
        assertTrue("the unlock is loaded from tg3_save", game.campaignComplete);
        languageToMenu(0);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        // With the flag set, row 3 is open and leads through the pilot screen to instructions
        // whose previousState is 40, the extra mode.
        assertEquals("row 3 is open", 3, game.menuIndex);
        key(STAR);
        waitFor("the pilot screen", () -> game.state == 17 && game.frame >= 6, 5000);
        key(STAR);
        waitFor("the instructions", () -> game.state == 11 && game.frame == 8, 10000);
        assertEquals(40, game.previousState);
        // STAR pages the instructions, at most 20 presses, until the state leaves 11.
        for (int page = 0; page < 20 && game.state == 11; page++) {
            key(STAR);
        }
        waitFor("the endless waves", () -> game.state == 40, 20000);
        assertEquals(1, game.level);
        cheat();
        key('0');
        waitFor("the next wave set", () -> game.level == 2, 5000);
        // The cheat's '0' moves on to level 2 while the state stays 40: the waves do not end in
        // this mode.
        assertEquals("still endless", 40, game.state);

        int[] values = (int[]) field("highScores");
        // The first seven entries are the campaign table; they are copied to check the extra mode
        // leaves them alone.
        int[] campaignTable = Arrays.copyOf(values, 7);
        game.score = 160; // stands for 160 kills, which take many minutes
        shotDown();
        key(FIRE);
        // rankRow 2 follows from the second table's defaults: 160 falls below 250 and 180 and
        // above 150.
        assertEquals("no continue in the extra mode: its own name entry", 135, game.state);
        assertEquals(2, game.rankRow);
        key(STAR);
        waitFor("the extra table", () -> game.state == 105, 5000);
        // Rank 2 of the extra table is index 9, and the old 150 shifts down to index 10.
        assertEquals(160, values[9]);
        assertEquals(150, values[10]);
        assertArrayEquals(campaignTable, Arrays.copyOf(values, 7));
    }

    /** New campaign with pilot 0 through mission 1's briefing and take-off into the wave battle. */
    private void fly() throws Exception {
        newCampaign();
        throughBriefing();
        waitFor("the wave battle", () -> game.state == 30, 20000);
    }

    /** Energy (item 5) to 0, as enemy hits would do it, then waits for the shot-down screen to take keys. */
    private void shotDown() throws Exception {
        ((int[]) field("counts"))[5] = 0; // the real hits take a minute or more
        waitFor("shot down", () -> game.state == 50 && game.delayTimer >= 4, 5000);
    }

    /** The record the game last wrote to RecordStore "tg3_save". */
    private static byte[] savedRecord() throws Exception {
        // Opening with false does not create the store; getNextRecordID() - 1 is the id of the
        // record added last.
        RecordStore rs = RecordStore.openRecordStore("tg3_save", false);
        try {
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            // Closed in finally so the store is released even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    /** Option i as written in the first bytes of RecordStore "tg3_save". */
    private static boolean savedOption(int i) throws Exception {
        // Option i is byte i of that record; any nonzero byte counts as on.
        return savedRecord()[i] != 0;
    }
}
