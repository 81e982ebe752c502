/*
 * Starts the phone once with a small tree under docs/, then checks the main menu and walks the
 * folders by digit keys and BACK.
 */
package chen;

import static chen.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        // Each file holds one byte, and the names are written out of order so the sorting of the
        // listing shows.
        write("docs/b.txt", new byte[1]);
        write("docs/a.bin", new byte[1]);
        write("docs/zeta/x", new byte[1]);
        write("docs/alpha/y", new byte[1]);
    }

    @Test
    public void startShowsMainMenu() {
        assertEquals("Меню", FileManager.browser.title);
        assertEquals(Arrays.asList("Файл", "rms", "Выход"), lines());
        assertSame(FileManager.browser, MainCanvas.currentScreen);
    }

    @Test
    public void foldersListFoldersThenFilesSortedAndGoBack() throws Exception {
        FileManager.instance.startApp();
        // Key 1 picks Файл, whose only line is the root c/.
        keys('1');
        assertEquals("Выбрать", FileManager.browser.title);
        assertEquals(Arrays.asList("c/"), lines());
        keys('1');
        assertEquals("c/", FileManager.browser.title);
        assertEquals(Arrays.asList("В", "docs/"), lines());
        keys('2');
        assertEquals("c/docs/", FileManager.browser.title);
        // Folders come before files, each group sorted by name.
        assertEquals(Arrays.asList("В", "alpha/", "zeta/", "a.bin", "b.txt"), lines());
        keys('1');
        assertEquals("c/", FileManager.browser.title);
        assertEquals(Arrays.asList("В", "docs/"), lines());
        // BACK also goes up one level, from docs/ to c/.
        keys('2', BACK);
        assertEquals("c/", FileManager.browser.title);
        keys(BACK);
        assertEquals("Выбрать", FileManager.browser.title);
        keys(BACK);
        assertEquals("Меню", FileManager.browser.title);
    }
}
