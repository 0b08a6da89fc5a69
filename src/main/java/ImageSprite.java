/*
 * Shows one frame of a horizontal strip image split into frames frameWidth pixels wide. setFrame
 * records the chosen frame's pixel offset, and paint clips to the sprite's rectangle and draws the
 * whole strip shifted left by that offset, so only that frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {
   Image image;
   public int frame;
   public int frameCount;
   public short posX = 0;
   public short posY = 0;
   public short width;
   public short height;
   public int scrollOffset;
   public int visible = 1;
   public int anchor = 0;
   public static boolean showBounds;

   public ImageSprite(String name, int frameWidth) {
      try {
         // If loading fails, the exception is swallowed and the fields keep their defaults.
         this.image = Image.createImage("/" + name);
         this.width = (short)frameWidth;
         this.height = (short)this.image.getHeight();
         this.frameCount = this.image.getWidth() / frameWidth;
         this.posX = 0;
         this.posY = 0;
         this.setFrame(0);
         this.visible = 1;
      } catch (Exception e) {
      }

      System.gc();
   }

   public void setFrame(int frame) {
      this.frame = frame;
      // Frame 3 of a 10-pixel-wide strip starts 30 pixels in.
      this.scrollOffset = this.width * this.frame;
   }

   public void setPosition(short x, short y) {
      this.posX = x;
      this.posY = y;
   }

   public void paint(Graphics graphics) {
      if (this.visible != 0) {
         graphics.setClip(this.posX, this.posY, this.width, this.height);
         graphics.drawImage(
            this.image, this.posX - this.scrollOffset, this.posY, 0
         );
      }
   }

   /**
    * Moves the clip down by 24 - shift while leaving the image in place, so the top 24 - shift
    * rows of the frame are hidden; a shift of 24 shows the whole frame.
    */
   public void paintShifted(Graphics graphics, int shift) {
      if (this.visible != 0) {
         graphics.setClip(this.posX, this.posY + (24 - shift), this.width, this.height);
         graphics.drawImage(
            this.image, this.posX - this.scrollOffset, this.posY, 0
         );
      }
   }
}
