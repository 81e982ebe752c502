/*
 * Evaluates an arithmetic formula typed into a form and shows the result live, with a second form
 * to choose degree or radian mode for trigonometric functions. Each edit of the formula field
 * triggers itemStateChanged, which runs evaluate. evaluate is an operator-precedence parser over
 * the formula's bytes that uses a value stack and an operator stack. comparePrecedence decides
 * whether to push an operator, reduce the stack, or close a matched pair. Closing a pair goes
 * through applyFunction or applyDegreesFunction depending on useRadians, which changes only when
 * the setup form's start command is pressed.
 */
package chen;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class CalcScreen implements CommandListener, ItemStateListener
{

    //==========================================================================
    Form calcForm;
    //==========================================================================
    // Команды
    private Command exitCommand        = new Command("Выход",       Command.EXIT,   1);
    private Command setupCommand       = new Command("Установка",   Command.BACK,   1);
    private Command startCommand       = new Command("Начало",      Command.OK,     1);
    private Command systemNumberCommand = new Command("Номер системы", Command.BACK, 1);

    // Формы
    private Form setupForm;

    // Выбор режима
    private ChoiceGroup modeGroup;

    // Поля
    private TextField   formulaField;
    private TextField   resultField;

    // Хранилища
    private NumberStack valueStack;
    /**
     * Holds operators as character codes ('#' as bottom marker, '(' and the four arithmetic signs)
     * plus codes 1 to 4 for sin, cos, tan and sqrt. evaluate replaces both stacks on every run,
     * and both must end empty for the result to count.
     */
    private NumberStack operatorStack;

    // Состояние
    private boolean useRadians = true;

    //==========================================================================
    public CalcScreen()
    {

        //==========================================================================
        // Формы
        calcForm  = new Form("Расчёт");
        setupForm = new Form("Установка");

        // Поля
        formulaField = new TextField("Формула:",    null, 256, TextField.ANY);
        resultField  = new TextField("Результат:",  null, 256, TextField.ANY);
        calcForm.append(formulaField);
        calcForm.append(resultField);

        // Команды
        calcForm.addCommand(setupCommand);
        calcForm.addCommand(systemNumberCommand);
        calcForm.setCommandListener(this);
        calcForm.setItemStateListener(this);

        // Установка
        modeGroup = new ChoiceGroup("Режим", ChoiceGroup.EXCLUSIVE);
        modeGroup.append("Угол", null);
        modeGroup.append("Радиан", null);
        // Index 1 is the radian entry, so the initial selection matches useRadians starting as
        // true; index 0 selects degrees.
        modeGroup.setSelectedIndex(1, useRadians);

        // Установка
        setupForm.append(modeGroup);
        setupForm.addCommand(startCommand);
        setupForm.addCommand(exitCommand);
        setupForm.setCommandListener(this);

        //==========================================================================
    }

    //==========================================================================
    public final void commandAction(Command c, Displayable s)
    {
        if (c == exitCommand)
        {
            // Exit is attached only to setupForm and returns to FileManager.listCanvas.
            FileManager.display.setCurrent(FileManager.listCanvas);
        }
        else if (c == setupCommand)
        {
            FileManager.display.setCurrent(setupForm);
        }
        else if (c == startCommand)
        {
            // The mode is read from the choice group only here, so changing the selection without
            // pressing start keeps the previous mode.
            useRadians = (modeGroup.getSelectedIndex() == 1) ? true : false;
            FileManager.display.setCurrent(calcForm);
        }
        else if (c == systemNumberCommand)
        {
            FileManager.display.setCurrent(new BaseConverter(this.calcForm).numberForm);
        }
    }

    //==========================================================================
    /* Возвращает приоритет операции:
     *   -1=LL  0=EQ  1=RR
     *   # ( ) * / + - sin cos tan sqrt
     */
    private static int comparePrecedence(double t_data, int tt_data)
{
    // t_data is the operator on top of the stack and tt_data the incoming token: -1 reduces the
    // top first, 0 closes the top against the token, 1 pushes the token. The tt_data >= 5 checks
    // separate real characters, whose codes are all above 5, from function codes 1 to 4, so an
    // incoming function is pushed rather than forcing a reduction.
    switch ((int)t_data)
    {
    case '#':
    if (tt_data == '#') return 0;
    else                   return 1;
    case ')':
    return -1;
    case '*':
    case '/':
    if  ((tt_data      != '(') && (tt_data     >= 5)) return -1;
    else                                              return 1;

    case '+':
    case '-':
    // A top '+' or '-' is reduced before any token except '*', '/', '(' and function codes, so in
    // 2+3*4 the '*' is pushed above '+', while a top '*' is reduced before another '+' or '*'.
    if  ((tt_data      != '*') && (tt_data  != '/') &&
         (tt_data      != '(') && (tt_data  >= 5))   return -1;
    else                                              return 1;

    // A top '(' or function code is closed only by ')'; the 0 result lets the caller pop it and,
    // for a function, apply it to the value inside.
    default:// ( sin cos tan sqrt
    if (tt_data    == ')')    return 0;
    else                   return 1;
    }
}

    //==========================================================================
    private double evaluate()
    {
        valueStack      = new NumberStack();
        operatorStack        = new NumberStack();

        int    ins_len;
        String ins_str;

        ins_str = formulaField.getString();
        byte[] ins_arr = ins_str.getBytes();
        // One extra slot holds the '#' end marker appended below; it meets the '#' pushed at the
        // start and forces every pending operator to be reduced.
        ins_len = ins_arr.length + 1;

        // An empty formula returns 0 with both stacks empty, so the screen shows 0.0 rather than
        // error.
        if (ins_len <= 1)  return 0;  // Если пустое выражение

        int    data_len;         // Длина обрабатываемого символа

        byte[] in    = new byte[ins_len];

        for (int i = 0; i < ins_len - 1; i++)
        {
            in[i] = ins_arr[i];
        }
        in  [ins_len - 1] = '#';

        operatorStack.push('#');

        int i = 0;
        int j;
        int bu;
        byte t_data;        // Обрабатываемое число или операция
        double one;           // Обрабатываемое число
        double before;        // в десятичной дроби

        //----------------------------------------------------------------------
        while (i < ins_len)
        {
            //------------------------------------------------------------------
            data_len = 0;
            // Counts the run of digits and '.' starting at i; zero means the token is an operator,
            // parenthesis or function name.
            for (j = i; (j < ins_len) && (((in[j] > 47) && (in[j] < 58)) || (in[j] == 46)); j++) // 0 to 9
            {
                data_len++;
            }
            // Если символ не цифра
            if (data_len == 0)
            {
                //--------------------------------------------------------------
                // Неявное умножение перед открывающей скобкой
                if ((i > 0) && (in[i] == '('))
                {
                    // A '(' right after a digit (or any byte from 48 to 89) or after ')' gets an
                    // implied '*' unless it opens an empty pair; e.g. 2(3) evaluates as 2*3.
                    if ((((in[i - 1] < 90) && (in[i - 1] > 47)) || (in[i - 1] == ')')) && (in[i + 1] != ')'))
                    {
                        operatorStack.push('*');
                    }
                }

                //--------------------------------------------------------------
                data_len = 0;
                // Counts bytes above 96, mainly lowercase letters. Afterwards i moves by this
                // count plus one, so the byte right after a function name, normally its '(', is
                // consumed with the name. The function code then stays on the stack until the
                // matching ')'.
                for (j = i; (j < ins_len) && (in[j] > 96); j++)
                {
                    data_len++;
                }	         // a to z
                //--------------------------------------------------------------
                t_data = 0;
                if (data_len == 0)    t_data = in[i];
                else
                {
                    //----------------------------------------------------------
                    if ((in[i] == 's') && (in[i + 1] == 'i') &&
                        (in[i + 2] == 'n'))
                    {
                        t_data = 1;
                    }

                    //----------------------------------------------------------
                    if ((in[i] == 'c') && (in[i + 1] == 'o') &&
                        (in[i + 2] == 's'))
                    {
                        t_data = 2;
                    }

                    //----------------------------------------------------------
                    if ((in[i] == 't') && (in[i + 1] == 'a') &&
                        (in[i + 2] == 'n'))
                    {
                        t_data = 3;
                    }

                    //----------------------------------------------------------
                    if ((in[i] == 's') && (in[i + 1] == 'q') &&
                        (in[i + 2] == 'r') && (in[i + 3] == 't'))
                    {
                        t_data = 4;
                    }
                }

                //--------------------------------------------------------------
                switch (comparePrecedence(operatorStack.peek(), t_data))
                {
                // The incoming ')' or '#' closes the top entry, so a matching '(' or '#' is
                // dropped or the pending function is applied.
                case 0:
                    if(useRadians == false)  applyDegreesFunction();
                    else                        applyFunction();
                    break;
                case -1:
                    //----------------------------------------------------------
                    while(comparePrecedence(operatorStack.peek(), t_data) == -1)
                    {
                        // The right operand is popped first; e.g. for 8-3 two is 3 and one is 8,
                        // giving 5.
                        double two = valueStack.pop();
                        one = valueStack.pop();
                        switch ((int)operatorStack.pop())
                        {
                        case '+':
                            one += two;
                            break;
                        case '-':
                            one -= two;
                            break;
                        case '*':
                            one *= two;
                            break;
                        case '/':
                            one /= two;
                            break;
                        default:
                            one = 0;
                        }
                        valueStack.push(one);
                    }
                    //----------------------------------------------------------
                    if(comparePrecedence(operatorStack.peek(), t_data) == 0)
                    {
                        if(useRadians == false)  applyDegreesFunction();
                        else                        applyFunction();
                        break;
                    }
                    // иначе операция кладётся в стек
                case 1:
                    operatorStack.push(t_data);
                    break;
                }	     // switch

                //--------------------------------------------------------------
                i += 1 + data_len;
            }
            else
            {
                //--------------------------------------------------------------
                one        = 0;
                before     = 1;
                // Sets before to 10 raised to the number of integer digits minus one; for 12.5 the
                // loop stops on seeing the '.' after '2', leaving 10.
                for (int k = i; (in[k + 1] !=  '.') && (k < i + data_len - 1); k++)
                {
                    before *= 10;    // подсчёт степени
                }       // 0 to 9

                // Each digit adds digit times before, then before drops tenfold; for 12.5 that
                // gives 1*10 + 2*1 + 5*0.1, with the '.' skipped.
                for (bu = i; ((bu < i + data_len) && (data_len > 0)); bu++)   // Подсчёт числа после .
                {
                    if(in[bu] != '.')
                    {
                        one += (before * ((double)in[bu] - 48));
                        before /= 10;
                    }
                }
                //--------------------------------------------------------------
                i += data_len;

                valueStack.push(one);        // символы в числа
            }
        }     // while

        // For 2+3*4 the arriving '#' reduces 3*4 and then 2+12, so 14 is popped here.
        return valueStack.pop();
        
    }
    //==========================================================================
    // Функция для радиан
    private void applyFunction()
    {
        // Pops the closing entry: '#' or '(' is just dropped, while codes 1 to 4 replace the top
        // value with its sine, cosine, tangent or square root, taking trig arguments in radians.
        switch((int)operatorStack.pop())
        {
        case '#':
        case '(':
        return;
        case 1:             // sin
        valueStack.push(Math.sin(valueStack.pop()));
        break;
        case 2:             // cos
        valueStack.push(Math.cos(valueStack.pop()));
        break;

        case 3:             // tan
        valueStack.push(Math.tan(valueStack.pop()));
        break;
        case 4:             // sqrt
        valueStack.push(Math.sqrt(valueStack.pop()));
        }       // switch
    }

    //==========================================================================
    // Функция для углов
    private void applyDegreesFunction()
    {
        // Converts the argument from degrees for sin, cos and tan only, so sin(90) gives 1 here;
        // sqrt behaves as in applyFunction.
        switch((int)operatorStack.pop())
        {
        case '#':
        case '(':
        break;
        case 1:             // sin
        valueStack.push(Math.sin(Math.toRadians(valueStack.pop())));
        break;
        case 2:             // cos
        valueStack.push(Math.cos(Math.toRadians(valueStack.pop())));
        break;
        case 3:             // tan
        valueStack.push(Math.tan(Math.toRadians(valueStack.pop())));
        break;
        case 4:             // sqrt
        valueStack.push(Math.sqrt(valueStack.pop()));
        }       // switch
    }





    //==========================================================================
    public final void itemStateChanged(Item item)
    {
        // Runs only for edits of the formula field, so the result follows every keystroke.
        if(item == formulaField)
        {
            resultField.setString("" + evaluate());
            // Anything left on either stack means an incomplete or unbalanced formula, so the
            // number just shown is replaced; e.g. (2 leaves '#', '(' and '#' on the operator
            // stack.
            if (!valueStack.isEmpty() || !operatorStack.isEmpty())    resultField.setString("error");
        }
    }
}
