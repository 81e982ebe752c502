/*
 * Opens a file in the hex editor from the file list, presses keys and menu items, and reads the
 * result from disk or from the editor's private fields by reflection. Positions are counted in hex
 * digits, two per byte and 16 per row, which is how highlighted turns row and nibble into a value
 * comparable with cursorPos. Each test writes its own file under ed/, so no test depends on
 * another's content.
 */
package chen;

import static chen.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hex editor, opened by choosing a file in the file list. */
public class EditorTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    /** Writes the file and opens it from the file list. */
    private static FileEditor edit(String name, String content) throws Exception {
        write("ed/" + name, content.getBytes("UTF-8"));
        open("ed/");
        keys('1' + lines().indexOf(name));
        return (FileEditor) MainCanvas.currentScreen;
    }

    private static String saved(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, "ed/" + name).toPath()), "UTF-8");
    }

    private static int field(FileEditor editor, String name) throws Exception {
        java.lang.reflect.Field f = FileEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(editor);
    }

    private static int cursor(FileEditor editor) throws Exception {
        return field(editor, "cursorPos");
    }

    /** The digit under the highlight: row topLine + cursorRow, column nibble. */
    private static int highlighted(FileEditor editor) throws Exception {
        return (field(editor, "topLine") + field(editor, "cursorRow")) * 16 + field(editor, "nibble") - 1;
    }

    @Test
    public void typesHexDigitsWhereTheCursorMovesAndSaves() throws Exception {
        edit("move.txt", "abcdefghij");
        // # switches keys 1-6 from the letters a-f to digits; 0x7a is 'z'
        keys('#', '7', '#', '1');
        // DOWN moves 16 digits on, to byte 9, where 21 writes '!'; UP then goes back 16 digits,
        // from digit 20 to byte 2.
        keys(DOWN, RIGHT, LEFT, '#', '2', '1', UP);
        // in letter mode 0 stays a digit
        keys('5', '8', '#', '7', '0');
        // Menu item 9 writes the changed bytes back to the file.
        keys(MENU, '9');
        assertEquals("zbXpefghi!", saved("move.txt"));
    }

    @Test
    public void endAndStartAndTypingPastTheEndAndClear() throws Exception {
        edit("end.txt", "abc");
        // Item 6 goes to the end and RIGHT steps past the last byte, so 41 appends A; item 7 goes
        // to the start, and after two RIGHT presses CLEAR removes a, the byte before the cursor.
        keys(MENU, '6', RIGHT, '#', '4', '1');
        keys(MENU, '7', RIGHT, RIGHT, CLEAR);
        keys(MENU, '9');
        assertEquals("bcA", saved("end.txt"));
    }

    @Test
    public void fireKeyWritesToTheNamePlusDb() throws Exception {
        edit("fire.txt", "abc");
        // FIRE writes to a copy with .db added and leaves the file itself unchanged.
        keys('#', '4', '1', FIRE);
        assertEquals("Abc", saved("fire.txt.db"));
        assertEquals("abc", saved("fire.txt"));
    }

    @Test
    public void characterModeOverwritesFromTheCursor() throws Exception {
        edit("chars.txt", "abcdef");
        // Two RIGHT presses reach byte 1; item 5 then 1 opens the text box whose characters
        // replace bytes from there.
        keys(RIGHT, RIGHT, MENU, '5', '1');
        TextBox box = (TextBox) current();
        box.setString("XY");
        command("Ок");
        keys(MENU, '9');
        assertEquals("aXYdef", saved("chars.txt"));
        // overwriting the last byte adds none
        keys(RIGHT, RIGHT, RIGHT, '1');
        box.setString("EF");
        command("Ок");
        keys(MENU, '9');
        assertEquals("aXYdEF", saved("chars.txt"));
    }

    @Test
    public void rightWrapsIntoNewRowsScrollsAndStopsPastTheEnd() throws Exception {
        FileEditor editor = edit("row.txt", "abcdefgh");
        // From the end, nine typed bytes, 41 to 49, grow the file to 17 bytes, which takes three
        // rows of eight.
        keys(MENU, '6', RIGHT, '#');
        for (char c : "414243444546474849".toCharArray())
            keys(c);
        assertEquals(3, field(editor, "drawRows"));
        for (int i = 0; i < 32; i++)
            keys(RIGHT);
        // 32 more RIGHT presses would reach digit 66, but the cursor stops at 63, the last digit
        // of a fourth row.
        assertEquals(63, cursor(editor));
        assertEquals(63, highlighted(editor));
        keys(MENU, '9');
        assertEquals("abcdefghABCDEFGHI", saved("row.txt"));
        int rows = field(editor, "visibleLines");
        // The file is rows+1 full rows; DOWN to the last visible row and 16 RIGHT presses across
        // it scroll by one row.
        editor = edit("long.txt", new String(new char[8 * rows + 8]).replace('\0', 'a'));
        for (int i = 1; i < rows + 16; i++)
            keys(i < rows ? DOWN : RIGHT);
        assertEquals(1, field(editor, "topLine"));
        assertEquals(rows * 16, highlighted(editor));
        assertEquals(rows * 16, cursor(editor));
    }

    @Test
    public void searchTextHexPatternAndNext() throws Exception {
        FileEditor editor = edit("find.txt", "xxABxxABxx");
        // The hex pattern 42 78 is Bx, found at byte 3, digit 6; item 3 finds the next one at byte
        // 7, digit 14.
        keys(MENU, '2', '#', '4', '2', '7', '8', FIRE);
        assertEquals(6, cursor(editor));
        keys(MENU, '3');
        assertEquals(14, cursor(editor));
        // Item 7 returns to the start before the text search for AB, found at bytes 2 and 6; a
        // third search reports not found and keeps the cursor.
        keys(MENU, '7', MENU, '1');
        ((TextBox) current()).setString("AB");
        command("Ок");
        assertEquals(4, cursor(editor));
        keys(MENU, '3');
        assertEquals(12, cursor(editor));
        keys(MENU, '3');
        assertEquals("Инфо: Не найдено", message());
        assertEquals(12, cursor(editor));
        // A missing pattern shows a message, and once FIRE closes it the editor is current again.
        keys(FIRE, BACK, MENU, '1');
        ((TextBox) current()).setString("zz");
        command("Ок");
        assertEquals("Инфо: Не найдено", message());
        keys(FIRE);
        assertSame(editor, MainCanvas.currentScreen);
    }

    @Test
    public void calkulasiOpensConverterThenCalculator() throws Exception {
        edit("calc.txt", "a");
        keys(MENU, '8');
        assertEquals("Номер системы", current().getTitle());
        command("Калькулятор");
        assertEquals("Расчёт", current().getTitle());
    }
}
