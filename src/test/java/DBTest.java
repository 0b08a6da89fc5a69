/*
 * Tests DB's string tables and its saved data. The table helper writes bytes in the layout
 * loadStrings reads: a language count, then each language's name and the absolute offset of its
 * body, then the bodies. Each body holds the number of entries present, the highest index and the
 * index and text of each non-null entry. The tests cover choosing by locale, sparse indices, a
 * table that never shrinks, and a flags and score record that is written and read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** DB's string tables and saved data. */
public class DBTest {
    /** A string table in sr.ini's format: per language a name and texts[language][index]. */
    private static DataInputStream table(String[] names, String[][] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header takes 4 bytes for the count, then per name the 2-byte writeUTF length, the
        // name's bytes and a 4-byte offset. Three two-letter names give 4 + 3 * 8 = 28, where the
        // first body starts.
        int offset = 4;
        for (String name : names) {
            offset += 2 + name.length() + 4;
        }
        out.writeInt(names.length);
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodies);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            // body.size() before body i is written is where that body starts within the bodies, so
            // header and body offsets agree.
            out.writeInt(offset + body.size());
            int count = 0;
            for (String text : texts[i]) {
                count += text == null ? 0 : 1;
            }
            body.writeInt(count);
            // The highest index is length - 1 even when that entry is null: a 41-entry table
            // writes 40.
            body.writeInt(texts[i].length - 1);
            for (int index = 0; index < texts[i].length; index++) {
                if (texts[i][index] != null) {
                    body.writeInt(index);
                    body.writeUTF(texts[i][index]);
                }
            }
        }
        out.write(bodies.toByteArray());
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void theTableOfTheLocaleIsChosenElseTheLastListed() throws IOException {
        Host.start();
        String[] names = {"de", "fr", "en"};
        String[][] texts = {{"Neues Spiel"}, {"Nouvelle partie"}, {"New game"}};
        System.setProperty("microedition.locale", "fr-FR");
        Host.db.loadStrings(table(names, texts));
        assertEquals("Nouvelle partie", Host.db.strings[0]);
        // "pt-BR" matches none of de, fr or en, so the last listed table, en, is used.
        System.setProperty("microedition.locale", "pt-BR");
        Host.db.loadStrings(table(names, texts));
        assertEquals("New game", Host.db.strings[0]);
    }

    @Test
    public void aSparseTableFillsItsIndicesAndTheTableOnlyGrows() throws IOException {
        Host.start();
        String[] sparse = new String[41];
        sparse[3] = "Ready?";
        sparse[40] = "Forty";
        Host.db.loadStrings(table(new String[] {"en"}, new String[][] {sparse}));
        assertEquals(41, Host.db.strings.length);
        assertEquals("Ready?", Host.db.strings[3]);
        assertEquals("Forty", Host.db.strings[40]);
        // Index 5 is not in the sparse table, so it keeps the text loaded from sr.ini at start;
        // loading overwrites only the listed indices.
        assertEquals("left from sr.ini", "Menu", Host.db.strings[5]);
        Host.db.loadStrings(table(new String[] {"en"}, new String[][] {{"Zero"}}));
        assertEquals(41, Host.db.strings.length);
        assertEquals("Zero", Host.db.strings[0]);
        assertEquals("Forty", Host.db.strings[40]);
    }

    @Test
    public void flagsAndScoreRoundTripInOneRecord() throws Exception {
        Host.start();
        GameCanvas.flags[0] = false;
        GameCanvas.flags[1] = true;
        GameCanvas.flags[2] = false;
        DB.score = 30000;
        // Called with false it saves; a second save must replace the record, not add another one
        // to "dbst2".
        DB.loadSaveData(false);
        DB.loadSaveData(false);
        assertEquals("one record kept", 1, RecordStore.openRecordStore("dbst2", false).getNumRecords());
        GameCanvas.flags[1] = false;
        DB.score = 0;
        // Called with true it reads the record back, undoing the changes made after the save.
        DB.loadSaveData(true);
        assertFalse(GameCanvas.flags[0]);
        assertTrue(GameCanvas.flags[1]);
        assertFalse(GameCanvas.flags[2]);
        assertEquals(30000, DB.score);
    }
}
