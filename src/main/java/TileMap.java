/*
 * Builds a level's tile graphics and scrolls them vertically through an off-screen buffer.
 * loadLevel reads a tile resource (header, palettes, packed pixels and a palette number per tile)
 * and renders every tile pixel by pixel into tileImage as 8x8 cells, 32 per row. It then reads the
 * stage's map and prefills the back buffer with drawTile. update draws more map tiles and moves
 * the scroll counters while loaded is false, and paint copies the buffer to the screen in up to
 * two clipped pieces. GameCanvas progress is reported while loading.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   int spareCount = 0;
   boolean loaded = false;
   public static int scrollX = 0;
   public static int scrollY = 0;
   int rowOffset = 0;
   public int tileCount = 0;
   public int cols;
   private int offsetY = 0;
   private int scrollRemaining = 0;
   private int topHeight = 0;
   private int scrollDown = 0;
   public int position = 1;
   public int phase = 0;
   byte rows = 0;
   byte tileWidth = 0;
   int paletteSize = 0;
   int spare = 0;
   byte depth = 0;
   short spareShort = 0;
   int startRow = 0;
   int currentRow = 0;
   public int mapWidth = 0;
   public int viewColumns = 0;
   public byte column = 0;
   public int lastIndex = 0;
   Image tileImage = null;
   /**
    * 176x192 pixels holds 22 by 24 tiles of 8 pixels.
    */
   Image backBuffer = Image.createImage(176, 192);
   Graphics backGraphics = this.backBuffer.getGraphics();
   int counter = 0;
   private short[][] tileLookup = null;
   private byte[] tileData = null;
   private byte[] attrData = null;
   private byte[] tileFlags = null;
   /**
    * Map cells take two bytes each; this fixed buffer receives a stage's map in one read.
    */
   private byte[] mapData = new byte[11264];
   private short[] colorTable = null;
   private short[] tileSet = null;
   private byte[] shortBuf = null;
   private byte[] byteBuf = null;
   GameCanvas game = null;

   public void loadLevel(String name) {
      this.releaseTables();
      this.loaded = false;
      scrollX = 0;
      int level = GameCanvas.stage;

      try {
         InputStream stream = this.getClass().getResourceAsStream("/d1");
         stream.read(this.byteBuf);
         this.depth = this.readByte();
         stream.read(this.byteBuf);
         byte paletteCount = this.readByte();
         stream.read(this.shortBuf);
         // Header fields in order: depth byte, palette count, tile total, tile width, rows, view
         // columns and map width, with the short fields read low byte first.
         int tileTotal = this.readUnsignedShort();
         stream.read(this.byteBuf);
         this.tileWidth = this.readByte();
         stream.read(this.byteBuf);
         this.rows = this.readByte();
         stream.read(this.shortBuf);
         this.viewColumns = this.readUnsignedShort();
         stream.read(this.shortBuf);
         this.mapWidth = this.readUnsignedShort();
         // One palette per row, with depth colour entries each.
         this.tileLookup = new short[paletteCount][this.depth];

         for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
            for (int entry = 0; entry < this.depth; entry++) {
               stream.read(this.shortBuf);
               this.tileLookup[paletteIndex][entry] = this.readShort();
            }
         }

         this.game.setProgress(2);
         this.colorTable = null;
         System.gc();
         // Tiles take 16 bytes at depth 4 and 32 bytes otherwise; 100 tiles at depth 4 need 1600
         // bytes.
         this.tileData = new byte[tileTotal << (this.depth == 4 ? 4 : 5)];
         stream.read(this.tileData, 0, tileTotal << (this.depth == 4 ? 4 : 5));
         this.tileFlags = new byte[tileTotal];
         stream.read(this.tileFlags, 0, tileTotal);
         this.game.setProgress(3);
         stream.close();
         this.tileImage = null;
         System.gc();
         int imageWidth;
         int imageHeight;
         // Up to 32 tiles fit one 8-pixel strip; beyond that the image is 256 wide with
         // tileTotal/32+1 strips, so 70 tiles need 24 pixels of height.
         if (tileTotal < 33) {
            imageWidth = tileTotal * 8;
            imageHeight = 8;
         } else {
            imageWidth = 256;
            imageHeight = (tileTotal / 32 + 1) * 8;
         }

         this.tileImage = Image.createImage(imageWidth, imageHeight);
         // Tiles are stored at 2 or 4 bits per pixel; palette entries are 12-bit RGB.
         this.paletteSize = this.depth == 4 ? 2 : 4;
         int[][] pixels = new int[this.rows][this.tileWidth];
         int[] rowBytes = new int[this.paletteSize];
         Graphics graphics = this.tileImage.getGraphics();
         int progressCounter = 0;
         // Gives about 16 progress updates counting up from 4; with fewer than 16 tiles the step
         // is 0 and progress advances on every tile.
         int progressStep = tileTotal / 16;
         int progress = 4;

         for (int tile = 0; tile < tileTotal; tile++) {
            if (++progressCounter >= progressStep) {
               this.game.setProgress(progress);
               progress++;
               progressCounter = 0;
            }

            int offset = tile << (this.depth == 4 ? 4 : 5);
            // Tile 70 sits at x=(70 & 31)*8=48, y=2*8=16.
            int tileX = (tile & 31) << 3;
            int tileY = tile / 32 << 3;

            for (int row = 0; row < this.rows; row++) {
               int px;
               if (this.paletteSize == 2) {
                  rowBytes[0] = this.toUnsigned(this.tileData[offset]);
                  rowBytes[1] = this.toUnsigned(this.tileData[offset + 1]);
                  offset += 2;

                  for (px = 0; px < 4; px++) {
                     // The leftmost pixel is in the top bits; byte 0xE4 gives pixels 3, 2, 1, 0.
                     pixels[row][px] = rowBytes[0] >> 6 - px * 2 & 3;
                     pixels[row][4 + px] = rowBytes[1] >> 6 - px * 2 & 3;
                  }
               } else {
                  for (px = 0; px < 4; px++) {
                     rowBytes[px] = this.toUnsigned(this.tileData[offset + px]);
                  }

                  offset += 4;

                  for (px = 0; px < 2; px++) {
                     // The high nibble comes first; byte 0x5A gives pixels 5 then 10.
                     pixels[row][px] = rowBytes[0] >> 4 - px * 4 & 15;
                     pixels[row][2 + px] = rowBytes[1] >> 4 - px * 4 & 15;
                     pixels[row][4 + px] = rowBytes[2] >> 4 - px * 4 & 15;
                     pixels[row][6 + px] = rowBytes[3] >> 4 - px * 4 & 15;
                  }
               }
            }

            byte tilePalette = this.tileFlags[tile];

            // The fixed 8x8 loop matches the 8-pixel cells used to place tiles in the image.
            for (int y = 0; y < 8; y++) {
               for (int x = 0; x < 8; x++) {
                  short color = this.tileLookup[tilePalette][pixels[y][x]];
                  // Colours are 0xRGB with each nibble moved to the top of its 8-bit channel;
                  // 0x0F80 becomes red 240, green 128, blue 0.
                  int blue = (color & 15) << 4;
                  int redGreen = color >> 4;
                  graphics.setColor((redGreen >> 4 & 15) << 4, (redGreen & 15) << 4, blue);
                  graphics.fillRect(x + tileX, y + tileY, 1, 1);
               }
            }
         }

         this.tileData = null;
         this.tileFlags = null;
         this.tileLookup = null;
         this.attrData = null;
         System.gc();
         stream = this.getClass()
            .getResourceAsStream("/" + (level + 12));
         stream.read(this.mapData);
         stream.close();
         System.gc();
      } catch (Exception e) {
      }

      // Map rows are drawn from the last one upward; scrollY starts at the map's pixel height
      // minus 27.
      this.startRow = this.mapWidth - 1;
      scrollY = this.mapWidth * this.rows - 26 - 1;
      this.currentRow = 21;
      this.column = 0;
      this.rowOffset = 0;

      // Prefills 23 buffer rows, since drawTile itself moves to the next column and row.
      for (int row = 0; row < 23; row++) {
         for (int col = 0; col < this.viewColumns; col++) {
            this.drawTile();
         }
      }

      this.game.setProgress(19);
      this.tileCount = this.viewColumns * this.tileWidth;
      this.cols = this.rows;
      this.offsetY = 0;
      this.topHeight = 176;
      this.scrollDown = 0;
      // One scroll cycle lasts rows*24 updates; 8-pixel rows give 192, the buffer height.
      this.scrollRemaining = this.rows * 24;
      System.gc();
   }

   public void loadImage(String name) {
      this.tileImage = null;
      System.gc();

      try {
         this.tileImage = Image.createImage("/" + name);
      } catch (Exception e) {
      }
   }

   public void releaseImage() {
      this.tileImage = null;
      this.tileSet = null;
      System.gc();
   }

   public TileMap(GameCanvas game) {
      this.game = game;
      this.byteBuf = new byte[1];
      this.shortBuf = new byte[2];
   }

   public void releaseTables() {
      this.tileLookup = null;
      this.tileData = null;
      this.tileFlags = null;
      System.gc();
   }

   public void drawTile() {
      int y = this.currentRow * this.rows;
      int x = this.column * this.tileWidth;
      // The tile number is the first byte plus bit 0 of the second as bit 8, so 0 to 511; bytes
      // 0x05 and 0x01 give 261.
      int mapIndex = (this.startRow * this.viewColumns + this.column) * 2;
      int tile = this.toUnsigned(this.mapData[mapIndex])
         + ((this.toUnsigned(this.mapData[mapIndex + 1]) & 1) << 8);
      int tileX = (tile & 31) << 3;
      int tileY = tile / 32 << 3;
      // Clips to one cell and offsets tileImage so only the wanted tile lands in it.
      this.backGraphics.setClip(x, y, 8, 8);
      this.backGraphics.drawImage(this.tileImage, x - tileX, y - tileY, 0);
      // After a full row, the map moves up one row and the buffer row moves up too. Below map row
      // 0 the map restarts at row 2 on stage 2 and row 4 otherwise, and below buffer row 0 it
      // wraps to 23.
      if (++this.column >= this.viewColumns) {
         this.column = 0;
         if (--this.startRow < 0) {
            if (GameCanvas.stage == 2) {
               this.startRow = 2;
            } else {
               this.startRow = 4;
            }
         }

         if (--this.currentRow < 0) {
            this.currentRow = 23;
         }
      }
   }

   private int toUnsigned(byte value) {
      return value < 0 ? (value & 127) + 128 : value;
   }

   private byte readByte() {
      return this.byteBuf[0];
   }

   private short readShort() {
      int value = this.shortBuf[0] < 0 ? (this.shortBuf[0] & 127) + 128 : this.shortBuf[0];
      // The high byte is shifted in signed, so the result keeps its sign; bytes 0xFF and 0xFF give
      // -1.
      return (short)(value | this.shortBuf[1] << 8);
   }

   private int readUnsignedShort() {
      int low = this.shortBuf[0] < 0 ? (this.shortBuf[0] & 127) + 128 : this.shortBuf[0];
      return this.shortBuf[1] < 0 ? low | (this.shortBuf[1] & 255) << 8 : low | this.shortBuf[1] << 8;
   }

   public void moveLeft() {
      if (GameCanvas.playerX > 0) {
         GameCanvas.playerX--;
      }
   }

   public void moveRight() {
      // Keeps playerX within 0 to 175.
      if (GameCanvas.playerX < 175) {
         GameCanvas.playerX++;
      }
   }

   public void update() {
      if (!this.loaded) {
         GameCanvas.enemyShiftY++;
         // Draws three tiles per call within a row but only one at a row's start.
         if (this.column != 0) {
            this.drawTile();
            this.drawTile();
            this.drawTile();
         } else {
            this.drawTile();
         }

         if (--scrollY < 0) {
            scrollY = 0;
         }

         // Moves the split between the two painted pieces by one pixel per call and resets it once
         // scrollRemaining reaches 0.
         this.rowOffset++;
         this.topHeight--;
         this.scrollDown++;
         if (--this.scrollRemaining == 0) {
            this.rowOffset = 0;
            this.topHeight = 176;
            this.scrollDown = 0;
            this.scrollRemaining = this.rows * 24;
         }
      }
   }

   /**
    * Reloads the "t" image if releaseImage or loadLevel left none.
    */
   public void paintBackground(Graphics graphics) {
      if (this.tileImage == null) {
         this.loadImage("t");
      }

      graphics.drawImage(this.tileImage, 0, 0, 0);
   }

   public void paint(Graphics graphics) {
      // The upper piece draws from rowOffset down for topHeight pixels; the lower piece fills the
      // top scrollDown pixels from a later part of the buffer.
      if (this.topHeight > 0) {
         graphics.setClip(0, this.rowOffset, 176, this.topHeight);
         graphics.drawImage(this.backBuffer, -scrollX, this.rowOffset - this.offsetY, 0);
      }

      if (this.scrollDown > 0) {
         graphics.setClip(0, 0, 176, this.scrollDown);
         graphics.drawImage(this.backBuffer, -scrollX, -this.scrollRemaining, 0);
      }
   }
}
