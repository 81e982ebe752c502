/*
 * Full-screen message that temporarily replaces the current painter and displayable, then restores
 * both on the next key press. show saves what was active before switching the display to the list
 * canvas, and keyPressed puts it back.
 */
package chen;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen implements Painter {
  private String title;
  private String text;
  private Painter previousScreen;
  private Displayable previousDisplayable;

  MessageScreen(String title, String text) {
    this.title = title;
    this.text = text;
  }

  public final void showMessage(String title, String text) {
    this.show(title, text, 17);
  }

  public final void show(String title, String text, int type) {
    this.previousScreen = MainCanvas.currentScreen;
    this.previousDisplayable = FileManager.display.getCurrent();
    this.title = title;
    this.text = text;
    if (this.previousDisplayable != FileManager.listCanvas) {
      FileManager.display.setCurrent(FileManager.listCanvas);
    }
    MainCanvas.currentScreen = this;
    FileManager.listCanvas.repaint();
  }

  public final void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setColor(16711680);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    g.drawString(this.title, MainCanvas.screenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);
    g.drawString(this.text, 0, 50, Graphics.TOP | Graphics.LEFT);
  }

  public final void keyPressed(int keyCode) {
    // If a message was shown while another was already up, the saved painter is this screen
    // itself, so the browser is used instead of staying here.
    if(this.previousScreen == this) this.previousScreen = FileManager.browser;
    MainCanvas.currentScreen = this.previousScreen;
    // Only a different, non-null displayable is restored through the display; otherwise the list
    // canvas is already showing and just needs a repaint.
    if (this.previousDisplayable != FileManager.listCanvas && this.previousDisplayable != null) {
      FileManager.display.setCurrent(this.previousDisplayable);
    } else {
      FileManager.listCanvas.repaint();
    }
  }
  
  public final void keyRepeated(int keyCode) {}
}
