/*
 * Drives the shop, the results save, the load screen, the options, help and about pages through
 * key presses, then reads the game's fields and the "tg3_save" record to check what each screen
 * did. The 256-byte record is laid out as three option booleans, fourteen 14-byte high-score rows
 * (score int, flag int, three chars), two 28-byte pilot slots and a final campaign flag, so 3 +
 * 196 + 56 + 1 = 256. Each test starts its own run; savedRecord reads the store that the run left
 * behind, and menuKeepingStore restarts the game on that store to check what is read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 7 (shop), 11 (results and save), 12 (load game), 17 (options), 18 (help), 19 (about);
 * then the shop's buy and sell limits. The save record's layout, load back and empty slot are
 * checked inside jobs 11, 12 and 17.
 */
public class ShopSaveJobsTest extends GameTestBase {
    @Test
    public void shopBuysSellsAndLeavesForTakeOff() throws Exception {
        toShop(100);
        int[] counts = counts();
        // The price depends on the level owned, so the starting level is kept to work out the
        // expected cost.
        int lockOn = counts[0];
        key(UP);
        assertEquals("UP wraps from row 0 to row 5", 5, game.menuIndex);
        key(DOWN);
        assertEquals(0, game.menuIndex);
        key(LEFT);
        // With one level owned the price is 1 * 10 + 10 = 20, which leaves 80 of the 100 coins.
        assertEquals("a lock-on level costs 10 per level owned plus 10", 100 - (lockOn * 10 + 10), game.coins);
        assertEquals(lockOn + 1, counts[0]);
        key(RIGHT);
        assertEquals("selling it back refunds the price", 100, game.coins);
        assertEquals(lockOn, counts[0]);
        // STAR opens a confirmation (70, 1), and HASH cancels it; the two STARs that follow
        // confirm the purchase and leave the shop for mission 2's take-off.
        key(STAR);
        assertState(70, 1);
        key(HASH);
        assertState(70, 0);
        key(STAR);
        key(STAR);
        waitFor("the take-off", () -> game.state == 140, 10000);
        assertEquals(2, game.level);
    }

    @Test
    public void resultsSaveWritesThePilotSlot() throws Exception {
        newCampaign();
        flyMissionOneToResults();
        int score = game.score;
        int coins = game.coins;
        // counts() is the game's live array, which keeps changing, so a clone keeps the values as
        // they were at the results.
        int[] counts = counts().clone();
        int kills = ((int[]) field("killCounts"))[0];
        key(STAR);
        assertState(85, 1);
        key(STAR);
        // The second STAR confirms the save, and state 11, the next mission panel, is reached only
        // after it.
        waitFor("the next mission panel", () -> game.state == 11, 3000);
        assertEquals(2, game.level);

        DataInputStream in = savedRecord(256);
        assertArrayEquals("default options", new boolean[] {false, true, true},
                new boolean[] {in.readBoolean(), in.readBoolean(), in.readBoolean()});
        // Skips the fourteen 14-byte high-score rows.
        in.skipBytes(14 * 14);
        assertEquals("slot 0 holds the mission just finished", 1, in.readByte());
        assertEquals(score, in.readInt());
        // Slot 0 so far: mission byte, score int, coins as an unsigned short, then one byte for
        // each of the six items.
        assertEquals(coins, in.readUnsignedShort());
        for (int i = 0; i < 6; i++) {
            assertEquals("item " + i, counts[i], in.readByte());
        }
        assertEquals("mission 1 kills", kills, in.readByte());
        // Slot 0 is 28 bytes: 1 + 4 + 2 + 6 + 15 kill bytes, so the other 14 kill bytes are
        // skipped to reach pilot 1's slot.
        in.skipBytes(14);
        assertEquals("pilot 1's slot stays empty", 0, in.readByte());
        // The remaining 27 bytes of slot 1 come before the campaign flag, the record's 256th byte.
        in.skipBytes(27);
        assertFalse("campaign not finished", in.readBoolean());
    }

    @Test
    public void loadGameResumesAtTheNextMission() throws Exception {
        toMenu(0);
        key(STAR);
        waitFor("the story", () -> game.state == 175, 5000);
        key(HASH);
        waitFor("the pilot screen", () -> game.state == 17 && game.frame >= 6, 5000);
        // RIGHT picks pilot 1, so this campaign is saved in slot 1 and slot 0 stays empty.
        key(RIGHT);
        waitFor("the pilot screen to settle", () -> game.frame >= 5, 3000);
        assertEquals("pilot 1", 1, game.difficulty);
        key(STAR);
        waitFor("the mission panel", () -> game.state == 11, 10000);
        flyMissionOneToResults();
        int score = game.score;
        int coins = game.coins;
        int[] counts = counts().clone();
        key(STAR);
        key(STAR);
        waitFor("the save", () -> game.state == 11, 3000);

        menuKeepingStore();
        key(DOWN);
        key(STAR);
        waitFor("the load screen", () -> game.state == 18 && game.frame >= 7, 5000);
        assertEquals("the cursor starts on pilot 0's slot", 0, game.difficulty);
        key(STAR);
        assertEquals("an empty slot loads nothing", 18, game.state);
        // On the load screen LEFT moves the cursor from pilot 0 to pilot 1.
        key(LEFT);
        assertEquals(1, game.difficulty);
        key(STAR);
        waitFor("the mission panel", () -> game.state == 11, 10000);
        assertEquals("saved after mission 1, resumes at mission 2", 2, game.level);
        assertEquals(score, game.score);
        assertEquals(coins, game.coins);
        assertArrayEquals(counts, counts());
        // Pilot 0's cap is 20 (see the shop limits test), so 24 shows that the pilot choice is
        // restored together with the slot.
        assertEquals("pilot 1's ammunition cap", 24, game.itemCap);
        waitFor("the mission 2 briefing", () -> game.state == 120, 5000);
    }

