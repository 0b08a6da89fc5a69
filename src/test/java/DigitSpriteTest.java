/*
 * Checks DigitSprite's layout by painting into a Recorder and turning each drawn image into its
 * slot x and frame. The frame is the clip offset divided by the digit width, and frame = digit + 1
 * (305 shows 4, 1, 6). Digits are right-aligned 9 pixels apart ending at posX, and a sign frame of
 * 12 goes in the slot before them only for negative values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigitSpriteTest {
    /** Paints the value; each drawn digit as x:frame. */
    private static String paint(DigitSprite digits, int value) {
        Host.Recorder screen = new Host.Recorder();
        digits.setValue(value);
        digits.paint(screen);
        StringBuilder shown = new StringBuilder();
        for (String drawn : screen.frames.toString().trim().split(" ")) {
            String[] part = drawn.split(":");
            // clipX - x is the frame's offset within the strip, so dividing by width 8 gives the
            // frame index.
            shown.append(part[0]).append(':').append(Integer.parseInt(part[1]) / digits.width).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void digitsAreRightAlignedWithTheSignSlotOnlyWhenNegative() {
        Host.start();
        // The score counter: 5 slots of 8 pixels, spaced 9, right edge slot at 168.
        DigitSprite digits = new DigitSprite("n", 5, 0, 8, 168, 0, 1);
        assertEquals("168:1", paint(digits, 0));
        assertEquals("150:4 159:1 168:6", paint(digits, 305));
        assertEquals("the minus sign", "150:12 159:5 168:3", paint(digits, -42));
        // 12345 is shown as four digits of frame 10, the same as 9999.
        assertEquals("held at 9999", "141:10 150:10 159:10 168:10", paint(digits, 12345));
        assertEquals("posX is kept", 168, digits.posX);
    }
}
