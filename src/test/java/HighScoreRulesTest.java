import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 14, name entry for a high score, with the rules it rests on: the ranking (a tie goes above the
 * existing entry, lower rows shift down, the last drops off, the other table stays) and the letters
 * cycling through CHARSET with wrap-around at both ends.
 */
public class HighScoreRulesTest extends GameTestBase {

    @Test
    public void nameEntryRanksTheScoreAndSavesTheInitials() throws Exception {
        newCampaign();
        throughBriefing();
        waitFor("the wave battle", () -> game.state == 30, 20000);
        game.score = 1500; // ties row 2 (MAV 1500) of the default table; stands for the kills of a long flight
        game.continues = 0; // stands for five continues used up, which take minutes of flying
        ((int[]) field("counts"))[5] = 0; // energy gone, as enemy hits would do it
        waitFor("shot down", () -> game.state == 50 && game.delayTimer >= 4, 5000);
        int[] values = (int[]) field("highScores");
        int[] extraTable = Arrays.copyOfRange(values, 7, 14);
        key(FIRE);
        assertEquals("no continues left: straight to name entry", 130, game.state);
        assertEquals("a tie is placed above the existing entry", 2, game.rankRow);

        key(UP);
        assertEquals("UP on A wraps to the last character", 51, game.charValues[0]);
        key(DOWN);
        key(DOWN);
        assertEquals("DOWN past the last character wraps to A, then B", 1, game.charValues[0]);
        key(LEFT);
        assertEquals("LEFT from the first letter wraps to the third", 2, game.menuIndex);
        key(UP);
        key(RIGHT);
        key(RIGHT);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(STAR);
        waitFor("the high-score table", () -> game.state == 100, 5000);

        char[][] initials = (char[][]) field("initials");
        int[] flags = (int[]) field("scoreDifficulties");
        assertEquals(1500, values[2]);
        assertEquals("BD@", new String(initials[2]));
        assertEquals("pilot 0", 0, flags[2]);
        assertArrayEquals("rows above stay, rows below shift down, GUZ 400 drops off",
                new int[] {2500, 1800, 1500, 1500, 1000, 800, 600}, Arrays.copyOf(values, 7));
        assertEquals("MAV", new String(initials[3]));
        assertEquals("BRD", new String(initials[6]));
        assertArrayEquals("the extra-mode table is untouched", extraTable, Arrays.copyOfRange(values, 7, 14));

        start(true);
        values = (int[]) field("highScores");
        initials = (char[][]) field("initials");
        assertEquals("read back from tg3_save", 1500, values[2]);
        assertEquals("BD@", new String(initials[2]));
        assertEquals(600, values[6]);
    }
}
