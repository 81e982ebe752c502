/*
 * Makes three record stores once for the class, then runs the backup items of the file list menu
 * with Phone's keys and checks both the zip and the restored stores. Each export test reads the
 * zip with assertBackup, removes the stores with deleteStores, imports through backup again and
 * checks with assertRestored, so the helpers run in that order. The stores are shared by every
 * test of the class, since startPhone runs once.
 */
package chen;

import static chen.Phone.*;
import static chen.RmsTest.record;
import static chen.RmsTest.store;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Резерв.копия in the rms menu, then an import or export item of the file list menu on the selected line. */
public class BackupTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        // Every test here works on bak/, selecting either out/ or saved.zip in its list.
        new File(root, "bak/out").mkdirs();
        store("notes", "hello", "world");
        store("one", "1");
        store("zero"); // no records: left out of the zip
    }

    /** Selects the line in the file list of bak/, opens the rms list and there Резерв.копия, then runs the item. */
    private static void backup(String line, char item) throws Exception {
        open("bak/");
        select(FileManager.browser, line);
        keys(MENU, '6', MENU, '6');
        // The second MENU must leave a menu open on the browser, or the item key would reach the
        // list instead.
        assertTrue(FileManager.browser.menuOpen);
        assertSame(FileManager.browser, MainCanvas.currentScreen);
        keys(item);
    }

    /** Reads the zip with java.util.zip, which checks each entry's CRC: notes' records, newest first. */
    private static void assertBackup(InputStream in) throws Exception {
        ZipInputStream zip = new ZipInputStream(in);
        String found = "";
        // Each entry is written as name=body; so the asserts match whatever order the entries come
        // in.
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = zip.read(buf)) > 0;)
                body.write(buf, 0, n);
            found += e.getName() + "=" + body + ";";
        }
        // found is given as the failure message, so a mismatch prints every entry that was read.
        assertTrue(found, found.contains("notes=worldhello;"));
        assertTrue(found, found.contains("one=1;"));
    }

    /**
     * The stores are gone before the import, so only the import can bring their records back.
     */
    private static void deleteStores() throws Exception {
        RecordStore.deleteRecordStore("notes");
        RecordStore.deleteRecordStore("one");
    }

    private static void assertRestored() throws Exception {
        // The recreated stores number their records from 1, and hello must come back before world.
        assertEquals("hello", new String(record("notes", 1)));
        assertEquals("world", new String(record("notes", 2)));
        assertEquals("1", new String(record("one", 1)));
        // The import ends on a message screen, which FIRE closes.
        assertEquals("Инфо: Импорт файл", message());
        keys(FIRE);
    }

    @Test
    public void exportToFileAndImportFromIt() throws Exception {
        // Item 5 writes the zip as a file into the selected folder out/.
        backup("out/", '5');
        File zip = new File(root, "bak/out/exampleuser01.zip");
        assertBackup(new FileInputStream(zip));
        deleteStores();
        // Moved into bak/ so it appears in the list that backup opens and can be selected as the
        // import source.
        zip.renameTo(new File(root, "bak/saved.zip"));
        backup("saved.zip", '1');
        assertRestored();
    }

    @Test
    public void exportToStoreAndImportFromIt() throws Exception {
        // Item 4 writes the zip into a record store instead, whole, as its first record.
        backup("out/", '4');
        assertBackup(new ByteArrayInputStream(record("exampleuser01", 1)));
        deleteStores();
        backup("out/", '2');
        assertRestored();
    }

    @Test
    public void importFromPackage() throws Exception {
        // Item 3 imports a zip no test here wrote, so the example store's two records come from
        // it.
        backup("out/", '3');
        assertEquals("Инфо: Импорт файл", message());
        keys(FIRE);
        assertEquals("first", new String(record("example", 1)));
        assertEquals("second", new String(record("example", 2)));
    }
}
