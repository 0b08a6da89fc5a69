/*
 * Serves as the MIDlet entry point. On first start it loads a localized string table, restores
 * saved options and score, and hands the display to a GameCanvas. Menus and text forms are built
 * on demand from the string table, and menuState records which screen is showing so commandAction
 * can route each command. The main menu and the in-game menu share their middle four entries, and
 * mainMenuMode decides which of them a form or the settings list returns to. The option flags and
 * the score are kept in one record of a record store.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DB extends MIDlet implements CommandListener {
   /**
    * Set on the first startApp and cleared by exitApp; while it is set, startApp does nothing, so
    * resuming after pauseApp does not reload anything.
    */
   private static DB instance = null;
   private GameCanvas game = null;
   private Command okCommand;
   private Command backCommand;
   /**
    * Values handled by commandAction: 1 main menu, 3 settings list, 4 a text form, 5 in-game menu;
    * any other value, such as the 10 set when a game starts, makes commands do nothing.
    */
   byte menuState;
   List menuList = null;
   Form form = null;
   int selectedIndex;
   /**
    * True while the main menu is the screen that forms and settings go back to, false for the
    * in-game menu.
    */
   boolean mainMenuMode = true;
   boolean newBestScore = false;
   static int score = 0;
   /**
    * Starts empty; loadStrings grows it to the largest index in the resource.
    */
   String[] strings = new String[0];

   public void startApp() {
      if (instance == null) {
         instance = this;
         // Strings must be loaded before the commands are built, because the command labels come
         // from the table.
         this.loadStrings(
            new DataInputStream(this.getClass().getResourceAsStream("sr.ini"))
         );
         this.okCommand = new Command(this.strings[4], Command.BACK, 1);
         this.backCommand = new Command(this.strings[26], Command.OK, 1);
         // Restores flags and score from the record store, or sets defaults when there is no
         // record.
         this.loadSaveData(true);
         this.game = new GameCanvas();
         this.game.midlet = this;
         Display.getDisplay(this).setCurrent(this.game);
         this.game.start();
         System.gc();
      }
   }

   public void commandAction(Command command, Displayable displayable) {
      // In states 1 and 5, every command, backCommand included, acts on the currently selected
      // list item.
      switch (this.menuState) {
         case 1:
            this.selectedIndex = this.menuList.getSelectedIndex();
            switch (this.selectedIndex) {
               // Starting a game sets state 10, so menu commands are ignored until a menu is shown
               // again. It also reloads the "t" image, stops audio and asks the canvas to restart
               // before showing it.
               case 0:
                  this.menuList = null;
                  this.menuState = 10;
                  GameCanvas.tileMap.loadImage("t");
                  GameCanvas.audio.stopAll();
                  this.game.restartPending = true;
                  this.game.inGame = false;
                  GameCanvas.bonusRound = false;
                  Display.getDisplay(this).setCurrent(this.game);
                  GameCanvas.hidden = false;
                  System.gc();
                  break;
               case 1:
                  this.menuList = null;
                  this.showScoreForm();
                  break;
               case 2:
                  this.menuList = null;
                  this.showSettingsMenu();
                  break;
               case 3:
                  this.menuList = null;
                  this.showHelpForm();
                  break;
               case 4:
                  this.menuList = null;
                  this.showAboutForm();
                  break;
               // Clears the running flag and yields to let other threads run, then saves flags and
               // score before the MIDlet is destroyed.
               case 5:
                  GameCanvas.running = false;
                  Thread.yield();
                  loadSaveData(false);
                  this.menuList = null;
                  Display.getDisplay(this).setCurrent(null);
                  exitApp();
                  break;
               default:
                  break;
            }
            break;
         case 3:
            // In settings, okCommand goes back to the menu that opened the list; any other command
            // toggles the flag at the selected row.
            if (command == this.okCommand) {
               this.menuList = null;
               if (this.mainMenuMode) {
                  this.showMainMenu();
                  break;
               }

               this.showInGameMenu();
               break;
            }

            this.selectedIndex = this.menuList.getSelectedIndex();
            GameCanvas.flags[this.selectedIndex] = !GameCanvas.flags[this.selectedIndex];
            // The label follows the new flag value: flag i true shows strings[19+i], false shows
            // strings[22+i]; turning flag 0 off shows strings[22].
            this.menuList
               .set(
                  this.selectedIndex,
                  this.strings[
                     GameCanvas.flags[this.selectedIndex]
                        ? 19 + this.selectedIndex
                        : 22 + this.selectedIndex
                  ],
                  null
               );
            // Turning flag 0 off stops all audio at once; turning it on starts nothing here.
            if (this.selectedIndex == 0 && !GameCanvas.flags[0]) {
               GameCanvas.audio.stopAll();
            }
            break;
         case 4:
            // Help, about and score forms all share state 4, so any command on them returns to the
            // menu recorded in mainMenuMode.
            this.form = null;
            if (this.mainMenuMode) {
               this.showMainMenu();
               break;
            }

            this.showInGameMenu();
            break;
         case 5:
            this.selectedIndex = this.menuList.getSelectedIndex();
            switch (this.selectedIndex) {
               // Resuming clears keyDown before the canvas is shown again.
               case 0:
                  this.menuList = null;
                  this.game.keyDown = false;
                  Display.getDisplay(this).setCurrent(this.game);
                  GameCanvas.hidden = false;
                  System.gc();
                  break;
               case 1:
                  this.menuList = null;
                  this.showScoreForm();
                  break;
               case 2:
                  this.menuList = null;
                  this.showSettingsMenu();
                  break;
               case 3:
                  this.menuList = null;
                  this.showHelpForm();
                  break;
               case 4:
                  this.menuList = null;
                  this.showAboutForm();
                  break;
               // Leaving the game marks it not in progress and goes back to the main menu.
               case 5:
                  this.game.inGame = false;
                  this.menuList = null;
                  this.showMainMenu();
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * The order of the six entries must match cases 0 to 5 of state 1 in commandAction.
    */
   public void showMainMenu() {
      this.mainMenuMode = true;
      System.gc();
      this.menuList = new List(this.strings[5], List.IMPLICIT);
      this.menuList.append(this.strings[6], null);
      this.menuList.append(this.strings[7], null);
      this.menuList.append(this.strings[8], null);
      this.menuList.append(this.strings[9], null);
      this.menuList.append(this.strings[10], null);
      this.menuList.append(this.strings[11], null);
      this.menuList.addCommand(this.backCommand);
      this.menuList.setCommandListener(this);
      this.menuState = 1;
      Display.getDisplay(this).setCurrent(this.menuList);
   }

   /**
    * Same layout as the main menu except for the first and last entries, matching the cases of
    * state 5 in commandAction.
    */
   public void showInGameMenu() {
      this.mainMenuMode = false;
      System.gc();
      this.menuList = new List(this.strings[5], List.IMPLICIT);
      this.menuList.append(this.strings[12], null);
      this.menuList.append(this.strings[7], null);
      this.menuList.append(this.strings[8], null);
      this.menuList.append(this.strings[9], null);
      this.menuList.append(this.strings[10], null);
      this.menuList.append(this.strings[25], null);
      this.menuList.addCommand(this.backCommand);
      this.menuList.setCommandListener(this);
      this.menuState = 5;
      Display.getDisplay(this).setCurrent(this.menuList);
   }

   public void showSettingsMenu() {
      System.gc();
      this.menuList = new List(this.strings[18], List.IMPLICIT);

      // Builds a row for flag 0 only, although three flags are saved; a row's index equals its
      // flag index, which commandAction relies on when toggling.
      for (int i = 0; i < 1; i++) {
         this.menuList
            .append(
               this.strings[GameCanvas.flags[i] ? 19 + i : 22 + i], null
            );
      }

      this.menuList.addCommand(this.backCommand);
      this.menuList.addCommand(this.okCommand);
      this.menuList.setCommandListener(this);
      this.menuState = 3;
      Display.getDisplay(this).setCurrent(this.menuList);
   }

   public void showHelpForm() {
      System.gc();
      this.form = new Form(this.strings[13]);
      this.form.append(this.strings[14]);
      this.form.addCommand(this.okCommand);
      this.form.setCommandListener(this);
      // State 4 routes any command on the form back to the current menu.
      this.menuState = 4;
      Display.getDisplay(this).setCurrent(this.form);
   }

   public void showAboutForm() {
      System.gc();
      this.form = new Form(this.strings[10]);
      this.form.append(this.strings[15]);
      this.form.addCommand(this.okCommand);
      this.form.setCommandListener(this);
      this.menuState = 4;
      Display.getDisplay(this).setCurrent(this.form);
   }

   public void showScoreForm() {
      System.gc();
      this.form = new Form(this.strings[7]);
      // strings[17] is added only while newBestScore is set, and it is cleared here, so the extra
      // line appears once.
      this.form.append(this.strings[16] + score + "\n");
      if (this.newBestScore) {
         this.form.append(this.strings[17]);
      }

      this.newBestScore = false;
      this.form.addCommand(this.okCommand);
      this.form.setCommandListener(this);
      this.menuState = 4;
      Display.getDisplay(this).setCurrent(this.form);
   }

   public void pauseApp() {
      this.notifyPaused();
   }

   public void destroyApp(boolean unconditional) {
      this.game = null;
   }

   /**
    * Static so other classes can quit without a MIDlet reference; instance is cleared last, so a
    * later startApp would initialise again.
    */
   public static void exitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   // Finds the string table for the device locale (or the last one listed) and loads it by index.
   public void loadStrings(DataInputStream stream) {
      try {
         String locale;
         // A missing locale property is replaced so that startsWith below can be called.
         if ((locale = System.getProperty("microedition.locale")) == null) {
            locale = "";
         }

         // Header layout: an int language count, then for each language a UTF name and an int
         // offset to its table.
         int languageCount = stream.readInt();
         int languageIndex = 0;
         int headerSize = 4;

         String language;
         int offset;
         do {
            language = stream.readUTF();
            offset = stream.readInt();
            // Counts bytes consumed: 4 for the offset int, plus the 2-byte UTF length and one byte
            // per character, as for ASCII names; "en" adds 8, taking the size from 4 to 12.
            headerSize += 4 + language.length() + 2;
         } while (++languageIndex < languageCount && !locale.startsWith(language));

         // Offsets are measured from the start of the stream, so only the part past the header
         // read so far is skipped.
         stream.skip(offset - headerSize);
         int stringCount = stream.readInt();
         // The array grows to hold the highest index, keeping entries already present.
         int maxIndex = stream.readInt();
         if (maxIndex > this.strings.length - 1) {
            String[] oldStrings = this.strings;
            this.strings = new String[maxIndex + 1];
            System.arraycopy(oldStrings, 0, this.strings, 0, oldStrings.length);
         }

         // Each entry carries its own index, so a table may set only some slots.
         for (int i = 0; i < stringCount; i++) {
            int index = stream.readInt();
            this.strings[index] = stream.readUTF();
         }
         stream.close();
      } catch (Exception e) {
      }
   }

   // Record layout: byte 0 holds the option flags, bytes 1-2 the score.
   public static void loadSaveData(boolean load) {
      byte[] data = new byte[3];
      if (load) {
         data = readRecord("dbst2");
         // With no saved record, all three flags default to on and the score to 0.
         if (data == null) {
            GameCanvas.flags[0] = true;
            GameCanvas.flags[1] = true;
            GameCanvas.flags[2] = true;
            score = 0;
         } else {
            GameCanvas.flags[0] = (data[0] & 1) == 1;
            GameCanvas.flags[1] = (data[0] & 2) == 2;
            GameCanvas.flags[2] = (data[0] & 4) == 4;
            // The low byte is taken unsigned and the high byte shifted in; bytes 0x2C and 0x01
            // give 300.
            score = data[1] & 255 | data[2] << 8;
         }
      } else {
         data[0] = (byte)(GameCanvas.flags[0] ? 1 : 0);
         if (GameCanvas.flags[1]) {
            data[0] |= 2;
         }

         if (GameCanvas.flags[2]) {
            data[0] |= 4;
         }

         data[1] = (byte)(score & 255);
         // Only the low 16 bits are stored; 300 becomes 0x2C and 0x01.
         data[2] = (byte)(score >> 8);
         writeRecord("dbst2", data);
      }
   }

   public static byte[] readRecord(String name) {
      // Record store names are limited to 32 characters in MIDP, so longer names are cut.
      if (name.length() > 32) {
         name = name.substring(0, 32);
      }

      try {
         // With createIfNecessary false, a missing store throws and the method returns null.
         RecordStore store = RecordStore.openRecordStore(name, false);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         // Only the first enumerated record is returned.
         if (records.hasNextElement()) {
            byte[] data = records.nextRecord();
            store.closeRecordStore();
            return data;
         }

         store.closeRecordStore();
         return null;
      } catch (Exception e) {
         return null;
      }
   }

   public static void writeRecord(String name, byte[] data) {
      if (name.length() > 32) {
         name = name.substring(0, 32);
      }

      RecordStore store = null;

      try {
         // Creates the store if needed, then keeps a single record by adding the new one before
         // deleting the old one.
         store = RecordStore.openRecordStore(name, true);
         int oldRecordId = -1;
         if (store.getNumRecords() > 0) {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            oldRecordId = records.nextRecordId();
            records.destroy();
         }

         // The old record is removed only after the add succeeds, so a failed add leaves the
         // previous data in place.
         store.addRecord(data, 0, data.length);
         if (oldRecordId != -1) {
            store.deleteRecord(oldRecordId);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // After a failure the store is still closed, and any error from closing is ignored.
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException closeError) {
         }
      }
   }
}
