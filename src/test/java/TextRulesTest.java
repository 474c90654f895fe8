/*
 * Checks the rules the text and sprite code rests on. These are StringTable's UTF-8 decoding and
 * its keeping of earlier texts past the end of a short file, drawText's wrapping with the count of
 * breaks it returns and measureText's widths, and how frames scale, rotate and flip. The private
 * methods are reached by reflection, and drawing goes to an off-screen 128 × 128 image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the texts rest on: StringTable's decoding, text wrapping with its markers, frame sizes. */
public class TextRulesTest extends GameTestBase {

    @Test
    public void stringTableDecodesUtf8AndKeepsOldTextsPastAShortFile() {
        // languageFiles is static and shared with later tests, so the entry is put back in
        // finally.
        String saved = StringTable.languageFiles[5];
        try {
            // English is loaded first so that slots past the short file's end hold known text to
            // compare against.
            new StringTable().loadStrings(0);
            String englishLast = StringTable.getString(237);
            StringTable.languageFiles[5] = "/lang/Short_utf.txt";
            new StringTable().loadStrings(5);
            assertEquals("two-byte sequence", "A\u00e9", StringTable.getString(0));
            assertEquals("three-byte sequence", "\u20acX", StringTable.getString(1));
            assertEquals("a malformed pair is dropped whole", "Z", StringTable.getString(2));
            assertEquals("slots past the end keep their text", englishLast, StringTable.getString(237));
        } finally {
            StringTable.languageFiles[5] = saved;
        }
    }

    @Test
    public void drawTextWrapsAtSpacesAndKeepsMarkers() throws Exception {
        start(false);
        Method drawText = GameCanvas.class.getDeclaredMethod("drawText", Graphics.class, String.class, int.class,
                int.class, int.class, int.class);
        Method wrapText = GameCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, int.class);
        Method measure = GameCanvas.class.getDeclaredMethod("measureText", char[].class);
        drawText.setAccessible(true);
        wrapText.setAccessible(true);
        measure.setAccessible(true);
        Graphics g = Image.createImage(128, 128).getGraphics();
        int left = Graphics.TOP | Graphics.LEFT;

        // drawText returns the number of line breaks it made: 0 for a single line, 1 for
        // "ONE\TWO".
        assertEquals("a short line", 0, drawText.invoke(game, g, "SHORT TEXT", 4, 0, 0, left));
        assertEquals("'\\' breaks a line", 1, drawText.invoke(game, g, "ONE\\TWO", 4, 0, 0, left));
        // 9 + 0 + 9 + 1 = 19.
        assertEquals("'<' and '>' are 9 px arrows, '$' has no width, plus the closing pixel", 19,
                measure.invoke(null, (Object) "<$>".toCharArray()));

        String text = "THE CARRIER WAITS FOR YOUR RETURN AFTER EVERY MISSION SO FLY SAFE";
        String wrapped = (String) wrapText.invoke(game, text, 4, 128);
        assertEquals("breaks replace spaces", text, wrapped.replace('\\', ' '));
        String[] lines = wrapped.split("\\\\");
        assertTrue("wrapped into lines", lines.length > 2);
        for (String line : lines) {
            // Each line, starting at x = 4, must fit within the 128-pixel width.
            assertTrue(line, 4 + (Integer) measure.invoke(null, (Object) line.toCharArray()) <= 128);
        }
        assertEquals(lines.length - 1, drawText.invoke(game, g, text, 4, 0, 0, left));
        // Text drawn right-aligned at x = 124 comes back with 0 breaks even though it is too long
        // for one line.
        assertEquals("right-aligned text never wraps", 0,
                drawText.invoke(game, g, text, 124, 0, 0, Graphics.TOP | Graphics.RIGHT));
    }

    @Test
    public void framesScaleRotateAndMirrorToTheirSizes() throws Exception {
        start(false);
        SpriteSheet sheet = new SpriteSheet("enemy0");
        Image plain = sheet.getSpriteImage(0);
        int w = plain.getWidth(), h = plain.getHeight();
        // Starting one above the plain width lets the 100% step pass the "smaller" check.
        int lastWidth = w + 1;
        for (int percent = 100; percent >= 20; percent -= 20) {
            OptionsScreen frame = sheet.getFrame(0);
            frame.setScale(percent);
            int scaled = frame.getImage().getWidth();
            assertTrue("depth " + percent + " is smaller than the one before", scaled < lastWidth);
            // Rounds half up: a 25-pixel frame at 20% gives (500 + 50) / 100 = 5.
            assertEquals((w * percent + 50) / 100, scaled);
            lastWidth = scaled;
        }
        OptionsScreen quarterTurn = sheet.getFrame(0);
        quarterTurn.setAngle(90);
        assertEquals(h, quarterTurn.getImage().getWidth());
        assertEquals(w, quarterTurn.getImage().getHeight());
        OptionsScreen eighthTurn = sheet.getFrame(0);
        eighthTurn.setAngle(45);
        // A 45° turn gives a bounding box of (w + h)·√0.5 on each side, and a difference of 1
        // pixel is allowed for rounding.
        int diagonal = (int) Math.ceil((w + h) * Math.sqrt(0.5));
        assertTrue(Math.abs(diagonal - eighthTurn.getImage().getWidth()) <= 1);
        OptionsScreen fullTurn = sheet.getFrame(0);
        fullTurn.setAngle(360);
        assertEquals(w, fullTurn.getImage().getWidth());
        OptionsScreen flipped = sheet.getFrame(0);
        flipped.flip();
        assertEquals(h, flipped.getImage().getHeight());
        assertEquals(w, sheet.getMirroredImage(0).getWidth());
        assertEquals("half size", (h * 50 + 50) / 100, sheet.getImage(0, 50).getHeight());
        // Each getFrame call returns a new frame, so every check above starts from an unchanged
        // frame.
        assertFalse(sheet.getFrame(0) == sheet.getFrame(0));
    }
}
