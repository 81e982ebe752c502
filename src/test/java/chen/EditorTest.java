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

    private static int cursor(FileEditor editor) throws Exception {
        java.lang.reflect.Field f = FileEditor.class.getDeclaredField("cursorPos");
        f.setAccessible(true);
        return f.getInt(editor);
    }

    @Test
    public void typesHexDigitsWhereTheCursorMovesAndSaves() throws Exception {
        edit("move.txt", "abcdefghij");
        // # switches keys 1-6 from the letters a-f to digits; 0x7a is 'z'
        keys('#', '7', '#', '1');
        keys(DOWN, RIGHT, LEFT, '#', '2', '1', UP);
        keys('5', '8');
        keys(MENU, '9');
        assertEquals("zbXdefghi!", saved("move.txt"));
    }

    @Test
    public void endAndStartAndTypingPastTheEndAndClear() throws Exception {
        edit("end.txt", "abc");
        keys(MENU, '6', RIGHT, '#', '4', '1');
        keys(MENU, '7', RIGHT, RIGHT, CLEAR);
        keys(MENU, '9');
        assertEquals("bcA", saved("end.txt"));
    }

    @Test
    public void fireKeyWritesToTheNamePlusDb() throws Exception {
        edit("fire.txt", "abc");
        keys('#', '4', '1', FIRE);
        assertEquals("Abc", saved("fire.txt.db"));
        assertEquals("abc", saved("fire.txt"));
    }

    @Test
    public void characterModeOverwritesFromTheCursor() throws Exception {
        edit("chars.txt", "abcdef");
        keys(RIGHT, RIGHT, MENU, '5', '1');
        TextBox box = (TextBox) current();
        box.setString("XY");
        command("Ок");
        keys(MENU, '9');
        assertEquals("aXYdef", saved("chars.txt"));
    }

    @Test
    public void searchTextHexPatternAndNext() throws Exception {
        FileEditor editor = edit("find.txt", "xxABxxABxx");
        keys(MENU, '2', '#', '4', '2', '7', '8', FIRE);
        assertEquals(6, cursor(editor));
        keys(MENU, '3');
        assertEquals(14, cursor(editor));
        keys(MENU, '7', MENU, '1');
        ((TextBox) current()).setString("AB");
        command("Ок");
        assertEquals(4, cursor(editor));
        keys(MENU, '3');
        assertEquals(12, cursor(editor));
        keys(MENU, '3');
        assertEquals("Инфо: Не найдено", message());
        assertEquals(12, cursor(editor));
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
