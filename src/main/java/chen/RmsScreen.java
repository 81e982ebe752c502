/*
 * Record-store browser and archiver built on the list screen. Its title doubles as the view mode:
 * a title ending in "Список" lists every store, while the record view's title is that word
 * followed by a count. select moves between these views or opens a record in a FileEditor.
 * exportData packs the stores into a zip-style archive through readStoreBytes and ZipWriter, and
 * importSource reads one back through importEntries, recreating stores and record ids. storeName
 * and recordsSize carry state between these calls.
 */
package chen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsScreen extends HistoryScreen implements CommandListener {
  private HistoryScreen previousScreen;
  private String storeName;
  private Display display;
  private Command backCommand = new Command("Назад", Command.BACK, 2);
  private Command okCommand = new Command("Ок", Command.BACK, 8);
  /**
   * Byte count of the record data from the latest readStoreBytes call that found records;
   * exportData reads it right after each call.
   */
  private int recordsSize;
  private Form rmsForm;
  private TextField nameField;

  RmsScreen(HistoryScreen previousScreen) {
    super("rms Список");
    FileManager.listCanvas.repaint();
    this.previousScreen = previousScreen;
    this.menu = new InfoMenu(this);
    this.display = FileManager.display;
    this.textX = FileManager.browser.textX;
    this.rmsForm = new Form("rms");
    this.rmsForm.addCommand(this.backCommand);
    this.rmsForm.setCommandListener(this);
  }

  public final void refresh() {
    String[] storesName = RecordStore.listRecordStores();
    // Resetting lineTotal empties the list before it is rebuilt; the first row is always the back
    // entry, so store names follow it.
    this.lineTotal = 0;
    this.setTitle("rms Список");
    this.addLine("Назад", 2);
    if (storesName != null) {
      for (int i = 0; i < storesName.length; ++i) {
        this.addLine(storesName[i], 9);
      }
      // listRecordStores returns null when no stores exist, and in that case the cursor is left
      // where it was.
      this.selectedLine = this.cursorRow = 1;
    }
    MainCanvas.currentScreen = this;
    FileManager.listCanvas.repaint();
  }

  public final void commandAction(Command command, Displayable displayable) {
    if(command == this.backCommand) {
      MainCanvas.currentScreen = this;
    } else if(command == this.okCommand) {
      String name = this.nameField.getString();
      try {
        // Adding an empty record gives the new store a first record, id 1.
        RecordStore recordStore = RecordStore.openRecordStore(name, true);
        recordStore.addRecord(null, 0, 0);
        recordStore.closeRecordStore();
        this.refresh();
      } catch (RecordStoreException ex) {
        FileManager.alerts.showMessage("Ошибка", ex.getMessage());
      }
    }
    // Both commands, including the failure path, end by returning the display to the list canvas.
    FileManager.display.setCurrent(FileManager.listCanvas);
  }

  final void writeRecord(byte[] data) {
    String line = this
      .lines[this.selectedLine - 1];
    // Record rows read "№ " followed by the id, so dropping the first two characters leaves the
    // number; for "№ 7" this writes record 7.
    int id = Integer.parseInt(line.substring(2));
    try {
      RecordStore recordStore = RecordStore.openRecordStore(this.storeName, false);
      recordStore.setRecord(id, data, 0, data.length);
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
      FileManager.alerts.showMessage("Ошибка", "Запись" + ex.getMessage());
    }
  }

  public final void createStore() {
    Form nameListForm = new Form("Новый");
    this.nameField = new TextField("rmsNama", null, 256,
      TextField.ANY);
    nameListForm.append(this.nameField);
    nameListForm.addCommand(this.okCommand);
    nameListForm.addCommand(this.backCommand);
    nameListForm.setCommandListener(this);
    this.display.setCurrent(nameListForm);
  }

  public final boolean deleteLine() {
    try {
      String line = this
        .lines[this.selectedLine - 1];
      // The selected row's text is used as the store name, so this deletes the store that row
      // shows.
      RecordStore.deleteRecordStore(line);
      return true;
    } catch (RecordStoreException ex) {
      FileManager.alerts.showMessage("Ошибка", ex.getMessage());
      return false;
    }
  }

  public final void select() {
    // The first row is the back entry: from the store list it returns to the previous screen, and
    // from any other view it rebuilds the store list.
    if(this.selectedLine == 1) {
      if(this.title.endsWith("Список")) {
         MainCanvas.currentScreen = this.previousScreen;
      } else {
        this.refresh();
      }
      return;
    }
    String line;
    int i;
    RecordStore recordStore;
    if(!this.title.endsWith("Список")) {
      // A title ending in "Инфо" marks the info view, which any selection leaves by returning to
      // the store list.
      if(this.title.endsWith("Инфо")) {
        this.refresh();
      } else {
        line = this
          .lines[this.selectedLine - 1];
        i = Integer.parseInt(line.substring(2));
        try {
          recordStore = RecordStore.openRecordStore(this.storeName, false);
          // The record's bytes go into an editor pointed at the current directory plus the row
          // text; the editor becomes current only after the store is closed.
          FileEditor editor = new FileEditor("file:///" + FileManager.currDirName + line, this, true);
          editor.loadData(recordStore.getRecord(i), 0, 0);
          recordStore.closeRecordStore();
          MainCanvas.currentScreen = editor;
        } catch (RecordStoreException ex) {
          FileManager.alerts.showMessage("Ошибка", "Журнал" + ex.getMessage());
        }
      }
    } else {
      // From the store list, the chosen store is remembered in storeName so that later record
      // reads and writes reopen the same store.
      this.storeName = this
        .lines[this.selectedLine - 1];
      try {
        recordStore = RecordStore.openRecordStore(this.storeName, false);
        RecordEnumeration recordEnum = recordStore.enumerateRecords(null,
          null, false);
        this.lineTotal = 0;
        // The appended count means the record view's title no longer ends in the list word, which
        // is how select tells the two views apart.
        this.setTitle("Список"
          + recordStore.getNumRecords());
        this.addLine("Назад", 2);
        while (recordEnum.hasNextElement()) {
          i = recordEnum.nextRecordId();
          this.addLine("№ " + i,
            10);
        }
        this.selectedLine = this.cursorRow = 1;
        recordEnum.destroy();
        recordStore.closeRecordStore();
      } catch (RecordStoreException ex) {
        FileManager.alerts.showMessage("Ошибка", ex.getMessage());
      }
    }
  }

  /**
   * Serializes one store as a table of 8-byte (length, id) pairs, followed by all record bodies in
   * the same order. For record 1 with 3 bytes and record 2 with 5 bytes, the result is 16 table
   * bytes then 8 data bytes, and recordsSize becomes 8. Records whose data is null are left out,
   * an empty store yields an empty array, and any exception yields null.
   */
  private byte[] readStoreBytes(String storeName) {
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
      ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOutStream);
      ByteArrayOutputStream indexStream = new ByteArrayOutputStream();
      DataOutputStream indexOut = new DataOutputStream(indexStream);
      if (recordEnum.hasNextElement()) {
        IntStack idStack = new IntStack();

        while (recordEnum.hasNextElement()) idStack.push(recordEnum.nextRecordId());

        int id;
        byte[] recordData;
        idStack.sortAscending();
        while (idStack.hasItems()) {
          id = idStack.pop();
          if ((recordData = store.getRecord(id)) != null) {
            indexOut.writeInt(recordData.length);
            indexOut.writeInt(id);
            out.write(recordData, 0, recordData.length);
          }
        }

        byte[] bytes = byteOutStream.toByteArray();
        indexOut.write(bytes);
        out.close();
        byteOutStream.close();
        this.recordsSize = bytes.length;
      }
      recordEnum.destroy();
      store.closeRecordStore();
      byte[] outData = indexStream.toByteArray();
      indexOut.close();
      indexStream.close();
      return outData;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Source 0 reads the file at path, 1 takes record 1 of a fixed store, and 2 reads a resource
   * bundled with the application. These match the first three import choices of the file menu.
   */
  final void importSource(String path, int source) {
    try {
      byte[] data = null;
      switch (source) {
      case 0:
        data = FileStore.readFile(path, 0, 0);
        break;
      case 1:
        try {
          RecordStore store = RecordStore.openRecordStore("exampleuser01", false);
          if (store != null && store.getNumRecords() > 0) data = store.getRecord(1);
          store.closeRecordStore();
        } catch (RecordStoreException ignored) {}
        break;
      case 2:
        {
          InputStream inStream = this.getClass().getResourceAsStream("/chen/exampleuser01.zip");
          data = new byte[inStream.available()];
          inStream.read(data, 0, data.length);
          inStream.close();
        }
        break;
      }
  
      // Inputs of 10 bytes or fewer are ignored without a message.
      if (data != null && data.length > 10) {
        // skip ahead to the first zip local file header
        int offset = 0;
        // Any bytes before the first local file header signature are skipped; if none is found,
        // the scan ends 8 bytes before the end of the data.
        for (; offset < data.length - 8; offset++) {
          if (data[offset] == 0x50 && data[offset+1] == 0x4B && data[offset+2] == 0x03 && data[offset+3] == 0x04) break;
        }
        ByteArrayInputStream byteInStream = new ByteArrayInputStream(data, offset, data.length - offset);
        importEntries(new java.io.DataInputStream(byteInStream));
        byteInStream.close();
        // The rms screen is made current before the message, so the message returns to it on the
        // next key.
        MainCanvas.currentScreen = this;
        FileManager.alerts.showMessage("Инфо", "Импорт файл");
      }
    } catch (Exception ex) {
      FileManager.alerts.showMessage("Ошибка", ex.getMessage());
    }
  }

  /**
   * Reads consecutive zip local file entries, treating each entry's file name as a store name and
   * its extra field as the (length, id) table. Reading stops at the first four bytes that are not
   * the local header signature.
   */
  private void importEntries(java.io.DataInputStream dataInputStream) throws IOException {
    while (dataInputStream.available() > 0) {
      int nHeader = dataInputStream.readInt();
      if (nHeader != 0x504B0304) break;
      // The 22 bytes after the signature run up to the file name length and extra field length of
      // the local header.
      dataInputStream.skip(22);
      int nLen1 = readLittleEndianShort(dataInputStream);
      int nLen2 = readLittleEndianShort(dataInputStream);
      // An extra field under 8 bytes cannot hold even one (length, id) pair.
      if (nLen2 < 8) continue;

      byte[] nameBytes = new byte[nLen1];
      byte[] dataBytes = new byte[nLen2];
      dataInputStream.read(nameBytes, 0, nameBytes.length);
      dataInputStream.read(dataBytes, 0, dataBytes.length);
      String storeName = new String(nameBytes, 0, nameBytes.length, "Utf-8");
      
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore(storeName, true);
      } catch (RecordStoreException e) {
         FileManager.alerts.showMessage("Ошибка", e.getMessage());
      }
      // the extra field holds (length, id) pairs; the record bytes follow in the entry body
      ByteArrayInputStream byteInStream = new ByteArrayInputStream(dataBytes);
      java.io.DataInputStream dataIn = new java.io.DataInputStream(byteInStream);
      
      int recordIndex = 0;
      if (store != null) {
        try {
          while (dataIn.available() > 7) {
            nLen1 = dataIn.readInt();
            nLen2 = dataIn.readInt();
            // Each record length must be non-negative and fit within what remains of the outer
            // stream, whose entry body holds the record bytes.
            if (nLen1 < 0 || nLen1 > dataInputStream.available()) throw new IOException();
            while (nLen2 > store.getNextRecordID() - 1) store.addRecord(null, 0, 0);
            byte[] recordData = new byte[nLen1];
            dataInputStream.readFully(recordData);
            store.setRecord(nLen2, recordData, 0, recordData.length);
          }
          store.closeRecordStore();
        } catch (RecordStoreException e) {
          FileManager.alerts.showMessage("Ошибка", e.getMessage());
        }
      }
    }
  }

  private static int readLittleEndianShort(java.io.DataInputStream dataInputStream) throws IOException {
    // Zip lengths are little-endian: bytes 0x10 then 0x01 give 16 + 256 = 272.
    return dataInputStream.readUnsignedByte() + (dataInputStream.readUnsignedByte() << 8);
  }

  /**
   * Acts like choosing the back row, which goes up one level.
   */
  public final void back() {
    selectedLine = 1;
    this.select();
    FileManager.listCanvas.repaint();
  }

  /**
   * Target 3 builds the archive in memory and stores it as record 1 of a fixed store, replacing
   * that record when it exists; any other target streams the archive to the file at path. When no
   * stores exist, the archive is neither finished nor stored.
   */
  final void exportData(String path, int target) {
    String[] storesName = RecordStore.listRecordStores();
    ByteArrayOutputStream memStream = new ByteArrayOutputStream();
    java.io.DataOutputStream dataStream;
    if (target == 3) {
      dataStream = new java.io.DataOutputStream(memStream);
    } else {
      dataStream = FileStore.createOutputStream(path);
    }
    ZipWriter writer = new ZipWriter(dataStream);
    if (storesName != null) {
      for (int i = 0; i < storesName.length; ++i) {
        // Each store becomes one entry whose data comes from readStoreBytes, paired with the
        // recordsSize set by that same call.
        writer.addEntry(storesName[i], this.readStoreBytes(storesName[i]), 0, 0, this.recordsSize);
      }
      writer.finish();
      try {
        byte[] data;
        if (target == 3) {
          data = memStream.toByteArray();
          RecordStore store = RecordStore.openRecordStore("exampleuser01", true);
          if (store.getNextRecordID() < 2) {
            store.addRecord(data, 0, data.length);
          } else {
            store.setRecord(1, data, 0, data.length);
          }
          store.closeRecordStore();
          memStream.close();
        } else {
          try {
            dataStream.close();
          } catch (IOException ignored) {}
        }
        refresh();
      } catch(Exception ex) { 
        FileManager.alerts.showMessage("Ошибка", ex.getMessage());
      }
    }
  }
}
