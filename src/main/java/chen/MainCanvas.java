/*
 * Full-screen canvas that forwards painting and key events to whichever Painter sits in the static
 * currentScreen field; screens switch by assigning that field and repainting, and they read the
 * stored screen size for layout.
 */
package chen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
  static int screenWidth;
  static int screenHeight;
  static Font font;
  static Painter currentScreen;

  MainCanvas(Painter painter) {
    this.setFullScreenMode(true);
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    currentScreen = painter;
  }

  public final void paint(Graphics g) {
    currentScreen.paint(g);
  }

  public final void keyPressed(int keyCode) {
    currentScreen.keyPressed(keyCode);
  }
  
  public final void keyRepeated(int keyCode) {
    currentScreen.keyRepeated(keyCode);
  }
}
