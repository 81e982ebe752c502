/*
 * Exits once by item 9 of the file list menu and once by key 3 of the main menu, each time
 * checking that the browser is cleared; the saved display is set back before the second start.
 */
package chen;

import static chen.Phone.*;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitInFileListMenuAndMainMenuDestroysTheMidlet() throws Exception {
        start();
        Display display = FileManager.display;
        open();
        keys(MENU, '9');
        assertNull(FileManager.browser);
        FileManager.display = display;
        FileManager.instance.startApp();
        keys('3');
        assertNull(FileManager.browser);
    }
}