    @Test
    public void optionsToggleAreSavedAndResetWipes() throws Exception {
        toMenu(0);
        byte[] slots = (byte[]) field("saveSlots");
        // saveSlots is the game's own array, so this write takes the place of a real save. Seeing
        // it read back after the restart shows that leaving the options writes the whole record,
        // slots included.
        slots[0] = 3; // a saved game in slot 0, as the results screen writes after mission 3 (minutes of play)
        menuRow(2);
        waitFor("the options", () -> game.state == 19 && game.frame == 6, 5000);
        assertEquals(0, game.state2);
        // Both LEFT and RIGHT toggle the row under the cursor: row 0 invert on, row 1 auto-fire
        // off, row 2 sound off.
        key(LEFT);
        key(DOWN);
        key(RIGHT);
        key(DOWN);
        key(LEFT);
        assertArrayEquals("invert on, auto-fire off, sound off", new boolean[] {true, false, false}, game.checkboxes);
        // Row 3 is the reset row, which has no checkbox, so LEFT and RIGHT must leave both the
        // flags and the row unchanged.
        key(DOWN);
        key(LEFT);
        key(RIGHT);
        assertNull("no exception from LEFT/RIGHT on the reset row", MidletHarness.failure());
        assertEquals(3, game.state2);
        assertArrayEquals(new boolean[] {true, false, false}, game.checkboxes);
        key(HASH);
        assertState(10, 1);

        menuKeepingStore();
        assertArrayEquals("options read back", new boolean[] {true, false, false}, game.checkboxes);
        assertEquals("the save slot read back", 3, ((byte[]) field("saveSlots"))[0]);
        menuRow(2);
        waitFor("the options", () -> game.state == 19 && game.frame == 6, 5000);
        // UP from row 0 wraps to the reset row, where STAR asks (19, 4) and HASH cancels (19, 3);
        // the last two STARs confirm the reset and return to the menu.
        key(UP);
        key(STAR);
        assertState(19, 4);
        key(HASH);
        assertState(19, 3);
        key(STAR);
        key(STAR);
        assertState(10, 1);

        DataInputStream in = savedRecord(256);
        assertArrayEquals("options back to the defaults", new boolean[] {false, true, true},
                new boolean[] {in.readBoolean(), in.readBoolean(), in.readBoolean()});
        // After the reset every row holds score 0, flag 2 and the initials " - ".
        for (int row = 0; row < 14; row++) {
            assertEquals("score " + row, 0, in.readInt());
            assertEquals("flag " + row, 2, in.readInt());
            assertEquals(" - ", "" + in.readChar() + in.readChar() + in.readChar());
        }
        assertEquals("slot 0 wiped", 0, in.readByte());
        // Skips the rest of slot 0's 28 bytes to reach slot 1's first byte.
        in.skipBytes(27);
        assertEquals("slot 1 empty", 0, in.readByte());
    }

    @Test
    public void helpPagesThroughElevenTopics() throws Exception {
        toMenu(0);
        key(UP);
        key(UP);
        key(UP);
        assertEquals(5, game.menuIndex);
        key(STAR);
        waitFor("the help", () -> game.state == 110 && game.helpEntries != null, 5000);
        // Help entries are groups of three ints, and state2 is the index of the page's group, so
        // the last page starts three before the end.
        int last = game.helpEntries.length - 3;
        assertEquals(0, game.state2);
        key(LEFT);
        assertEquals("LEFT on the first page stays there", 0, game.state2);
        int topics = 1;
        // The second int of a group names its topic, and topic k is held at codePairs[2 * k], so
        // each topic change must match the next pair.
        int topic = game.helpEntries[1];
        assertEquals("the first topic", game.codePairs[0], topic);
        while (game.state2 < last) {
            int page = game.state2;
            key(RIGHT);
            assertEquals("RIGHT turns one page", page + 3, game.state2);
            if (game.helpEntries[game.state2 + 1] != topic) {
                topic = game.helpEntries[game.state2 + 1];
                assertEquals("topics in order", game.codePairs[2 * topics], topic);
                topics++;
            }
        }
        assertEquals(11, topics);
        key(RIGHT);
        assertEquals("RIGHT on the last page stays there", last, game.state2);
        key(LEFT);
        assertEquals(last - 3, game.state2);
        key(HASH);
        assertState(10, 1);
    }

