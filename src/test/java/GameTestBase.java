import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;

/**
 * Starts TopGun3 in MicroEmulator with no window and plays it with a player's keys.
 */
public abstract class GameTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, HASH = 35;
    static final Map<String, String> PROPS = new HashMap<String, String>();
    static {
        PROPS.put("MIDlet-Name", "TopGun3");
        PROPS.put("MIDlet-Vendor", "Sample Studio");
        PROPS.put("MIDlet-Version", "1.0.0");
    }

    GameCanvas game;

    @After
    public void stopGame() throws Exception {
        MidletHarness.shutdown(3000);
    }

    /** Starts the MIDlet (on a fresh record store unless keepStore) and waits for the language screen. */
    void start(boolean keepStore) throws Exception {
        MidletHarness.start(TopGun3.class, PROPS, new int[] {128, 128}, !keepStore);
        languageScreen();
    }

    /** Waits for the splash to hand over to the game's language screen. */
    void languageScreen() throws Exception {
        waitFor("the game canvas", () -> MidletHarness.current() instanceof GameCanvas, 10000);
        game = (GameCanvas) MidletHarness.current();
        waitFor("the language screen", () -> game.state == 5 && game.state2 == 0, 10000);
    }

    /** From the start to the main menu, choosing the language on that row of the language screen. */
    void toMenu(int language) throws Exception {
        start(false);
        languageToMenu(language);
    }

    /** From the language screen to the main menu. */
    void languageToMenu(int language) throws Exception {
        for (int i = 0; i < language; i++) key(DOWN);
        key(STAR);
        waitFor("the intro", () -> game.state2 == 3, 3000);
        key(FIRE);
        waitFor("the main menu", () -> game.state == 10 && game.state2 == 1, 15000);
    }

    /** Main menu row (moving down from row 0), then confirm. */
    void menuRow(int row) throws Exception {
        for (int i = 0; i < row; i++) key(DOWN);
        key(STAR);
    }

    /** New campaign with pilot 0 up to the mission panel of mission 1. */
    void newCampaign() throws Exception {
        toMenu(0);
        campaignFromMenu();
    }

    /** From the main menu's row 0, with pilot 0, to the mission panel of mission 1. */
    void campaignFromMenu() throws Exception {
        key(STAR);
        waitFor("the story", () -> game.state == 175, 5000);
        key(HASH);
        waitFor("the pilot screen", () -> game.state == 17 && game.frame >= 6, 5000);
        key(STAR);
        waitFor("the mission panel", () -> game.state == 11, 10000);
    }

    /** From the mission panel: skips the briefing and pages the objectives to loading or the shop. */
    void throughBriefing() throws Exception {
        waitFor("the briefing", () -> game.state == 120 && game.delayTimer >= 5, 5000);
        key(HASH);
        waitFor("the objectives", () -> game.state == 11 && game.frame == 8, 5000);
        key(STAR);
        if (game.level < 5) {
            waitFor("the second objective", () -> game.frame == 9, 3000);
            key(STAR);
        }
    }

    /** Types the cheat on the pause menu and resumes. */
    void cheat() throws Exception {
        key(SOFT_RIGHT);
        waitFor("the pause menu", () -> game.state == 90 && game.delayTimer == 5, 5000);
        for (int k : new int[] {'9', '1', '7', '3', '0'}) key(k);
        key(HASH);
        waitFor("play again", () -> game.state != 90, 3000);
    }

    /** A player's key: press, release, then a little more than a game frame. */
    void key(int code) throws Exception {
        MidletHarness.tap(code);
        Thread.sleep(250);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
        MidletHarness.waitUntil(what, condition, millis);
    }

    /** Reads a private field of the game, as a test cannot see it otherwise. */
    Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    void assertState(int state, int state2) {
        assertEquals("state", state, game.state);
        assertEquals("state2", state2, game.state2);
    }
}
