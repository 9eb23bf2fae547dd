import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text on FireSpiritGame.offscreenGraphics with the phone's fonts, outlined in black so it
 * reads on any backdrop. Styles: 1 small, 2 medium, 3 large bold (titles and highlights), 4
 * medium bold (menu entries). Align: 0 left of x, 1 centred on x, 2 right of x; y is the top.
 */
public final class TextRenderer {
    public static final int textHeight = 13;
    /** Height of a menu highlight; drawMenu spaces its entries 24 px apart. */
    public static final int lineHeight = 18;

    private static final Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    private static final int[] colours = {0xffffff, 0xffffff, 0xffffff, 0xffd040, 0xc0c0c0};

    public static void draw(String text, int x, int y, int style, int align) {
        drawClipped(text, x, y, style, align, 0, 0, 240, 320);
    }

    /** Draws only the part of the text inside the clip rectangle. */
    public static void drawClipped(String text, int x, int y, int style, int align, int clipX, int clipY,
                                   int clipW, int clipH) {
        Graphics g = FireSpiritGame.offscreenGraphics;
        g.setClip(clipX, clipY, clipW, clipH);
        g.setFont(fonts[style]);
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colours[style]);
        g.drawString(text, x, y, anchor);
        g.setClip(0, 0, 240, 320);
    }

    public static int width(String text, int style) {
        return fonts[style].stringWidth(text);
    }
}
