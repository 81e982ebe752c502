/*
 * A hex editor screen that shows a byte buffer as rows of eight bytes, with hex digits in a left
 * pane and printable characters in a right pane, all drawn with glyph images cut from one bitmap
 * sheet. The bytes live in two parallel arrays: hexData holds two glyph indices per byte and
 * asciiData holds one, and toBytes rebuilds real bytes from hexData when saving. loadData must run
 * before the first paint or key, because it allocates both arrays. Keys move a nibble cursor whose
 * position fields are kept in step by hand, type hex digits, page through rows, drive a numbered
 * menu, and switch to a TextBox for typing text or a search pattern. Searches compare glyph
 * sequences at byte boundaries and move the cursor to the first match.
 */
package chen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts both as the Screen that the main canvas paints and feeds keys to, and as the listener for
 * its own TextBox.
 */
public final class FileEditor implements Painter, CommandListener {

   // glyph indices for the hex digits 0-9 and A-F
   private byte hexDigits[] = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17,
           0x18, 0x19, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46
   };

   /**
    * Rows shown at once: two fewer than fit in the screen height at lineHeight, which leaves room
    * for the softkey labels.
    */
   private int visibleLines;
   /**
    * Rows needed for dataLength bytes at bytesPerLine per row, rounded up.
    */
   private int lineCount;
   private int lineHeight;
   private int cursorWidth;
   /**
    * Pixel position of the highlight box in the hex pane; x steps 6 between the two digits of a
    * byte and 9 between bytes, y steps 14 per row.
    */
   private int cursorX;
   private int cursorY;
   private int drawRows;
   /**
    * Bytes currently held; hexData uses its first 2*dataLength entries, and the spare capacity
    * beyond that lets typing past the end grow the data.
    */
   private int dataLength;
   private int bytesPerLine;
   /**
    * X coordinate of the border between the hex pane and the character pane.
    */
   private int splitX;
   /**
    * Entries used in inputBuffer, the search pattern stored as hex glyph indices.
    */
   private int inputLength;
   /**
    * Index into hexData of the digit under the cursor; cursorPos/2 is the byte index and each row
    * spans 16 positions.
    */
   private int cursorPos;

   private boolean menuOpen;
   private boolean editMode;
   private boolean inputMode;
   /**
    * Flipped by the # key; when true digit keys enter digit glyphs, otherwise keys 1 to 6 enter
    * letter glyphs and 0 and 7 to 9 still enter digits.
    */
   private boolean digitMode;
   private boolean isRms;
   /**
    * True: the cursor moves over single hex digits in the left pane; false: it moves by whole
    * bytes, the highlight sits in the character pane and digit keys open the TextBox.
    */
   private boolean byteMode;

   private byte hexData[];
   /**
    * One glyph index per byte: the character code minus 32 when printable (32..126), otherwise 14.
    */
   private byte asciiData[];
   private byte inputBuffer[];
   /**
    * Indices 1..94 hold the 6-pixel sheet cells, 0 is a 6-pixel cut at x=38 and 95 a 3-pixel cut
    * there, drawn as the gap after each byte.
    */
   private Image glyphs[];

   /**
    * Column 1..16 of the cursor within its row; odd values are the high digit of a byte.
    */
   private int nibble;
   /**
    * Row of the cursor counted from topLine, not from the start of the data.
    */
   private int cursorRow;
   private int topLine;

   private String fileName;
   private ItemList menu;
   private Painter previousScreen;

   /**
    * commandAction matches this instance by identity; any other command only returns to the
    * canvas.
    */
   private Command okCommand = new Command("Ок", Command.OK, 1);
   private TextBox textBox;
   private int screenWidth = MainCanvas.screenWidth;
   private int screenHeight = MainCanvas.screenHeight;

   /**
    * Called only right before switching back to previousScreen; once it runs this screen must not
    * be painted or fed keys again, since its arrays and glyphs are gone.
    */
   private void releaseData() {
      hexData = null;
      asciiData = null;
      inputBuffer = null;
      glyphs = null;
      fileName = null;
      menu = null;
   }

   FileEditor(String fileName, Painter returnScreen, boolean isRms) {
      textBox = new TextBox("Вход", "", 4096, TextField.ANY);
      textBox.setCommandListener(this);
      textBox.addCommand(okCommand);
      textBox.addCommand(new Command("Назад", Command.ITEM, 1));
      previousScreen = returnScreen;
      this.isRms = isRms;
      lineHeight = 14;
      cursorWidth = 6;
      this.fileName = fileName;
      menu = new ItemList();
      String items[] = new String[9];
      items[0] = "Хар.найти";
      items[1] = "Байт";
      items[2] = "След.найти";
      // Items 3 and 4 stay blank here; paint rewrites them every time the menu is drawn so they
      // show the current mode.
      items[3] = "";
      items[4] = "";
      items[5] = "Перейти к концу";
      items[6] = "Выбрать";
      items[7] = "Calkulasi";
      items[8] = this.isRms ? "Создать RMS" : "Создать файл";
      menu.items = items;
      menu.width = MainCanvas.font.stringWidth("8. Find Next") + 2;
      menu.count = menu.items.length;
      menu.selected = 0;
      menuOpen = false;
      // Example: a 320-pixel-high screen gives 320/14 - 2 = 20 rows.
      visibleLines = screenHeight / lineHeight - 2;
      bytesPerLine = 8;
      inputBuffer = new byte[50];
      // Three quarters of the width minus 10 goes to the hex pane and the rest to the character
      // pane.
      splitX = screenWidth * 3 / 4 - 10;
      glyphs = new Image[96];
      try {
         // The sheet is 564x14, read into 564*14 = 7896 ints; white pixels turn fully transparent
         // and every other pixel becomes the opaque text color, so the glyphs follow the theme.
         int color = 0xFF000000 | HistoryScreen.colorText;
         Image sheet = Image.createImage("/chen/h");
         int pixels[] = new int[7896];
         sheet.getRGB(pixels, 0, 564, 0, 0, 564, 14);
         for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0xFFFFFFFF) {
               pixels[i] = 0;
            } else {
               pixels[i] = color;
            }
         }
         Image shaded = Image.createRGBImage(pixels, 564, 14, true);
         // Cell i starts at x = i*6 and is stored at i+1, so glyph index k shows cell k-1 and
         // index = character code - 32 lines up with the sheet order.
         for (int i = 0; i < 94; i++) {
            glyphs[i + 1] = Image.createImage(shaded, i * 6, 0, 6, 14, 0);
         }
         glyphs[95] = Image.createImage(shaded, 38, 0, 3, 14, 0);
         glyphs[0] = Image.createImage(shaded, 38, 0, 6, 14, 0);
      } catch (IOException error) {
      }
      // The cursor starts on the first digit of row 0, in byte mode with editing on.
      cursorX = 5;
      cursorY = 1;
      cursorRow = 0;
      nibble = 1;
      topLine = 0;
      byteMode = true;
      inputLength = 0;
      editMode = true;
      FileManager.listCanvas.repaint();
   }

   /**
    * Each glyph pair becomes one byte: indices below 0x1E are digits and lose 0x10, the rest lose
    * 0x37. Example: the pair 0x11, 0x42 gives high 1 and low 11, so the byte is 0x1B.
    */
   private byte[] toBytes() {
      byte result[] = new byte[dataLength];
      int writeIndex = 0;
      int readIndex = 0;
      int high;
      int low;
      while (readIndex < (dataLength << 1)) {
         high = hexData[readIndex++] < 0x1E ? hexData[readIndex - 1] - 0x10 : hexData[readIndex - 1] - 0x37;
         low = hexData[readIndex++] < 0x1E ? hexData[readIndex - 1] - 0x10 : hexData[readIndex - 1] - 0x37;
         result[writeIndex++] = (byte) (high << 4 | low);
      }
      return result;
   }

   /**
    * A null array is treated as one zero byte, a length below 1 means the whole array, and the
    * length is capped at 512000.
    */
   final void loadData(byte bytes[], int offset, int length) {
      if (bytes == null) {
         bytes = new byte[1];
         length = 1;
      }
      if (length < 1) {
         length = bytes.length;
      }
      if (length > 512000) {
         length = 512000;
      }
      int byteIndex = 0;
      dataLength = length;
      asciiData = null;
      hexData = null;
      // Both arrays get 3096 spare bytes past the data, the room that setHexDigit and
      // commandAction can write into.
      hexData = new byte[(length + 3096) << 1];
      asciiData = new byte[length + 3096];
      for (int i = 0; i < length; i++) {
         // byteIndex is even here, so byteIndex/2 equals i; masking with 0xF keeps negative bytes
         // in the 0..15 table range.
         asciiData[byteIndex / 2] = (byte) (bytes[i] > 31 && bytes[i] < 127 ? bytes[i] - 32 : 14);
         hexData[byteIndex++] = hexDigits[bytes[i] >> 4 & 0xF];
         hexData[byteIndex++] = hexDigits[bytes[i] & 0xF];
      }
      // Example: 20 bytes at 8 per row give 2 full rows plus 1 partial, so 3 rows.
      lineCount = length / bytesPerLine + (length % bytesPerLine == 0 ? 0 : 1);
      drawRows = Math.min(lineCount, visibleLines);
      FileManager.listCanvas.repaint();
   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(HistoryScreen.colorHeader);
      g.drawRect(0, 0, splitX, screenHeight - 1);
      g.drawRect(splitX, 0, screenWidth - splitX - 1, screenHeight - 1);
      g.setColor(HistoryScreen.colorHighlight);
      if (byteMode) {
         g.fillRect(cursorX, cursorY, cursorWidth, lineHeight);
      } else {
         // In character mode the highlight sits in the right pane; nibble is odd there, so nibble
         // 2i+1 puts it at splitX + 1 + 6i, just left of byte i's character.
         g.fillRect(splitX - 2 + nibble * 3, cursorY, cursorWidth, lineHeight);
      }
      g.setColor(HistoryScreen.colorText);
      for (int row = topLine; row < drawRows + topLine; row++) {
         byte bytes[];
         // The row number's character codes minus 32 are glyph indices; digits are drawn from the
         // last one leftwards, right-aligned at splitX - 2.
         for (int i = (bytes = Integer.toString(row).getBytes()).length - 1; i >= 0; i--) {
            g.drawImage(glyphs[bytes[i] - 32], splitX - 2 - (bytes.length - i - 1) * 6, lineHeight * (row - topLine), Graphics.TOP | Graphics.RIGHT);
         }
         int column = 0;
         // Each byte takes 15 pixels: its digits go at column+6 and column+12, then the gap glyph
         // 3 pixels right of column+15. Example: byte 0's digits are at 6 and 12, and byte 1
         // starts at 21.
         for (int i = 0; i < bytesPerLine && i + row * bytesPerLine < dataLength; i++) {
            g.drawImage(glyphs[hexData[row * bytesPerLine + i << 1]], column += 6, lineHeight * (row - topLine), Graphics.TOP | Graphics.LEFT);
            g.drawImage(glyphs[hexData[(row * bytesPerLine + i << 1) + 1]], column += 6, lineHeight * (row - topLine), Graphics.TOP | Graphics.LEFT);
            g.drawImage(glyphs[95], 3 + (column += 3), lineHeight * (row - topLine), Graphics.TOP | Graphics.LEFT);
            g.drawImage(glyphs[asciiData[row * bytesPerLine + i]], splitX + 3 + i * 6, lineHeight * (row - topLine), Graphics.TOP | Graphics.LEFT);
         }
      }
      g.setColor(HistoryScreen.colorHeader);
      // Horizontal separators go under each of the visibleLines rows, whether or not data fills
      // them.
      for (int i = 1; i <= visibleLines; i++) {
         g.drawLine(0, i * lineHeight, screenWidth, i * lineHeight);
      }
      if (editMode || inputMode) {
         g.setColor(HistoryScreen.colorText);
         g.drawString(digitMode ? "#-Digital" : "#-Surat", screenWidth / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
      }
      g.drawString("Назад", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawString("Меню", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      if (menuOpen) {
         menu.items[3] = "Редактор/Ок" + (editMode ? "Es" : "N");
         menu.items[4] = "Редактор/Ок" + (byteMode ? "Характер" : "Байт");
         menu.paint(g);
      }
      // The clip limits the white fill to the 18-pixel input box in the middle of the screen.
      if (inputMode) {
         g.setClip(4, screenHeight / 2, screenWidth - 8, 18);
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(HistoryScreen.colorHeader);
         g.drawRect(4, screenHeight / 2, screenWidth - 8, 18);
         int x = 0;
         for (int i = 0; i < inputLength; i++) {
            // x holds the running width, so each glyph is drawn at 5 plus the widths before it.
            // Example: two 6-pixel glyphs land at x=5 and x=11.
            g.drawImage(glyphs[inputBuffer[i]], 5 + (x += glyphs[inputBuffer[i]].getWidth()) - glyphs[inputBuffer[i]].getWidth(), screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * A repeated key runs the same handler as pressing it.
    */
   public final void keyRepeated(int key) {
      keyPressed(key);
   }

   public final void keyPressed(int key) {
      switch (key) {
         case -8:
            if (!inputMode || inputLength <= 0) {
               // Deletes the byte containing the cursor when cursorPos is odd, or the byte just
               // before it when cursorPos is even. Both arrays shrink by one byte, and the cursor
               // steps back two digits.
               if (editMode && cursorPos > 0 && cursorPos < dataLength << 1) {
                  byte shuffled[] = new byte[hexData.length - 2];
                  // Example: cursorPos 4 removes hex entries 2-3 and ascii entry 1 (byte 1);
                  // cursorPos 5 removes hex entries 4-5 and ascii entry 2 (byte 2).
                  int index = cursorPos - (cursorPos % 2 == 0 ? 2 : 1);

                  System.arraycopy(hexData, 0, shuffled, 0, index);
                  System.arraycopy(hexData, index + 2, shuffled, index, hexData.length - index - 2);
                  hexData = shuffled;
                  dataLength--;
                  shuffled = new byte[asciiData.length - 1];
                  index = cursorPos / 2 - 1 + cursorPos % 2;
                  System.arraycopy(asciiData, 0, shuffled, 0, index);
                  System.arraycopy(asciiData, index + 1, shuffled, index, asciiData.length - index - 1);
                  asciiData = shuffled;
                  prevNibble();
                  prevNibble();
               }
            } else {
               inputLength--;
               // If the removed entry holds 95, the entry before it is removed as well.
               if (inputBuffer[inputLength] == '_') {
                  inputLength--;
               }
            }
            break;
         case -7:
            // With no menu or input box open, the key the right label marks leaves the editor;
            // otherwise it closes whichever is open, menu first.
            if (!menuOpen && !inputMode) {
               releaseData();
               MainCanvas.currentScreen = previousScreen;
            } else if (menuOpen) {
               menuOpen = false;
            } else {
               inputMode = false;
            }
            break;
         case -6:
            if (inputMode) {
               inputMode = false;
               searchBytes(inputBuffer, 0, inputLength, 0);
            } else {
               menuOpen = !menuOpen;
            }
            break;
         case -5:
            if (menuOpen) {
               runMenuAction();
            } else if (inputMode) {
               inputMode = false;
               searchBytes(inputBuffer, 0, inputLength, 0);
            } else {
               // The fire key outside the menu and input box saves the current bytes under the
               // file name with ".db" appended.
               FileStore.writeFile(fileName + ".db", toBytes(), 0, 0);
            }
            break;
         case -4:
            nextNibble();
            // In character mode the cursor moves two digits, so it stays on a byte's high digit.
            if (!byteMode) {
               nextNibble();
            }
            break;
         case -3:
            prevNibble();
            if (!byteMode) {
               prevNibble();
            }
            break;
         case -2:
            if (menuOpen) {
               menu.selectNext();
            } else if (cursorRow < visibleLines - 1) {
               // Moving one row down shifts cursorPos by 16 digits; on the last visible row the
               // view scrolls instead, up to lineCount - visibleLines + 2.
               cursorY += 14;
               cursorRow++;
               cursorPos += 16;
            } else if (topLine < lineCount - visibleLines + 2) {
               topLine++;
               cursorPos += 16;
            }
            break;
         case -1:
            if (menuOpen) {
               menu.selectPrevious();
            } else if (cursorRow > 0) {
               cursorY -= 14;
               cursorRow--;
               cursorPos -= 16;
            } else if (topLine > 0) {
               topLine--;
               cursorPos -= 16;
            }
            break;
         case Canvas.KEY_POUND:
            // In edit or input mode # only switches digit/letter entry; otherwise it pages down
            // one screen.
            if (editMode || inputMode) {
               digitMode = !digitMode;
            } else if (topLine + visibleLines < lineCount) {
               topLine += visibleLines;
               cursorPos += 16 * visibleLines;
            }
            break;
         case Canvas.KEY_STAR:
            // Paging up keeps the cursor's screen row and shifts cursorPos by a page; near the top
            // topLine just resets to 0.
            if (topLine >= visibleLines) {
               topLine -= visibleLines;
               cursorPos -= 16 * visibleLines;
            } else {
               topLine = 0;
            }
            break;
         case Canvas.KEY_NUM3:
            // outside edit and input mode, key 3 repeats the last search before the digit handling
            if (!editMode && !inputMode)
               searchBytes(inputBuffer, 0, inputLength, cursorPos + 2);
         case Canvas.KEY_NUM0:
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM8:
         case Canvas.KEY_NUM9:
            if (menuOpen) {
               // Keys 1-9 pick menu items 0-8 and run them; key 0 is ignored.
               if (key - 49 < menu.items.length && key > 0x30) {
                  menu.selected = key - 49;
                  runMenuAction();
               }
            } else if (inputMode && inputLength < 23) {
               if (digitMode) {
                  appendInput(key - 32);
               } else if (key > 48 && key < 55) {
                  appendInput(key + 16);
               } else {
                  appendInput(key - 32);
               }
            } else if (editMode) {
               if (byteMode) {
                  if (digitMode) {
                     setHexDigit(key - 32);
                  } else if (key > 48 && key < 55) {
                     setHexDigit(key + 16);
                  } else {
                     setHexDigit(key - 32);
                  }
               } else {
                  // In character mode any digit key opens the TextBox; commandAction then
                  // overwrites bytes from the cursor.
                  FileManager.display.setCurrent(textBox);
               }
            }
            break;
      }
      // Repaints after every key, whether or not anything changed.
      FileManager.listCanvas.repaint();
   }

   private void appendInput(int byteValue) {
      inputBuffer[inputLength++] = (byte) byteValue;
   }

   /**
    * Stores the glyph at cursorPos, then rebuilds the whole byte from its digit pair to refresh
    * its character. Example: base 6 with glyphs 0x14, 0x11 gives 0x41, stored as 0x41 - 32.
    */
   private void setHexDigit(int key) {
      try {
         hexData[cursorPos] = (byte) key;
         int base = cursorPos % 2 == 0 ? cursorPos : cursorPos - 1;
         key = (hexData[base] < 0x1E ? hexData[base] - 0x10 : hexData[base] - 0x37) << 4
               | (hexData[base + 1] < 0x1E ? hexData[base + 1] - 0x10 : hexData[base + 1] - 0x37);
         asciiData[cursorPos / 2] = (byte) (key > 31 && key < 127 ? key - 32 : 14);
         // At the last slot of hexData the cursor stays put.
         if (cursorPos == hexData.length - 1) {
            return;
         }
         // Typing past the last byte appends one byte and grows dataLength.
         if (cursorPos > (dataLength << 1) - 1) {
            dataLength++;
            if (dataLength % 8 == 1) {
               lineCount++;
               drawRows = Math.min(lineCount, visibleLines);
            }
         }
         nextNibble();
      } catch (Exception error) {
      }
   }

   /**
    * Stepping back from an odd nibble crosses a byte gap (9 pixels), from an even one only the
    * digit width (6). From nibble 1 it wraps to nibble 16 (x=116) of the row above, only when
    * cursorRow is above 0; topLine never changes here.
    */
   private void prevNibble() {
      if (nibble > 1) {
         if (nibble % 2 == 1) {
            cursorX -= 9;
         } else {
            cursorX -= 6;
         }
         nibble--;
         cursorPos--;
      } else if (cursorRow > 0) {
         nibble = 16;
         cursorX = 116;
         cursorY -= 14;
         cursorRow--;
         cursorPos--;
      }
   }

   /**
    * Mirrors prevNibble: past nibble 16 it wraps to nibble 1 (x=5) of the next row, up to the row
    * after the last one, and scrolls from the last visible row; cursorPos advances only when the
    * cursor moves.
    */
   private void nextNibble() {
      if (nibble < 16) {
         if (nibble % 2 == 0) {
            cursorX += 9;
         } else {
            cursorX += 6;
         }
         nibble++;
      } else if (topLine + cursorRow < lineCount) {
         nibble = 1;
         cursorX = 5;
         if (cursorRow < visibleLines - 1) {
            cursorY += 14;
            cursorRow++;
         } else {
            topLine++;
         }
      } else {
         return;
      }
      cursorPos++;
   }

   /**
    * The query holds hex glyph indices and is compared only at even positions, so matches start on
    * byte boundaries.
    */
   private void searchBytes(byte query[], int from, int length, int pos) {
      int matchIndex;
      int mismatch = 0;
      if (length <= 0 || pos > hexData.length - 2) {
         return;
      }
      for (matchIndex = pos; matchIndex < hexData.length - 1; matchIndex += 2) {
         mismatch = 0;
         for (int i = 0; i < length; i++) {
            if (hexData[matchIndex + i] != query[i]) {
               mismatch = 1;
               break;
            }
         }
         if (mismatch == 0) {
            // Example: a match at 18 gives nibble 3 and target row 2, so topLine 0, cursorRow 1,
            // cursorY 15 and cursorX 20; matches further down put topLine two rows above the
            // match's row.
            cursorPos = matchIndex;
            nibble = (matchIndex + 1) % 16;
            int targetRow = matchIndex / 16 + 1;
            if (targetRow > 2) {
               topLine = targetRow - 2;
            } else {
               topLine = 0;
            }
            cursorRow = targetRow - topLine - 1;
            cursorY = (matchIndex / 16 - topLine) * 14 + 1;
            cursorX = 5 + (nibble - 1) / 2 * 15 + (nibble - 1) % 2 * 6;
            break;
         }
      }
      // When nothing matches, an alert is shown and the input box reopens so the pattern can be
      // changed.
      if (mismatch != 0) {
         FileManager.alerts.showMessage("Инфо", "Не найдено");
         inputMode = true;
      }
   }

   private void runMenuAction() {
      switch (menu.selected) {
         case 0:
            // Text typed here is turned into a hex pattern and searched for by commandAction.
            inputMode = true;
            FileManager.display.setCurrent(textBox);
            break;
         case 1:
            inputMode = !inputMode;
            break;
         case 2:
            // Find next starts one byte after the cursor.
            searchBytes(inputBuffer, 0, inputLength, cursorPos + 2);
            break;
         case 3:
            editMode = !editMode;
            break;
         case 4:
            byteMode = !byteMode;
            // Entering character mode from a low digit steps back to that byte's high digit.
            if (!byteMode && cursorPos % 2 != 0) {
               prevNibble();
            }
            break;
         case 5:
            // Example: 20 bytes with 20 visible rows give cursorPos 39, topLine 0, cursorRow 2,
            // nibble 40%16 = 8, cursorY 29 and cursorX 56.
            cursorPos = (dataLength << 1) - 1;
            topLine = (lineCount + 2 > visibleLines) ? (cursorPos / 16) - visibleLines + 2 : 0;
            cursorRow = topLine == 0 ? cursorPos / 16 : visibleLines - 2;
            nibble = (dataLength << 1) % 16;
            cursorY = cursorRow * 14 + 1;
            cursorX = 5 + (nibble - 1) / 2 * 15 + (nibble - 1) % 2 * 6;
            // When the last digit ends a row the formula gives nibble 0, so nibble and x are
            // forced to column 16.
            if (cursorPos % 16 == 15) {
               cursorX = 116;
               nibble = 16;
            }
            break;
         case 6:
            cursorX = 5;
            cursorY = 1;
            cursorRow = 0;
            nibble = 1;
            topLine = 0;
            cursorPos = 0;
            break;
         case 7:
            new BaseConverter(new CalcScreen().calcForm);
            break;
         case 8:
            // For a record store the previous screen writes the bytes and the editor closes; for a
            // file they are written under fileName and editing goes on.
            if (isRms) {
               ((RmsScreen) previousScreen).writeRecord(toBytes());
               releaseData();
               MainCanvas.currentScreen = previousScreen;
            } else {
               FileStore.writeFile(fileName, toBytes(), 0, 0);
            }
            break;
      }
      menuOpen = false;
   }

   public final void commandAction(Command command, Displayable screen) {
      // Both OK and the other command return to the canvas with this screen current, before a
      // search can show its message.
      MainCanvas.currentScreen = this;
      FileManager.display.setCurrent(FileManager.listCanvas);
      if (command == okCommand) {
         try {
            if (inputMode) {
               // The text's UTF-8 bytes become two hex glyphs each, up to 50 entries are copied
               // into inputBuffer, and the search runs from the cursor. Example: "A" becomes
               // hexDigits[4], hexDigits[1].
               byte input[] = textBox.getString().getBytes("Utf-8");
               int length = input.length;
               int writeIndex = 0;
               byte encoded[] = new byte[length << 1];
               if (length > 0) {
                  for (int i = 0; i < length; i++) {
                     encoded[writeIndex++] = hexDigits[input[i] >> 4 & 0xF];
                     encoded[writeIndex++] = hexDigits[input[i] & 0xF];
                  }
                  System.arraycopy(encoded, 0, inputBuffer, 0, inputLength = Math.min(length << 1, 50));
                  searchBytes(inputBuffer, 0, inputLength, cursorPos);
               }
               inputMode = false;
            } else {
               // Outside input mode the text overwrites bytes from the cursor, and dataLength
               // grows when writing reaches past the end.
               byte input[] = textBox.getString().getBytes("Utf-8");
               int length;
               if ((length = input.length) > 0) {
                  int writePos = cursorPos;
                  for (int i = 0; i < length; i++) {
                     asciiData[writePos / 2] = (byte) (input[i] > 31 && input[i] < 127 ? input[i] - 32 : 14);
                     hexData[writePos++] = hexDigits[input[i] >> 4 & 0xF];
                     hexData[writePos++] = hexDigits[input[i] & 0xF];
                     if (writePos > dataLength << 1) {
                        dataLength++;
                     }
                  }
               }
            }
         } catch (Exception error) {
            FileManager.alerts.showMessage("Ошибка", error.getMessage());
         }
      }
   }
}