    @Test
    public void aboutShowsTheMidletProperties() throws Exception {
        toMenu(0);
        key(UP);
        key(UP);
        key(STAR);
        waitFor("the about page", () -> game.state2 == 4, 5000);
        assertEquals(10, game.state);
        assertEquals("TopGun3", game.appName);
        assertEquals("Sample Studio", game.vendorName);
        assertEquals("1.0.0", game.versionName);
        // Neither FIRE nor STAR leaves the about page (10, 4); only HASH returns to the menu.
        key(FIRE);
        key(STAR);
        assertState(10, 4);
        key(HASH);
        assertState(10, 1);
    }

    @Test
    public void shopLimitsCoinsCapsAndSellsOnlyThisVisit() throws Exception {
        // Trace of the 200 coins: lock-on 1 → 5 costs 20 + 30 + 40 + 50, leaving 60, and the fifth
        // LEFT is refused at the cap. Armour 1 → 3 costs 20 + 30, leaving 10, and level 4's price
        // of 40 is refused. Selling armour gives back 30 and 20, but the level owned on entry
        // stays. Selling lock-on back to 1 returns all 200.
        toShop(200);
        int[] counts = counts();
        assertArrayEquals("pilot 0's kit on entry", new int[] {1, 1, 14, 14, 3, 35}, counts);
        for (int i = 0; i < 5; i++) key(LEFT);
        assertEquals("lock-on stops at level 5", 5, counts[0]);
        assertEquals("levels 2-5 cost 20+30+40+50, 60 left would pay for a sixth", 60, game.coins);
        key(DOWN);
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals("armour 3, the next level costs 40", 3, counts[1]);
        assertEquals("not enough coins for it", 10, game.coins);
        for (int i = 0; i < 3; i++) key(RIGHT);
        assertEquals("the level owned on entry is not sold", 1, counts[1]);
        assertEquals(60, game.coins);
        key(UP);
        for (int i = 0; i < 5; i++) key(RIGHT);
        assertEquals(1, counts[0]);
        assertEquals("refunds 50+40+30+20", 200, game.coins);

        key(DOWN);
        key(DOWN);
        key(DOWN);
        for (int i = 0; i < 7; i++) key(LEFT);
        // Missiles 14 → 20 at 1 coin each cost 6, and the seventh LEFT stops at the cap.
        assertEquals("missiles cost 1 up to pilot 0's cap of 20", 20, counts[3]);
        assertEquals(194, game.coins);
        key(RIGHT);
        assertEquals(19, counts[3]);
        assertEquals(195, game.coins);
        key(DOWN);
        key(DOWN);
        key(LEFT);
        // LEFT on full energy changes nothing, so the coins stay at 195 until the special weapon
        // is bought.
        assertEquals("energy is full at 35", 35, counts[5]);
        key(UP);
        key(LEFT);
        assertEquals(4, counts[4]);
        assertEquals("the special weapon costs 5", 190, game.coins);
    }

    /** New campaign to the shop before mission 2, with that many coins. */
    private void toShop(int coins) throws Exception {
        newCampaign();
        // Setting the level before the briefing puts mission 2's panel first, so the shop that
        // follows it is reached without flying mission 1.
        game.level = 2; // mission 2's panel, instead of flying mission 1 first
        game.coins = coins;
        throughBriefing();
        waitFor("the shop", () -> game.state == 70, 3000);
        assertEquals(0, game.state2);
        assertEquals(0, game.menuIndex);
    }

    /** From the mission 1 panel to the results, ending each flight phase with the game's cheat. */
    private void flyMissionOneToResults() throws Exception {
        throughBriefing();
        waitFor("the flight", () -> game.state == 30, 20000);
        // After cheat(), the '0' key ends the current flight phase; HASH then skips the radio and
        // the debriefing once their delay has run.
        cheat();
        key('0');
        waitFor("the radio", () -> game.state == 120 && game.delayTimer >= 5, 10000);
        key(HASH);
        waitFor("the boss", () -> game.state == 20, 20000);
        key('0');
        waitFor("the debriefing", () -> game.state == 120 && game.delayTimer >= 5, 20000);
        key(HASH);
        waitFor("the results", () -> game.state == 85, 20000);
    }

    /** Restarts the MIDlet on the record store as it is, to the main menu in English. */
    private void menuKeepingStore() throws Exception {
        start(true);
        languageToMenu(0);
    }

    private int[] counts() throws Exception {
        return (int[]) field("counts");
    }

    /** The one record of "tg3_save", as the game wrote it. */
    private static DataInputStream savedRecord(int length) throws Exception {
        // With false, openRecordStore throws if the game never created the store, so a missing
        // save fails here.
        RecordStore store = RecordStore.openRecordStore("tg3_save", false);
        try {
            assertEquals(1, store.getNumRecords());
            // The store must hold a single record, so the ID handed out last (the next ID minus
            // one) is that record.
            byte[] data = store.getRecord(store.getNextRecordID() - 1);
            assertEquals(length, data.length);
            return new DataInputStream(new ByteArrayInputStream(data));
        } finally {
            // getRecord returns a copy of the bytes, so the stream can still be read after the
            // store is closed.
            store.closeRecordStore();
        }
    }
}
