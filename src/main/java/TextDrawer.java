import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts. The bitmap font was never shipped, so every font number is drawn with
 * one small system font in one colour that reads on the black menus, the grey dialogs and the
 * white level overlay.
 */
public final class TextDrawer {
    public static final int TEXT_COLOR = 0xFF4000;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int measure(String text, int font) {
        return FONT.stringWidth(text);
    }

    /**
     * Breaks the text at spaces into lines no wider than width and draws them one under another.
     * The anchor places the whole block; drawString itself would refuse VCENTER.
     */
    public static void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && measure(joined, font) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);

        int lineHeight = FONT.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.size() * lineHeight / 2;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int color = g.getColor();
        Font callerFont = g.getFont();
        g.setColor(TEXT_COLOR);
        g.setFont(FONT);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * lineHeight, horizontal | Graphics.TOP);
        }
        g.setFont(callerFont);
        g.setColor(color);
    }
}
