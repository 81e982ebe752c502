/*
 * Two-page menu over the file browser: page 2 holds file actions and page 1 the archive import and
 * export choices. onOpen loads the chosen page's labels into the inherited list fields, and
 * onClose runs the selected entry, building paths from the browser's selected row and lazily
 * creating a single RmsScreen shared by the rms actions.
 */
package chen;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class FileMenu extends ItemList {
  private FileManager midlet;
  RmsScreen rmsScreen;
  private String[][] menuItems = {
    { "Импорт файл", "Импорт rms", "Импорт из пакета", "Выбрать rms", "Выбрать файл" },
    { "Переименовать", "Удаление", "Новый", "Инфо", "Изменить", "rms", "Расчёт", "Фильтр", "Выход" } };

  public FileMenu(FileManager midlet) {
    this.midlet = midlet;
    // Pages are 1-based indexes into menuItems, so the menu opens on the file-action page.
    this.page = 2;
    this.onOpen();
  }

  final void onOpen() {
    this.items = this.menuItems[this.page - 1];
    // Width fits the first label plus a numbering prefix, with 3 pixels of margin.
    this.width = MainCanvas.font.stringWidth(this.menuItems[this.page - 1][0] + "8. ") + 3;
    this.count = this.items.length;
    this.selected = 0;
  }

  final void onClose() {
    if (this.page == 1) {
      // On page 1 the position doubles as an argument: 0 to 2 pick the import source, while 3 and
      // 4 go to exportData, where 3 keeps the archive in record storage.
      if (this.selected < 3)
        this.rmsScreen.importSource("file:///" + FileManager.currDirName
            + FileManager.browser.lines[FileManager.browser.selectedLine - 1],
          this.selected);
      else this.rmsScreen.exportData("file:///" + FileManager.currDirName
          + FileManager.browser.lines[FileManager.browser.selectedLine - 1] + "exampleuser01.zip",
          this.selected);
      // After either import or export the menu falls back to the file-action page.
      this.page = 2;
      this.onOpen();
    } else {
      switch (this.selected) {
      case 0:
        this.midlet.showRename();
        return;
      case 1:
        if (this.midlet.executeDelete()) {
          FileManager.browser.removeLine(FileManager.browser.selectedLine - 1);
          return;
        }
        break;
      case 2:
        this.midlet.createFile();
        return;
      case 3:
        this.midlet.showProperties();
        return;
      case 4:
        if (this.rmsScreen == null) {
          this.rmsScreen = new RmsScreen(FileManager.browser);
        }
        this.rmsScreen.refresh();
        String name = FileManager.browser
          .lines[FileManager.browser.selectedLine - 1];
        try {
          byte[] data = FileStore.readFile("file:///" + FileManager.currDirName + name, 0, 0);
          if (data != null) {
            // The selected file is copied into a record store named after it and cut to 30
            // characters. Record 1 is added when the store has never held a record and is
            // overwritten otherwise.
            RecordStore recordStore = RecordStore.openRecordStore(name.substring(0, Math.min(name.length(), 30)), true);
            if (recordStore.getNextRecordID() < 2) {
              recordStore.addRecord(data, 0, data.length);
            } else recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
          }
        } catch (RecordStoreException ex) {
          ex.printStackTrace();
        }
        MainCanvas.currentScreen = FileManager.browser;
        return;
      case 5:
        if (this.rmsScreen == null) {
          this.rmsScreen = new RmsScreen(FileManager.browser);
        }
        this.rmsScreen.refresh();
        return;
      case 6:
        new BaseConverter(new CalcScreen().calcForm);
        return;
      case 7:
        this.midlet.showFilter();
        return;
      case 8:
        this.midlet.destroyApp(false);
      }
    }
  }
}
