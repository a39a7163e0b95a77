/*
 * Sets the system font on the shared game graphics and draws one string in the given colour,
 * top-anchored, after an optional black shadow.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws one line of text aligned left (0), right (1) or centred (2), with an optional shadow. */
public class TextRenderer {
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public void drawString(String text, int x, int y, int align, int style, int unused, int color, boolean shadow) {
        if (text == null) {
            return;
        }
        Graphics g = GameBase.graphics;
        // Alignment 2 centres the text on x, 1 ends it at x, and any other value starts it there.
        int anchor = Graphics.TOP | (align == 2 ? Graphics.HCENTER : align == 1 ? Graphics.RIGHT : Graphics.LEFT);
        g.setFont(font);
        if (shadow) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
