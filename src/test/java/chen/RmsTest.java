/*
 * Makes record stores directly through RecordStore, then walks the rms screen by keys and checks
 * its title and lines against the stores on the device. The static store and record helpers are
 * also used by BackupTest; record opens a store without creating it, and store adds each string as
 * one record, so a new store numbers them from 1.
 */
package chen;

import static chen.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** rms in the main menu: the record stores, their records, and the store menu InfoMenu. */
public class RmsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    static void store(String name, String... records) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (String r : records)
            store.addRecord(r.getBytes(), 0, r.length());
        store.closeRecordStore();
    }

    static byte[] record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    /** From the main menu, rms. */
    static RmsScreen rms() throws Exception {
        open();
        // open ends in the root listing; two BACK presses go up to Файл's list and then to the
        // main menu.
        keys(BACK, BACK);
        assertEquals("Меню", FileManager.browser.title);
        keys('2');
        RmsScreen rms = (RmsScreen) MainCanvas.currentScreen;
        assertEquals("rms Список", rms.title);
        return rms;
    }

    @Test
    public void storesThenRecordsThenBack() throws Exception {
        store("alpha", "one", "two");
        RmsScreen rms = rms();
        assertEquals("Назад", rms.lines[0]);
        assertTrue(lines(rms).contains("alpha"));
        select(rms, "alpha");
        keys(FIRE);
        assertEquals("Список2", rms.title);
        assertEquals("Назад", rms.lines[0]);
        // The record lines are compared as a set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("№ 1", "№ 2")), new HashSet<>(lines(rms).subList(1, 3)));
        keys(BACK);
        assertEquals("rms Список", rms.title);
        keys(BACK);
        assertSame(FileManager.browser, MainCanvas.currentScreen);
    }

    @Test
    public void recordOpensInEditorAndIsWrittenBack() throws Exception {
        store("beta", "one", "two");
        RmsScreen rms = rms();
        select(rms, "beta");
        // Item 1 of the store menu lists the selected store's records, as FIRE does.
        keys(MENU, '1');
        select(rms, "№ 2");
        keys(FIRE);
        assertTrue(MainCanvas.currentScreen instanceof FileEditor);
        // # switches to digits, and 5 then 4 make the byte 0x54, turning t into T; menu item 9
        // writes the record back and returns to the list.
        keys('#', '5', '4', MENU, '9');
        assertSame(rms, MainCanvas.currentScreen);
        assertEquals("Two", new String(record("beta", 2)));
        assertEquals("one", new String(record("beta", 1)));
    }

    @Test
    public void newInfoRefreshAndDeleteStores() throws Exception {
        RmsScreen rms = rms();
        keys(MENU, '3');
        assertEquals("Новый", current().getTitle());
        type(0, "gamma");
        command("Ок");
        assertTrue(lines(rms).contains("gamma"));
        // Новый already adds one record with no data, so getRecord(1) gives null and Инфо counts
        // one record with next id 2.
        assertNull(record("gamma", 1));
        select(rms, "gamma");
        keys(MENU, '4');
        assertEquals("rms Инфо", rms.title);
        assertEquals("Количество записей: 1", rms.lines[1]);
        assertEquals("Следующий ID: 2", rms.lines[3]);
        assertEquals(6, rms.lineTotal);
        // Key 1 on the info screen goes back to the store list.
        keys('1');
        assertEquals("rms Список", rms.title);
        store("delta", "d");
        // Item 5 reads the stores again, so delta, made outside the screen, appears.
        keys(MENU, '5');
        assertTrue(lines(rms).contains("delta"));
        select(rms, "gamma");
        keys(MENU, '2');
        assertFalse(lines(rms).contains("gamma"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("gamma"));
        // delta is removed outside the screen, so CLEAR on its line fails with an error and the
        // line stays.
        RecordStore.deleteRecordStore("delta");
        select(rms, "delta");
        keys(CLEAR);
        assertTrue(message().startsWith("Ошибка: "));
        keys(FIRE);
        assertTrue(lines(rms).contains("delta"));
        // Инфо on Назад fails and leaves the list empty; up must keep it paintable
        select(rms, "Назад");
        keys(MENU, '4', FIRE, UP);
        rms.paint(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
    }
}
