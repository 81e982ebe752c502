/*
 * Converts one number among several bases at once: a setup form collects up to ten bases in input
 * fields, and a second form shows one result field per base. Editing any result field makes
 * itemStateChanged parse that field in its own base and rewrite every other field through
 * toBaseString. The arrays bases and resultFields run in parallel and are rebuilt together when
 * the convert command accepts new bases, while baseCount counts the input fields on the setup
 * form. The constructor starts with bases 10, 2 and 16 and shows the result form at once.
 */
package chen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
* @destruct: Выполняет преобразование между системами счисления
**/
public final class BaseConverter 
implements CommandListener, ItemStateListener
{
/**
 * окно с полями чисел (numberForm)
 * предыдущий экран (previous)
 * основания систем счисления (bases)
 * поля чисел, по одному на каждое основание (resultFields)
 * количество оснований (baseCount)
 * поля ввода оснований в окне установки (inputFields)
 * буквенные цифры A-Z для оснований больше 10 (digits)
 * буфер для сборки строки
**/
    private char[] digits;
    private int[] bases;
    Form numberForm;
    private Form setupForm;
    private Command 
    exitCommand = new Command("Выход", Command.EXIT, 1),
    setupCommand = new Command("Установка", Command.BACK, 1),
    convertCommand = new Command("Начать преобр.", Command.OK, 1),
    raiseCommand = new Command("Повышение", Command.OK, 1),
    calcCommand = new Command("Калькулятор", Command.BACK, 1);
    private TextField[] resultFields;
    private TextField[] inputFields;
    private int baseCount;
    private Displayable previous;
    private byte[] buffer = new byte[256];

/**
* @args: Экран, на который возвращает команда «Калькулятор»
* @destruct: Создаёт окно интерфейса
**/
    public BaseConverter(Displayable previous) {
        this.previous = previous;
        
        // Letters for digit values 10 to 35, so digits[0] is 'A' for ten and digits[25] is 'Z' for
        // thirty-five; this is why bases stop at 36.
        digits = new char[26];
        for (int i = 0; i < 26; i++)
            digits[i] = (char)(i + 'A');
        
final int maxInputFieldCount = 10;
        inputFields = new TextField[maxInputFieldCount];
        // All ten input fields exist from the start, but only the first baseCount are on the setup
        // form; the raise command appends the next one.
        for (int i = 0; i < inputFields.length; i++)
            inputFields[i] = new TextField("Hex:", null, 10, TextField.NUMERIC);
        
        setupForm = new Form("Установка");
        numberForm = new Form("Номер системы");
        
final int defaultBaseCount = 3;
        bases = new int[defaultBaseCount];
        bases[0] = 10;
        bases[1] = 2;
        bases[2] = 16;
        
        resultFields = new TextField[defaultBaseCount];
        
        setupForm.addCommand(exitCommand);
        setupForm.addCommand(convertCommand);
        setupForm.addCommand(raiseCommand);
        
        for (int i = 0; i < defaultBaseCount; i++)
            setupForm.append(inputFields[i]);
        
        // Must equal the number of input fields appended above, because the raise command uses it
        // as the index of the next field to append.
        baseCount = defaultBaseCount;
        
        setupForm.setCommandListener(this);
        
        /* Показать интерфейс в зависимости от количества полей */
        buildResults();
    }
    
/**
* @destruct: Создаёт поля чисел для текущих оснований и показывает окно
**/
    private void buildResults() {
        for (int i = 0; i < resultFields.length; i++) {
            // The label puts the base in front of the fixed text, e.g. '16Hex:'. Bases up to 10
            // need only digits, so their fields take numeric input; base 11 and up need letters
            // and accept any text.
            resultFields[i] = new TextField(bases[i] + "Hex:",
            null, 80, bases[i] < 11 ? TextField.NUMERIC : TextField.ANY);
            numberForm.append(resultFields[i]);
        }
        
        numberForm.setItemStateListener(this);
        numberForm.addCommand(setupCommand);
        numberForm.addCommand(calcCommand);
        numberForm.setCommandListener(this);
        
        FileManager.display.setCurrent(numberForm);
    }
    
    public final void commandAction(Command command, Displayable d) {
        if (command == exitCommand) {
            FileManager.display.setCurrent(FileManager.listCanvas);
        } else if (command == convertCommand) {
            numberForm.deleteAll();
            
            // Each input field is read as a decimal number. An empty field gives 0 and an
            // unparsable one leaves the fresh array entry at 0, so both fail the range check and
            // stop with a message.
            bases = new int[baseCount];
            for (int i = 0; i < baseCount; i++) {
                try {
                    bases[i] = (int)parseField(inputFields[i], 10);
                } catch (Exception e) {
                    ;
                }
                
                if (bases[i] < 2 || bases[i] > 36) {
                    FileManager.alerts.showMessage("Ошибка",
                    "Должно быть больше 1 меньше, чем \n37\n");
                    return;
                }
            }
            
            // A new array sized to baseCount keeps resultFields the same length as bases, which
            // buildResults relies on when it indexes both.
            resultFields = new TextField[baseCount];
            buildResults();
            
            FileManager.display.setCurrent(numberForm);
        } else if (command == setupCommand) {
            FileManager.display.setCurrent(setupForm);
        } else if (command == raiseCommand) {
            // Stops at ten bases, the number of input fields built in the constructor.
            if (baseCount < inputFields.length) {
                setupForm.append(inputFields[baseCount]);
                baseCount++;
            }
        } else if (command == calcCommand) {
            FileManager.display.setCurrent(previous);
        }
    }
    
/**
* @args: Поле ввода и основание системы счисления
* @destruct: Читает из поля число в системе base; пустое поле даёт 0
**/
    private static long parseField(TextField tf, int base) {
        // Long.parseLong throws NumberFormatException for digits outside the base or values beyond
        // the long range; callers catch it and keep 0.
        if (tf.getString().length() > 0)
            return Long.parseLong(tf.getString(), base);
        return 0;
    }
    
/**
* @args: Значение и основание системы счисления
* @destruct: Записывает модуль значения num строкой в системе base
**/
    private String toBaseString(long num, int base) {
        IntStack digitStack = new IntStack();

        // Only the magnitude is written; no minus sign is produced.
        if (num < 0) {
            num = -num;
        }
        // The do-while makes zero still yield one digit, '0'. Digits come out least significant
        // first, so they are stacked and popped in reverse. Example: 255 in base 16 gives 15
        // twice, each mapped to digits[5] = 'F', giving FF; values below ten become codes 48 to
        // 57, '0' to '9'.
        do {
            int mod = (int)(num % base);
            digitStack.push(mod < 10 ? mod + 48 : digits[mod - 10]);
            num /= base;
        } while (num > 0);
        
        // The buffer is reused between calls; its 256 bytes hold the 64 digits of the longest
        // base-2 value.
        int i = 0;
        while (digitStack.hasItems())
            buffer[i++] = (byte)digitStack.pop();
        return new String(buffer, 0, i);
    }
    
/**
 * Пересчитывает все остальные поля по значению изменённого поля.
**/
    public final void itemStateChanged(Item item) {
        // Finds the index of the edited field by a linear scan; starting at -1 lets the do-while
        // test index 0 first.
        int changedIndex = -1;
        do
            changedIndex++;
        while (changedIndex < resultFields.length && 
        resultFields[changedIndex] != item);
        
        long value = 0;
        // A field that cannot be parsed in its base leaves value at 0, so the other fields then
        // show 0.
        try {
            value = parseField(resultFields[changedIndex], bases[changedIndex]);
        } catch (Exception e) {
            ;
        }
        
        // The two loops skip changedIndex, so the field being edited is not rewritten under the
        // user. Example: typing 255 in the base-10 field sets the base-2 field to 11111111 and the
        // base-16 field to FF.
        for (int i = resultFields.length - 1; i > changedIndex; i--) {
            resultFields[i].setString(toBaseString(value, bases[i]));
        }
        
        for (int i = 0; i < changedIndex; i++) {
            resultFields[i].setString(toBaseString(value, bases[i]));
        }
    }
}
