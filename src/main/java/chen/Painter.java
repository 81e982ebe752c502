/*
 * Contract for a screen that paints itself and handles key presses and repeats.
 */
package chen;

import javax.microedition.lcdui.Graphics;

public interface Painter
{
    void paint(Graphics g);

    void keyPressed(int key);

    void keyRepeated(int key);
}
