/*
 * Plays a fresh campaign from the main menu into its first two missions and checks the pilot
 * choice, the briefing dialog, mission 1's controls, weapons and end tally, mission 2's mine field
 * and base defence, the cheat key and the music. MidletHarness.press and release hold a key for
 * steady input, while key taps it and pauses. waitFor polls until the game reaches the expected
 * state. Private fields such as counts, levelScores and textIndex are read live by reflection.
 * assertMissionOneTally recomputes mission 1's reward from the game's own counters and compares it
 * with levelScores, coins and score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 5 (new campaign), 6 (mission panel and dialogs), 8 (flying missions 1 and 2, with the
 * end-of-mission tally checked against its rule), 20 (cheat) and 21 (music).
 */
public class FlightJobsTest extends GameTestBase {

    @Test
    public void newCampaignPicksThePilotAndStartsMissionOne() throws Exception {
        toMenu(0);
        key(STAR);
        waitFor("the story crawl", () -> game.state == 175, 5000);
        key(HASH);
        // The pilot screen takes keys from frame 5; difficulty starts at 0 and holds the pilot
        // chosen.
        waitFor("the pilot screen", () -> game.state == 17 && game.state2 == 2 && game.frame >= 5, 5000);
        assertEquals(1, game.level);
        assertEquals(0, game.difficulty);
        // RIGHT and LEFT move between pilots; pilotKey waits after each press until the screen
        // takes keys again.
        pilotKey(RIGHT);
        assertEquals(1, game.difficulty);
        pilotKey(LEFT);
        assertEquals(0, game.difficulty);
        pilotKey(RIGHT);
        key(STAR);
        waitFor("the mission panel", () -> game.state == 11, 10000);
        assertEquals(0, game.score);
        assertEquals(0, game.coins);
        // counts holds six item counts; the second pilot starts with these, and the ammunition cap
        // asserted is 24.
        assertArrayEquals("the second pilot's items", new int[] {1, 1, 16, 16, 5, 35}, counts());
        assertEquals("ammunition cap", 24, game.itemCap);
    }

    @Test
    public void briefingPagesSkipsAndShowsTheObjectives() throws Exception {
        newCampaign();
        waitDialog();
        // The briefing holds texts 120 to 122, and bonus 11 is the state it returns to.
        assertEquals("the briefing returns to the panel", 11, game.bonus);
        assertEquals(3, game.texts.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(StringTable.getString(120 + i), game.texts[i]);
        }
        // Every string from 120 to 155 starts with a speaker code from '0' to '3'.
        for (int id = 120; id <= 155; id++) {
            char speaker = StringTable.getString(id).charAt(0);
            assertTrue("speaker code of text " + id, speaker >= '0' && speaker <= '3');
        }
        // STAR, FIRE and RIGHT must each move the dialog on; dialogPosition grows with either a
        // later text or a later row start.
        for (int k : new int[] {STAR, FIRE, RIGHT}) {
            int before = dialogPosition();
            key(k);
            waitDialog();
            assertTrue("a page further after key " + k, dialogPosition() > before);
        }
        key(HASH);
        // HASH skips the rest of the briefing; the objectives are frames 8 and 9 of state 11.
        waitFor("the first objective page", () -> game.state == 11 && game.frame == 8, 3000);
        key(STAR);
        waitFor("the second objective page", () -> game.frame == 9, 3000);
        assertEquals(11, game.state);
    }

