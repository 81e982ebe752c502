package chen;

import javax.microedition.lcdui.Graphics;

/**
* ItemList - всплывающее меню с пронумерованными пунктами,
* рисуется у нижнего края экрана.
**/
public class ItemList {
/**
 * пункты меню (items)
 * индекс выбранного пункта (selected)
 * количество пунктов (count)
 * ширина меню (width); страницу пунктов (page) выставляет владелец меню
 * нижняя граница меню (bottomY)
**/
    String[] items;
    int selected;
    int count = 0;
    int width, page;
    private int bottomY;

    ItemList() {
        selected = 0;
        bottomY = MainCanvas.screenHeight;
    }

    void onOpen() {
    }

    void onClose() {
    }

/**
* @args: Графический контекст для текущего окна
* @destruct: Рисует меню над нижним краем экрана
**/
    public final void paint(Graphics g) {
        int fontHeight = MainCanvas.font.getHeight();
        g.setFont(MainCanvas.font);
        
final int margin = 1;
        int menuHeight = count * fontHeight + 3;

        g.setColor(0x112222);
        g.fillRect(0, bottomY - menuHeight, width + 1, menuHeight);

        g.setColor(HistoryScreen.colorHighlight); 
        g.fillRect(margin, 
        bottomY - menuHeight + 2 + selected * fontHeight, 
        width, fontHeight);
        
        g.setColor(HistoryScreen.colorText);
        for (int i = 0; i < count; i++) {
            g.drawString((i + 1) + ". " + items[i], 1,
            bottomY - menuHeight + fontHeight * i + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

/**
* Переключает пункт меню на предыдущую позицию
**/
final void selectPrevious() {
        selected--;
        if (selected < 0) {
            selected = count - 1;
        }
    }

/**
* Переключает пункт меню на следующую позицию
**/
final void selectNext() {
        selected++;
        if (selected >= count) {
            selected = 0;
        }
    }
}
