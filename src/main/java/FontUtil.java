import javax.microedition.lcdui.Font;

/**
 * The MIDP font the game writes its plain strings with, and its metrics.
 */
public final class FontUtil {
   /**
    * A single font for all plain text, so the metrics below match what drawText draws.
    */
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final int lineHeight = font.getHeight();
   public static final int charWidth = font.charWidth('\u4e2d');
   // drawString at y - textOffset puts the glyphs' middle on y
   public static final int textOffset = lineHeight >> 1;
}