    @Test
    public void missionOneFromTakeOffToTheTally() throws Exception {
        newCampaign();
        throughBriefing();
        waitFor("the take-off scene", () -> game.state == 140, 10000);
        waitFor("the waves", () -> game.state == 30, 20000);

        // press holds UP until release: phase 5 with y below 0 is the climb, phase 9 the levelling
        // and phase 6 with x below 0 the turn left.
        MidletHarness.press(UP);
        waitFor("the plane climbing", () -> game.phase == 5 && game.player.y < 0, 2000);
        MidletHarness.release(UP);
        waitFor("the plane levelling", () -> game.phase == 9, 2000);
        MidletHarness.press(LEFT);
        waitFor("the plane going left", () -> game.phase == 6 && game.player.x < 0, 2000);
        MidletHarness.release(LEFT);

        key(SOFT_RIGHT);
        waitFor("the pause menu", () -> game.state == 90 && game.delayTimer == 5, 5000);
        // On the pause menu these keys turn auto-fire (option 1) off, so gun fire below needs a
        // tap for each shot.
        key(DOWN);
        key(DOWN);
        key(LEFT);
        assertFalse("auto-fire off", game.checkboxes[1]);
        key(HASH);
        // With no bullet in flight, one HASH tap must put a gun bullet in the air within a second.
        waitFor("no bullet in the air", () -> !anyBullet(), 2000);
        if (game.bulletSlot > 2) {
            key(HASH); // every fourth press only rewinds the bullet pool (processShot)
        }
        MidletHarness.tap(HASH);
        waitFor("a gun bullet", this::anyBullet, 1000);

        // A missile flies at the first target locked (the reticle passed over it).
        waitFor("a lock", () -> lockedTarget() >= 0, 30000);
        // Missiles are counted over items 2 and 3; a launch at a lock takes one away and sets the
        // missile's k to the target.
        int missiles = counts()[2] + counts()[3];
        MidletHarness.tap(FIRE);
        waitFor("the launch", () -> game.missilesLaunched == 1, 2000);
        assertEquals(missiles - 1, counts()[2] + counts()[3]);
        assertTrue("the missile flies at a lock", game.missiles[0].k >= 0);
        waitFor("the hit and the kill", () -> game.missileHits == 1 && game.killCounts[0] > 0, 10000);
        // Each kill is worth 200 points; the score was 0 at the start.
        assertEquals(200 * game.killCounts[0], game.score);

        key(STAR);
        assertEquals("special weapons left", 2, counts()[4]);

        // Two RIGHT taps 100 ms apart start a barrel roll once the gauge is full at 5, and the
        // roll empties it.
        waitFor("a full roll gauge", () -> game.rollGauge == 5 && !game.rolling, 5000);
        MidletHarness.tap(RIGHT);
        Thread.sleep(100);
        MidletHarness.tap(RIGHT);
        waitFor("the barrel roll", () -> game.rolling, 1000);
        assertEquals("the roll empties the gauge", 0, game.rollGauge);

        cheat();
        key('0');
        // The radio message after the waves has bonus 30 and opens with string 123; HASH closes
        // it, the WARNING approach (15) follows, then the boss (20).
        waitFor("the radio message", () -> game.state == 120 && game.bonus == 30, 3000);
        assertEquals(StringTable.getString(123), game.texts[0]);
        waitDialog();
        key(HASH);
        waitFor("the WARNING approach", () -> game.state == 15, 3000);
        waitFor("the boss", () -> game.state == 20, 10000);

        // Boss parts start with energy 80, 60 and 60, and one special weapon takes 8 from each,
        // giving 72, 52 and 52.
        assertArrayEquals(new int[] {80, 60, 60}, new int[] {game.enemies[0].e, game.enemies[1].e, game.enemies[2].e});
        key(STAR);
        waitFor("the special weapon hitting the boss parts", () -> game.enemies[0].e < 80, 6000);
        assertArrayEquals(new int[] {72, 52, 52}, new int[] {game.enemies[0].e, game.enemies[1].e, game.enemies[2].e});

        // Coins and score are taken before the boss ends so the tally can be checked as a
        // difference.
        int coins = game.coins;
        int score = game.score;
        key('0');
        waitFor("the debrief", () -> game.state == 120 && game.bonus == 20, 8000);
        assertMissionOneTally(coins, score);
        waitDialog();
        key(HASH);
        waitFor("the results", () -> game.state == 85, 8000);
    }

