/*
 * Drives the file list menu on a folder made for each test under the phone root, then checks the
 * disk through java.io.File, record stores through RecordStore, and errors through Phone.message.
 * Errors are closed with FIRE, and forms still open after an error are left with Назад.
 */
package chen;

import static chen.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file list's menu: each item is chosen as the user does, by the left soft key and its digit. */
public class FileListTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @Test
    public void newMakesFileOrFolderAndRefusesEmptyName() throws Exception {
        new File(root, "new").mkdirs();
        open("new/");
        // Item 3 opens the Новый form: field 0 takes the name, and index 1 of item 1's choice
        // makes a folder instead of a file.
        keys(MENU, '3');
        assertEquals("Новый", current().getTitle());
        type(0, "note.txt");
        command("Ок");
        assertTrue(new File(root, "new/note.txt").isFile());
        keys(MENU, '3');
        type(0, "box");
        ((ChoiceGroup) ((Form) current()).get(1)).setSelectedIndex(1, true);
        command("Ок");
        assertTrue(new File(root, "new/box").isDirectory());
        // Here the file comes before the folder, unlike the sorted listing shown on opening a
        // folder.
        assertEquals(Arrays.asList("В", "note.txt", "box/"), lines());
        keys(MENU, '3');
        command("Ок");
        assertEquals("Ошибка !: Имя файла не может быть пустым", message());
        keys(FIRE);
        // The form stays current after the error, so Назад is needed to leave it.
        command("Назад");
    }

    @Test
    public void renameRenamesOnDiskAndRefusesEmptyName() throws Exception {
        write("ren/old.txt", "x".getBytes());
        open("ren/");
        select(FileManager.browser, "old.txt");
        // Item 1 renames the selected line; field 0 of its form takes the new name.
        keys(MENU, '1');
        type(0, "new.txt");
        command("Изменить имя");
        assertTrue(new File(root, "ren/new.txt").isFile());
        assertFalse(new File(root, "ren/old.txt").exists());
        assertEquals(Arrays.asList("В", "new.txt"), lines());
        select(FileManager.browser, "new.txt");
        keys(MENU, '1');
        type(0, "");
        command("Изменить имя");
        assertEquals("Ошибка !: Имя файла не может быть пустым", message());
        keys(FIRE);
        command("Назад");
    }

    @Test
    public void deleteRemovesFilesAndEmptyFoldersOnly() throws Exception {
        write("del/full/inner.txt", "x".getBytes());
        write("del/gone.txt", "x".getBytes());
        new File(root, "del/empty").mkdirs();
        open("del/");
        select(FileManager.browser, "gone.txt");
        keys(MENU, '2');
        assertFalse(new File(root, "del/gone.txt").exists());
        select(FileManager.browser, "empty/");
        // CLEAR deletes the selected line just as item 2 does.
        keys(CLEAR);
        assertFalse(new File(root, "del/empty").exists());
        assertEquals(Arrays.asList("В", "full/"), lines());
        select(FileManager.browser, "full/");
        // A folder with content is kept, and the error message names it.
        keys(CLEAR);
        assertTrue(new File(root, "del/full/inner.txt").exists());
        assertEquals("Ошибка: Выбрать папку:full/", message());
        keys(FIRE);
        assertEquals(Arrays.asList("В", "full/"), lines());
    }

    @Test
    public void infoShowsPlaceSizeAndDate() throws Exception {
        File f = write("info/five.txt", "12345".getBytes());
        // A fixed time lets the message be compared whole; the calendar month counts from 0, so 2
        // shows as 3, and the time parts have no leading zeros.
        f.setLastModified(new java.util.GregorianCalendar(2024, 2, 7, 8, 9, 10).getTimeInMillis());
        open("info/");
        select(FileManager.browser, "five.txt");
        keys(MENU, '4');
        // The size is the five bytes written, and the place is the folder path from the root c/.
        assertEquals("Инфо:five.txt: Расположение:c/info/Размер:5БайтДата и время:2024Год3Месяц7Дата 8:9:10", message());
        keys(FIRE);
    }

    @Test
    public void changeCopiesFileIntoRecordStore() throws Exception {
        write("rms/data.bin", new byte[] {7, 8, 9});
        open("rms/");
        select(FileManager.browser, "data.bin");
        // Item 5 copies the whole file into a record store named after it, as record 1, and stays
        // on the file list.
        keys(MENU, '5');
        RecordStore store = RecordStore.openRecordStore("data.bin", false);
        assertArrayEquals(new byte[] {7, 8, 9}, store.getRecord(1));
        store.closeRecordStore();
        assertSame(FileManager.browser, MainCanvas.currentScreen);
    }

    @Test
    public void filterShowsFoldersAndFilesWithTheExtension() throws Exception {
        write("filter/a.txt", new byte[1]);
        write("filter/b.png", new byte[1]);
        write("filter/sub/c.png", new byte[1]);
        open("filter/");
        // Item 8 sets a filter: with .txt, folders and .txt files remain, also inside sub/, where
        // only В is left; an empty filter shows everything again.
        keys(MENU, '8');
        assertEquals("Тип свойства", current().getTitle());
        type(0, ".txt");
        command("Ок");
        assertEquals(Arrays.asList("В", "sub/", "a.txt"), lines());
        keys('2');
        assertEquals(Arrays.asList("В"), lines());
        keys(MENU, '8');
        type(0, "");
        command("Ок");
        assertEquals(Arrays.asList("В", "c.png"), lines());
    }
}
