/*
 * Popup menu of record-store actions for an RmsScreen. The constructor fills the inherited item
 * list, and onClose acts on the selected index, mostly by calling the owner.
 */
package chen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class InfoMenu extends ItemList
{

    private RmsScreen owner;

    InfoMenu(RmsScreen owner)
    {
        this.owner = owner;
        items = new String[]
        {"Открыть", "Удаление", "Пустой", "Инфо", "Обновление",
         "Резерв.копия", "Назад"};
        width = MainCanvas.font.stringWidth("8. Резерв.копия") + 2;
        count = items.length;
    }

    final void onClose()
    {

        switch (selected)
        {
        case 0:
            owner.select();
            return;
        case 1:
            if (owner.deleteLine())
            {
                // The line is removed only when deletion reports success; selectedLine is one more
                // than the index used for lines and removeLine.
                owner.removeLine(owner.selectedLine - 1);
            }
            break;
        case 2:
            owner.createStore();
            break;
        case 3:
            {

                // Clearing lineTotal empties the owner's list so the info lines replace it. The
                // store is opened by the selected name without being created, and it is closed
                // after its figures are read.
                owner.lineTotal = 0;
                try
                {
                    RecordStore info = RecordStore.openRecordStore(owner.lines[owner.selectedLine - 1], false);
                    owner.setTitle("rms Инфо");
                    owner.addLine("Назад", 2);
                    owner.addLine("Количество записей: " + info.getNumRecords(), 10);
                    owner.addLine("Размер записей:  " + info.getSize(), 10);
                    owner.addLine("Следующий ID: " + info.getNextRecordID(), 10);
                    owner.addLine("Изменения дисплея: " + info.getVersion(), 10);
                    owner.addLine("Свободное место: " + info.getSizeAvailable(), 10);
                    info.closeRecordStore();
                }
                catch (RecordStoreException rse)
                {
                    FileManager.alerts.showMessage("Ошибка", rse.getMessage());
                    return;
                }
                break;
            }
        case 4:
            {
                owner.refresh();
                break;
            }
        case 5:
            ;
        case 6:
            {
                // Returns to the browser with its menu reopened on page 1.
                FileManager.browser.menu.page = 1;
                FileManager.browser.menuOpen = true;
                FileManager.browser.menu.onOpen();
                MainCanvas.currentScreen = FileManager.browser;
                break;
            }
        }
    }
}