    @Test
    public void missionTwoDodgePhaseLeadsToTheDefence() throws Exception {
        newCampaign();
        // Set before the panel reaches frame 6, so it starts mission 2 and its shop instead of
        // mission 1.
        game.level = 2; // mission 1 takes a minute to play; the panel reads the level on its frame 6
        throughBriefing();
        waitFor("the shop", () -> game.state == 70, 3000);
        key(STAR);
        key(STAR);
        waitFor("the take-off scene", () -> game.state == 140, 10000);
        waitFor("the mine field", () -> game.state == 35, 15000);
        // size -1 on the first enemy marks the row of mines.
        assertEquals("a row of mines", -1, game.enemies[0].size);
        cheat();
        key('0');
        waitFor("the radio message", () -> game.state == 120 && game.bonus == 35, 3000);
        assertEquals(StringTable.getString(131), game.texts[1]);
        // FIRE pages every text until the dialog closes.
        while (game.state == 120) { // pages every text: speakers 2, 3 and 1
            waitDialog();
            key(FIRE);
        }
        waitFor("the approach", () -> game.state == 15, 3000);
        waitFor("the defence", () -> game.state == 25, 10000);
        assertEquals("the defended bar is full", 35, game.defenceEnergy);
        // By frame 40, no exception was caught and the state is still 25; flying counts live
        // enemies with d under 96, and some but not all seven must be out.
        waitFor("the first wave of the defence", () -> game.frame >= 40, 10000);
        assertEquals("no exception in the defence", null, MidletHarness.failure());
        assertEquals("still defending", 25, game.state);
        int flying = 0;
        for (int k = 0; k < 7; k++) {
            if (game.enemies[k].e > 0 && game.enemies[k].d < 96) flying++;
        }
        assertTrue("enemies fly away from the base as they are spawned", flying > 0 && flying < 7);
        int coins = game.coins;
        key('0');
        waitFor("the debrief after the defence", () -> game.state == 120 && game.bonus == 25, 5000);
        int[] tally = (int[]) field("levelScores");
        // levelScores[0] holds mission 2's base coins, 40, and coins grow by the first three
        // entries.
        assertEquals("mission 2 base coins join the tally", 40, tally[0]);
        assertEquals(coins + tally[0] + tally[1] + tally[2], game.coins);
    }

    @Test
    public void cheatEndsTheCurrentPhase() throws Exception {
        newCampaign();
        throughBriefing();
        waitFor("the waves", () -> game.state == 30, 30000);
        // Without the cheat '0' changes nothing: sequenceDone stays false and the state stays 30,
        // with the frame still below 630.
        key('0');
        assertFalse(game.sequenceDone);
        assertEquals("'0' does nothing without the cheat", 30, game.state);
        assertTrue(game.frame < 630);
        // cheat sets sequenceDone while the waves go on; only the next '0' ends them.
        cheat();
        assertTrue(game.sequenceDone);
        assertEquals(30, game.state);
        key('0');
        waitFor("the end of the waves", () -> game.state == 120 && game.bonus == 30, 3000);
    }

