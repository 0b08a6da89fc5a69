/*
 * Loads, per row, a list of horizontal edge positions from a resource and answers whether a point
 * or a box fits between a pair of those edges. The resource starts with a low-byte-first row
 * count; each row then gives a count byte followed by that many edge bytes. load passes each edge
 * to packEdge, which packs a row's edges into one int, and getEdge unpacks them. Both query
 * methods treat edges as consecutive pairs and map y to a row by dividing by 8.
 */
import java.io.InputStream;

public class CollisionMap {
   short rowCount;
   byte[] edgeCounts = new byte[256];
   int[] edgeMasks = new int[256];
   private byte[] headerBuf = new byte[2];
   private byte[] byteBuf = new byte[1];

   public void load(String path) {
      try {
         InputStream stream = this.getClass().getResourceAsStream(path);
         // readUnsignedShort combines the two header bytes low byte first.
         stream.read(this.headerBuf);
         this.rowCount = (short)this.readUnsignedShort();

         int row;
         // Resetting the rows first is what lets packEdge use += on a zeroed int.
         for (row = 0; row < this.rowCount; row++) {
            this.edgeMasks[row] = 0;
            this.edgeCounts[row] = 0;
         }

         for (row = 0; row < this.rowCount; row++) {
            stream.read(this.byteBuf);
            this.edgeCounts[row] = this.readByte();

            for (int edge = 0; edge < this.edgeCounts[row]; edge++) {
               stream.read(this.byteBuf);
               this.packEdge(this.byteBuf[0], edge, row);
            }
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   // Up to four edge positions per row are packed into one int, one byte each.
   public void packEdge(byte edge, int index, int row) {
      // += acts as OR only because each row starts at 0 and slots do not overlap. The edge is
      // taken unsigned, so values of 128 and more do not spill into higher slots.
      this.edgeMasks[row] += (edge & 255) << 8 * index;
   }

   public int getEdge(int index, int row) {
      // Shifts the wanted slot down and masks one byte, so the arithmetic shift's sign bits are
      // dropped; for example, mask 0x50281408 with index 2 gives 0x28, which is 40.
      return this.edgeMasks[row] >> 8 * index & 255;
   }

   /**
    * Returns true when x lies strictly inside some edge pair with a 3-pixel margin on each side;
    * edges 10 and 40 accept x from 14 to 36.
    */
   public boolean isFreeSpace(int x, int y) {
      int row = y / 8;

      for (int edge = 0; edge < this.edgeCounts[row]; edge += 2) {
         if (x > this.getEdge(edge, row) + 3 && x < this.getEdge(edge + 1, row) - 3) {
            return true;
         }
      }

      return false;
   }

   /**
    * Tests two rows, the ones holding y+6 and y+20, and returns false only when the band x+4..x+20
    * fits inside a pair in the upper row and the narrower band x+9..x+15 fits inside a pair in the
    * lower row. For y=10 these are rows 2 and 3; with edges 0 and 40 in both rows, x=10 fits both
    * and gives false.
    */
   public boolean isBlocked(int x, int y) {
      int upperRow = (y + 6) / 8;
      int lowerRow = (y + 20) / 8;
      int upperHit = 0;

      int edge;
      for (edge = 0; edge < this.edgeCounts[upperRow]; edge += 2) {
         if (x + 4 > this.getEdge(edge, upperRow) && x + 20 < this.getEdge(edge + 1, upperRow)) {
            upperHit = 1;
            break;
         }
      }

      if (upperHit == 0) {
         return true;
      } else {
         int lowerHit = 0;

         for (edge = 0; edge < this.edgeCounts[lowerRow]; edge += 2) {
            if (x + 9 > this.getEdge(edge, lowerRow) && x + 15 < this.getEdge(edge + 1, lowerRow)) {
               lowerHit = 1;
               break;
            }
         }

         return lowerHit == 0;
      }
   }

   private int toUnsigned(byte value) {
      // For a negative byte, (value & 127) + 128 equals value & 255; -1 gives 255.
      return value < 0 ? (value & 127) + 128 : value;
   }

   private byte readByte() {
      return this.byteBuf[0];
   }

   private int readUnsignedShort() {
      int low = this.headerBuf[0] < 0 ? (this.headerBuf[0] & 127) + 128 : this.headerBuf[0];
      // The high byte is shifted up by 8 after being made unsigned; bytes 0x2C and 0x01 give 300.
      return this.headerBuf[1] < 0 ? low | (this.headerBuf[1] & 255) << 8 : low | this.headerBuf[1] << 8;
   }
}
