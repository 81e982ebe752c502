/*
 * Reaches the converter through the file list menu and the calculator through a converter command,
 * then types through Phone.type, which fires the form's item listener so the other fields are
 * recomputed as on real typing. Results are read back from the form's text fields, and the
 * Установка commands switch degree mode or set the converter's bases.
 */
package chen;

import static chen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Расчёт in the file list menu: the number-base converter, and from it the calculator. */
public class CalcTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    private static void converter() throws Exception {
        open();
        keys(MENU, '7');
        assertEquals("Номер системы", current().getTitle());
    }

    private static void calculator() throws Exception {
        converter();
        command("Калькулятор");
        assertEquals("Расчёт", current().getTitle());
    }

    private static String calc(String formula) throws Exception {
        type(0, formula);
        return text(1);
    }

    @Test
    public void calculatorFollowsTheFormula() throws Exception {
        calculator();
        // 14 rather than 20 shows * binding tighter than +, and 5 rather than 7 shows minus
        // grouping from the left; results print as Java doubles.
        assertEquals("14.0", calc("2+3*4"));
        assertEquals("5.0", calc("8-2-1"));
        assertEquals("9.0", calc("(1+2)*3"));
        // A number right before a parenthesis multiplies it: 2(3) gives 6.
        assertEquals("6.0", calc("2(3)"));
        assertEquals("3.75", calc("1.5*2.5"));
        assertEquals("4.0", calc("sqrt(16)"));
        assertEquals("1.0", calc("cos(0)"));
        // An unclosed parenthesis gives the text error instead of a number.
        assertEquals("error", calc("(2"));
    }

    @Test
    public void degreesAfterSetupAndExitToFileList() throws Exception {
        calculator();
        // Before setup the argument is taken in radians, matching Math.sin.
        assertEquals(String.valueOf(Math.sin(90)), calc("sin(90)"));
        command("Установка");
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(0, true);
        command("Начало");
        assertEquals("1.0", calc("sin(90)"));
        command("Установка");
        command("Выход");
        assertSame(FileManager.listCanvas, current());
    }

    @Test
    public void converterFillsTheOtherFields() throws Exception {
        converter();
        // 255 in the decimal field fills binary and hex; 1A typed in the hex field fills the other
        // two back, 26 and 11010.
        type(0, "255");
        assertEquals("11111111", text(1));
        assertEquals("FF", text(2));
        type(2, "1A");
        assertEquals("26", text(0));
        assertEquals("11010", text(1));
    }

    @Test
    public void setupRebuildsFieldsInTheTypedBases() throws Exception {
        converter();
        command("Установка");
        // Bases 8, 3 and 36 replace the three fields, and Повышение adds a fourth, given base 16.
        type(0, "8");
        type(1, "3");
        type(2, "36");
        command("Повышение");
        type(3, "16");
        command("Начать преобр.");
        assertEquals("Номер системы", current().getTitle());
        assertEquals(4, ((Form) current()).size());
        // 35 in base 16 is 53, which is 65 in base 8, 1222 in base 3 (27+18+6+2) and 1H in base 36
        // (36+17).
        type(3, "35");
        assertEquals("65", text(0));
        assertEquals("1222", text(1));
        assertEquals("1H", text(2));
        command("Калькулятор");
        assertEquals("Расчёт", current().getTitle());
    }

    @Test
    public void setupRefusesEmptyOrOutOfRangeBase() throws Exception {
        converter();
        command("Установка");
        type(0, "10");
        type(1, "37");
        command("Начать преобр.");
        assertEquals("Ошибка: Должно быть больше 1 меньше, чем \n37\n", message());
        keys(FIRE);
        type(1, "2");
        // The same message comes back with 2 in field 1, field 2 never having been typed in this
        // test.
        command("Начать преобр.");
        assertEquals("Ошибка: Должно быть больше 1 меньше, чем \n37\n", message());
        keys(FIRE);
        // After the error the setup form stays current, and its Выход leads back to the file list.
        assertEquals("Установка", current().getTitle());
        command("Выход");
        assertSame(FileManager.listCanvas, current());
        assertSame(FileManager.browser, MainCanvas.currentScreen);
    }
}