    @Test
    public void musicPlaysOnlyWhileTheSoundOptionIsOn() throws Exception {
        toMenu(0);
        MusicPlayer music = MusicPlayer.instance;
        Player[] title = music.tracks;
        assertNotNull(title[0]);
        // The title track is tracks[0] and plays at once, with sound (option 2) on by default.
        assertSame("the title music plays", title[0], music.currentTrack);
        assertTrue(game.checkboxes[2]);

        // Row 2 opens the options; DOWN, DOWN, LEFT turn sound off, and HASH leaves.
        menuRow(2);
        waitFor("the options", () -> game.state == 19 && game.frame == 6, 3000);
        key(DOWN);
        key(DOWN);
        key(LEFT);
        assertFalse("sound off", game.checkboxes[2]);
        key(HASH);

        // The relaunch keeps the store, so sound stays off: a new title track array is loaded but
        // not started.
        start(true);
        assertFalse("the option is saved", game.checkboxes[2]);
        Player[] silentTitle = music.tracks;
        assertNotSame("a new title track is loaded", title, silentTitle);
        assertNotSame("but not played", silentTitle[0], music.currentTrack);
        languageToMenu(0);
        campaignFromMenu();
        throughBriefing();
        waitFor("the waves", () -> game.state == 30, 30000);
        Player[] flight = music.tracks;
        assertNotSame("the flight track is loaded", silentTitle, flight);
        // The special weapon's blasts call for the music, yet the flight track must not play while
        // sound is off.
        key(STAR);
        waitFor("the special weapon's blasts, which call for the music", () -> !game.missiles[0].active, 5000);
        assertNotSame("silent while the option is off", flight[0], music.currentTrack);

        // Turning sound on from the pause menu starts the flight track at once.
        key(SOFT_RIGHT);
        waitFor("the pause menu", () -> game.state == 90 && game.delayTimer == 5, 5000);
        for (int i = 0; i < 3; i++) key(DOWN);
        key(STAR);
        assertTrue("sound on", game.checkboxes[2]);
        assertSame("the flight music plays", flight[0], music.currentTrack);

        // After loading two tracks, playTrack(1, 0) and then playTrack(2, 1) must leave tracks[1]
        // current and started and tracks[0] stopped.
        music.loadTracks(new String[] {"/title.mid", "/bomb.mid"}, 0, 1);
        music.playTrack(1, 0);
        music.playTrack(2, 1);
        assertSame(music.tracks[1], music.currentTrack);
        assertTrue("the new track plays", music.tracks[1].getState() == Player.STARTED);
        assertFalse("the old one stops", music.tracks[0].getState() == Player.STARTED);
    }

    /** LEFT/RIGHT on the pilot screen, then waits until it takes keys again. */
    private void pilotKey(int code) throws Exception {
        key(code);
        waitFor("the pilot screen to take keys", () -> game.frame >= 5, 3000);
    }

    /** Waits until the dialog on screen takes keys. */
    private void waitDialog() throws Exception {
        waitFor("the dialog", () -> game.state == 120 && game.delayTimer >= 5, 5000);
    }

    /** Text index and row start of the dialog page on screen, as one growing number. */
    private int dialogPosition() throws Exception {
        // For example text 1 at row start 40 gives 1040, above any page of text 0 while row starts
        // stay under 1000.
        return (Integer) field("textIndex") * 1000 + game.lineBreaks[0];
    }

    private int[] counts() throws Exception {
        return (int[]) field("counts");
    }

    /** The target launchMissile picks (the first lock), if it is still alive. */
    private int lockedTarget() {
        // Only the first enemy with f 0 counts: it is returned when alive with size 0, otherwise
        // -1 without looking further.
        for (int i = 0; i < 7; i++) {
            if (game.enemies[i].f == 0) return game.enemies[i].e > 0 && game.enemies[i].size == 0 ? i : -1;
        }
        return -1;
    }

    private boolean anyBullet() {
        for (Marker b : game.bullets) {
            if (b.active) return true;
        }
        return false;
    }

    /**
     * Mission 1's tally rule: coins += 30 (base) + 20 if the energy is still 20 or more (secondary goal) + one per
     * kill; score += accuracy% * (200 * kills + 500) / 100 + 100 per energy point.
     */
    private void assertMissionOneTally(int coinsBefore, int scoreBefore) throws Exception {
        // Example: 3 kills, 2 hits from 2 launches and energy 25 give coins 30 + 20 + 3 = 53 and
        // score 100 * 1100 / 100 + 2500 = 3600.
        int kills = game.killCounts[0];
        // Integer division: 1 hit from 2 launches gives 50.
        int accuracy = game.missileHits * 100 / game.missilesLaunched;
        // Energy when the tally ran: it summed the hits into hits[5]; hits taken since cost energy.
        int energy = counts()[5] + game.hits[0] - game.hits[5];
        int[] expected = {30, energy >= 20 ? 20 : 0, kills, accuracy * (200 * kills + 500) / 100, 100 * energy};
        assertArrayEquals("levelScores", expected, (int[]) field("levelScores"));
        assertEquals("accuracy", accuracy, game.accuracy[0]);
        assertEquals("coins", coinsBefore + expected[0] + expected[1] + expected[2], game.coins);
        assertEquals("score", scoreBefore + expected[3] + expected[4], game.score);
    }
}
