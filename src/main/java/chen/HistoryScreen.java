/*
 * Draws a scrollable, numbered list of text lines, each with an optional icon, under a header with
 * the title, the last key code and the clock, and an optional ItemList menu drawn on top.
 * Selection is kept as two 1-based values, selectedLine in the list and cursorRow on the screen,
 * so the first visible entry is lines[selectedLine - cursorRow]; keyPressed moves both and paint
 * reads them. Selecting, deleting, going back and refreshing are handed to FileManager.instance.
 * The constructor installs the object as MainCanvas.currentScreen, and every key press ends with a
 * repaint of FileManager.listCanvas.
 */
package chen;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HistoryScreen implements Painter {
    /**
     * Shared by all instances and must hold at least six images before construction, since the row
     * height is taken from icons[5].
     */
    static Image[] icons;
    boolean menuOpen;
    int textX;

    ItemList menu;

    /**
     * lines and lineIcons are parallel; lineIcons stores the icon number plus one, so 0 means no
     * icon. lineCapacity stays one less than the array length, keeping the last slot free for
     * sortLines to use as scratch.
     */
    String[] lines = new String[100];
	int[] lineIcons = new int[100];
	int lineCapacity;
    
	/**
	 * 1-based screen row of the selection, from 1 to visibleRows; it pairs with selectedLine, the
	 * 1-based position in the whole list.
	 */
	int cursorRow;

	private int lineHeight;

	private int fontHeight;
    private int visibleRows;
    int selectedLine;
    int lineTotal;
    
    String title;

    /**
     * Colors shared with ItemList, which paints its highlight and text with colorHighlight and
     * colorText.
     */
    static int colorNormal,
			   colorText, colorHighlight, colorHeader;

/**
* Код последней нажатой клавиши
**/
	private int lastKey;
	private int screenWidth;
	private int screenHeight;

/**
* Создаёт пустой список с заголовком title и делает его текущим экраном.
**/
    HistoryScreen(String title) {
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;

        cursorRow = 1;
        selectedLine = 1;
		lineTotal = 0;

		// A row must fit both a text line and an icon. visibleRows keeps two row heights for the
		// header and the bottom labels: a 320-pixel screen with 20-pixel rows gives 16 - 2 = 14
		// rows.
		lineHeight = Math.max(MainCanvas.font.getHeight(), icons[5].getHeight());
        visibleRows = screenHeight / lineHeight - 2;
		menuOpen = false;

		this.title = title;

        lineCapacity = 99;

        FileManager.listCanvas.repaint();

        MainCanvas.currentScreen = this;
    }

	/**
	 * right is exclusive, so sortLines(0, lineTotal) sorts the whole list, and fewer than two
	 * lines return at once. Icons move with their lines, and the scratch slot is the last array
	 * index, which addLine keeps free.
	 */
	final void sortLines(int left, int right) {
		if (right - left < 2)
			return;

		sortLines(left, right - 1, lines.length - 1);
	}

	/**
	 * Quicksort on the inclusive range left..right with lines[left] as pivot. The pivot pair is
	 * saved in slot temp, leaving a hole that the inner loops fill alternately from the right with
	 * entries below the pivot and from the left with entries above it until the pointers meet; the
	 * pivot then fills the hole and each side is sorted recursively. compareTo is called on every
	 * line in range, so none may be null.
	 */
	private void sortLines(int left, int right, int temp) {
		if (right - left < 1)
			return;

        int 
            point = left,
            pivRight = right;

		lines[temp] = lines[left];
		lineIcons[temp] = lineIcons[left];

		String piv = lines[left];

        while (left < right) {
            while (left < right && lines[right].compareTo(piv) >= 0)
                right--;
            lines[left] = lines[right];
            lineIcons[left] = lineIcons[right];

            while (left < right && lines[left].compareTo(piv) <= 0)
                left++;
            lines[right] = lines[left];
            lineIcons[right] = lineIcons[left];
        }

        lines[left] = lines[temp];
        lineIcons[left] = lineIcons[temp];

        sortLines(point, left, temp);
        sortLines(left + 1, pivRight, temp);
    }

/**
* @args: Новый заголовок; null оставляет прежний
* @destruct: Изменение заголовок страницы.
**/
    public final void setTitle(String newTitle) {
        if (newTitle != null)
            title = newTitle;
    }

/**
* @args: Строка текста и номер иконки (-1 - без иконки).
* @destruct: Добавляет строку в конец списка.
**/
    final void addLine(String text, int img) {
        // Add first, then grow: after the 100th line lineTotal is 100, above capacity 99, so both
        // arrays become 200 long and capacity 199. This keeps lineTotal at most length - 1, so the
        // last slot stays free.
        lines[lineTotal] = text;
		lineIcons[lineTotal] = img + 1;
        lineTotal++;
        
        if (lineTotal > lineCapacity) { /* <= Расширить массивы ещё на 100 строк */
            String[] newLines = new String[lineCapacity + 101];
            int[] newIcons = new int[lineCapacity + 101];
            lineCapacity += 100;
            for (int i = 0; i < lineTotal; i++) {
                newLines[i] = lines[i];
				newIcons[i] = lineIcons[i];
            }
            lines = newLines;
            lineIcons = newIcons;
        }
    }

/**
* @args: Индекс удаляемой строки.
* @destruct: Удаляет строку из списка и сдвигает выделение вверх.
**/
    final void removeLine(int line) {
        // Later entries move down one place to close the gap, then the selection steps up,
        // wrapping to the end if the first line was removed.
        lineTotal--;
        for (int i = line; i < lineTotal; i++) {
            lines[i] = lines[i + 1];
            lineIcons[i] = lineIcons[i + 1];
        }

        selectPrevious();
    }

/**
* @args: Графический контекст для текущего окна
* @destruct: Рисует текущую "страницу" на графическом контексте
**/
    public final void paint(Graphics g) {
        g.setFont(MainCanvas.font);
        fontHeight = MainCanvas.font.getHeight();
		int w;

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth + 240, screenHeight + 320);
        
		// The highlight width matches the numbered label drawn for the cursor row; selectedLine is
		// 1-based, hence the - 1. Its top works out to fontHeight + (cursorRow - 1) * lineHeight +
		// 2, the cursor row just under the header.
		if (lines[selectedLine - 1] == null)
			w = 0;
		else
			w = MainCanvas.font.stringWidth((cursorRow) + ". " + lines[selectedLine - 1]);
        g.setColor((colorHighlight));
        g.fillRoundRect(textX, 2 + (((cursorRow) * lineHeight))
			-lineHeight + fontHeight,
			w, fontHeight, 7, fontHeight);

        g.setColor(colorHeader);
        g.fillRect(0, 0, screenWidth, fontHeight);
        
        g.setColor((colorText));
        w = MainCanvas.font.stringWidth(title);
        
        Calendar c = Calendar.getInstance();
        // The header text starts with the last key code, then the time with minutes and seconds
        // padded to two digits, e.g. 9:05:07.
        String time = lastKey + " " + c.get(Calendar.HOUR_OF_DAY) % 25 + ":" 
            + ((c.get(Calendar.MINUTE)) >= 10 ? c.get(Calendar.MINUTE) + "" : "0" + c.get(Calendar.MINUTE)) + ":"
            + ((c.get(Calendar.SECOND)) >= 10 ? c.get(Calendar.SECOND) + "" : "0" + c.get(Calendar.SECOND));

        // The time goes to the right edge when it fits beside the title, otherwise right after the
        // title.
        if (w + 2 + MainCanvas.font.stringWidth(time) < screenWidth)
        	g.drawString(time, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
        else
			g.drawString(time, w + 3, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);

        // Row i shows lines[selectedLine - cursorRow + i], stopping at the page size or the end of
        // the list. Row labels run from 1 to visibleRows, matching the digit keys handled in
        // keyPressed.
        for (int i = 0; i < visibleRows && 
			(selectedLine - cursorRow + i) < lineTotal; i++) {
			if (lineIcons[(selectedLine - cursorRow) + i] > 0)
				g.drawImage(icons[lineIcons[(selectedLine - cursorRow) + i] - 1], 
				1, fontHeight + (lineHeight * i), 
						Graphics.LEFT | Graphics.TOP);

			String number = (i + 1) + ". ";
			g.drawString(number, textX, fontHeight + (lineHeight * i), Graphics.LEFT | Graphics.TOP);
            g.drawString(lines[(selectedLine - cursorRow) + i],
                    textX + MainCanvas.font.stringWidth(number), fontHeight +
						(i * lineHeight),
                    Graphics.LEFT | Graphics.TOP);
        }
            // Bottom right shows the line count, the selected line and the 'Назад' label; the menu
            // label appears only when a menu is attached, and an open menu is painted last so it
            // covers the list.
            g.drawString(lineTotal + " " + selectedLine + " Назад", 
			screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        if (menu != null)
            g.drawString("Меню ", 0, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
        if (menuOpen && menu != null) {
            menu.paint(g);
        }
    }

/**
* @destruct: Сдвигает выделение на строку вверх, с первой строки - в конец списка
**/
    private void selectPrevious() {
        selectedLine--;
        cursorRow--;
        if (cursorRow < 1) {
            cursorRow = 1;
        }
        if (selectedLine < 1) {
            selectedLine = Math.max(lineTotal, 1);
        }

        if (lineTotal <= visibleRows)
            cursorRow = selectedLine;
    }

/**
* Передаёт код клавиши в keyPressed.
**/
    public final void keyRepeated(int i) {
        keyPressed(i);
    }

/**
* @args: код клавиши.
* @destruct: Навигация по списку и меню; цифры 1-9 выбирают
* строку на странице или пункт открытого меню.
**/
    public final void keyPressed(int i) {
        lastKey = i;

        switch (i) {
        case -6: 
            if (menu != null)
            menuOpen = !menuOpen;
            break;
        // With the menu open this closes it, sets menu.page to 2 and calls onOpen; otherwise it
        // goes back through FileManager.
        case -7:
            if (menuOpen && menu != null) {
                menuOpen = false;
                menu.page = 2;
                menu.onOpen();
                FileManager.listCanvas.repaint();
            } else back();
            break;
        case -10:
            FileManager.display.setCurrent(null);
            break;

        case -5:
            if (menuOpen && menu != null) {
                menu.onClose();
                menuOpen = !menuOpen;
            } else select();
            break;

        case -2:
            if (menuOpen && menu != null) {
                menu.selectNext();
            } else {
                cursorRow++;
                if (cursorRow > visibleRows && selectedLine < lineTotal) {
                    cursorRow = visibleRows;
				}
                selectedLine++;
                if (selectedLine > lineTotal) {
                    cursorRow = 1;
                    selectedLine = 1;
                }
            }
            break;
        case -1:
            if (menuOpen && menu != null) {
                menu.selectPrevious();
            } else selectPrevious();
            break;

        case -8:
            // selectedLine is 1-based while removeLine takes an array index.
            if (deleteLine()) removeLine(selectedLine - 1);
            break;
        case -4:
            if (menuOpen && menu != null)
                break;

            selectedLine += visibleRows - cursorRow + 1;
            cursorRow = 1;
            if (selectedLine > lineTotal) {
                selectedLine = 1;
            }
            break;

        case -3:
            if (menuOpen && menu != null)
                break;

            selectedLine += 1 - visibleRows - cursorRow;
            cursorRow = 1;
            if (selectedLine < 1) {
                selectedLine = lineTotal 
					- (lineTotal % visibleRows) + 1;
            }
            if (selectedLine > lineTotal) {
                selectedLine -= visibleRows;
            }
            break;
            
        case Canvas.KEY_NUM0:
            refresh();
            break;
                
        }
        // Keys '1' to '9' (codes 49 to 57) pick row i - 48 on the current page if a line is shown
        // there. Example: cursorRow 4, selectedLine 14, key '2' gives shift 2, so selectedLine
        // becomes 12 on row 2 and that line is selected.
        if (!menuOpen && i > 48 && i < 58 && i - 49 + selectedLine - cursorRow < lineTotal) {
            int shift = cursorRow - (i - 48);
            cursorRow = i - 48;
            selectedLine -= shift;
            select();
        }
        // With the menu open the same keys choose item i - 49 if it exists, then close the menu
        // through onClose.
        if (menuOpen && menu != null 
				&& i > 48 && i < 58 && i - 49 < menu.count) {
            menu.selected = i - 49;
            menu.onClose();
            menuOpen = !menuOpen;
        }
        
        FileManager.listCanvas.repaint();
    }

/**
* Выбор текущей строки.
**/
    public void select() {
        FileManager.instance.select();
    }

/**
* Запрашивает удаление текущей строки; при true она убирается из списка.
**/
    public boolean deleteLine() {
        return FileManager.instance.executeDelete();
    }

/**
* Обработка клавиши «Назад».
**/
    public void back() {
        FileManager.instance.back();
    }

    public void refresh() {
        FileManager.instance.fresh();
    }
}
