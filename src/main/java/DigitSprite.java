/*
 * Draws a signed number as a row of frames taken from a strip image, one frame per character.
 * setValue clamps the value, and updateDigits turns it into frame indices: slot 0 holds the sign
 * frame, and later slots hold 1 plus each decimal digit. paint draws the needed frames left to
 * right, optionally ending at the stored position, and restores posX afterwards.
 */
import javax.microedition.lcdui.Graphics;

public class DigitSprite extends ImageSprite {
   private int alignMode;
   private int maxValue;
   private int spacing;
   private int[] digits;
   private int digitCount;
   private int value;

   public DigitSprite(String name, int digitCount, int value, int frameWidth, int x, int y, int alignMode) {
      super(name, frameWidth);
      // Spacing is the frame width plus a one-pixel gap.
      this.init(digitCount, value, frameWidth + 1, x, y, alignMode);
   }

   private void init(int digitCount, int value, int spacing, int x, int y, int alignMode) {
      this.digitCount = digitCount;
      this.digits = new int[this.digitCount];
      this.spacing = spacing;
      this.alignMode = alignMode;
      // Mode 2 stores value as the limit without calling setValue, so the digit slots stay at 0
      // until setValue is called.
      if (this.alignMode == 2) {
         this.maxValue = value;
      } else {
         this.maxValue = 1;

         // maxValue becomes 10^(digitCount-1) - 1, leaving one slot for the sign; 4 slots give
         // 999.
         for (int i = 1; i < this.digitCount; i++) {
            this.maxValue *= 10;
         }

         this.maxValue--;
         this.setValue(value);
      }

      super.setPosition((short) x, (short) y);
   }

   // The value is clamped to -maxValue..maxValue, so its digits fit the slots after the sign.
   public void setValue(int value) {
      this.value = value > this.maxValue ? this.maxValue
            : (value < -this.maxValue ? -this.maxValue : value);
      this.updateDigits();
   }

   // Slot 0 holds the sign frame; digit frames are offset by one.
   private void updateDigits() {
      int remaining = this.value;
      if (remaining < 0) {
         remaining = -remaining;
         this.digits[0] = 12;
      } else {
         this.digits[0] = 0;
      }

      // Digits fill slots 1 to count; setValue keeps count below digitCount.
      int count = this.countDigits(remaining);

      int i;
      for (i = count; i >= 1; i--) {
         // Fills from the last used slot backwards, one decimal digit at a time; digit 7 uses
         // frame 8.
         this.digits[i] = 1 + remaining % 10;
         remaining /= 10;
      }

      // Clears slots left over from a longer earlier value.
      for (i = count + 1; i < this.digitCount; i++) {
         this.digits[i] = 0;
      }
   }

   private int countDigits(int number) {
      int count = 0;
      // A minus sign counts as one digit, and the do-while makes 0 count as one digit.
      if (number < 0) {
         number = -number;
         count++;
      }

      do {
         number /= 10;
         count++;
      } while (number != 0);

      return count;
   }

   public void paint(Graphics graphics) {
      short startX = super.posX;
      int remaining = this.digitCount;
      int index = 0;
      // Outside mode 2, only the used frames are drawn: 42 draws slots 1 and 2, while -42 counts 3
      // and starts at slot 0 to include the sign.
      if (this.alignMode != 2) {
         remaining = this.countDigits(this.value);
         index = this.digits[0] == 0 ? 1 : 0;
      }

      if (this.alignMode == 1) {
         // Mode 1 moves the start left so the last frame lands at posX; 3 frames at spacing 9 from
         // x=100 start at 82.
         super.posX = (short)(startX - (remaining - 1) * this.spacing);
      }

      do {
         super.setFrame(this.digits[index]);
         super.paint(graphics);
         super.posX += this.spacing;
         index++;
      } while (--remaining != 0);

      // posX is restored, so repeated paints start from the same place.
      super.posX = (short)startX;
   }
}
