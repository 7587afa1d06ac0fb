import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: glyph text from the glyph bitmap set, numbers and symbols in the MIDP
 * font, frames, layers, panels, and a software clip that Animation drawing obeys.
 */
public final class Draw {
   public static final int GLYPH_SIZE = 12;
   private static final String SYMBOLS = "+-/x%:";
   // number colours by style
   private static final int[] STYLE_COLORS = new int[]{16777215, 6043685, 65280, 16711680, 16705972, 16777215, 16777215};
   private static Image glyphs;
   private static Image[] layers = new Image[16];
   public static boolean clipping;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;

   public static void setClipping(boolean on) {
      clipping = on;
   }

   public static void setClip(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      // Negative sizes clamp to zero, so a box off the edge clips everything away.
      clipWidth = width < 0 ? 0 : width;
      clipHeight = height < 0 ? 0 : height;
   }

   /**
    * Draws one glyph of the glyph set with its top-left corner at x, y.
    */
   public static void drawGlyph(Graphics g, int glyph, int style, int x, int y) {
      if (glyphs == null) {
         glyphs = RandomUtil.loadImage("/u/font");
         if (glyphs == null) {
            return;
         }
      }

      // Glyph ids run row by row: in a 120-pixel-wide image (10 columns), glyph 23 sits at 36, 24.
      int columns = glyphs.getWidth() / GLYPH_SIZE;
      if (glyph < 0 || glyph >= columns * (glyphs.getHeight() / GLYPH_SIZE)) {
         return;
      }

      g.drawRegion(glyphs, glyph % columns * GLYPH_SIZE, glyph / columns * GLYPH_SIZE, GLYPH_SIZE, GLYPH_SIZE, 0, x, y, 20);
   }

   /**
    * Glyph text. Anchor 0 is top-left, 1 left and centred vertically, 2 centred both ways, 3
    * centred horizontally from the top.
    */
   public static void drawSprite(Graphics g, short[] text, int style, int x, int y, int anchor) {
      if (text == null) {
         return;
      }

      if (anchor >= 2) {
         // Centres on x: five glyphs are 60 pixels wide, so x moves left by 30.
         x -= text.length * GLYPH_SIZE >> 1;
      }

      if (anchor == 1 || anchor == 2) {
         y -= GLYPH_SIZE >> 1;
      }

      for (int i = 0; i < text.length; ++i) {
         drawGlyph(g, text[i], style, x + i * GLYPH_SIZE, y);
      }
   }

   /**
    * A MIDP string; an anchor with VCENTER (2) centres the line on y.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setFont(FontUtil.font);
      g.setColor(color);
      if ((anchor & 2) != 0) {
         // MIDP drawString does not take VCENTER, so it becomes TOP with y raised by half the line
         // height.
         anchor = anchor & ~2 | 16;
         y -= FontUtil.textOffset;
      } else if ((anchor & 112) == 0) {
         anchor |= 16;
      }

      // With no horizontal anchor (LEFT, HCENTER or RIGHT, mask 13) the text defaults to LEFT;
      // drawString needs both.
      if ((anchor & 13) == 0) {
         anchor |= 4;
      }

      g.drawString(text, x, y, anchor);
   }

   public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
      drawText(g, String.valueOf(value), x, y, anchor, STYLE_COLORS[style % STYLE_COLORS.length]);
   }

   public static void drawSymbol(Graphics g, int symbol, int x, int y, int style, int anchor) {
      // symbol indexes SYMBOLS and must be 0 to 5.
      drawText(g, SYMBOLS.substring(symbol, symbol + 1), x, y, anchor, STYLE_COLORS[style % STYLE_COLORS.length]);
   }

   public static void drawRatio(Graphics g, int value, int max, int x, int y) {
      drawText(g, value + "/" + max, x, y, 17, 16777215);
   }

   /**
    * A frame of one of the game's animations: bank 0 the item tiles, 1 the HUD, 2 the UI set.
    */
   public static void drawFrame(Graphics g, int bank, int frame, int x, int y) {
      Animation animation = bank == 0 ? GameScreen.tileSet : (bank == 1 ? GameData.hud : GameScreen.uiSet);
      if (animation != null) {
         animation.draw(g, frame, x, y);
      }
   }

   /**
    * A two-tone separator line of the given length, across or down.
    */
   public static void drawFrame(Graphics g, int x, int y, int length, boolean horizontal) {
      g.setColor(10385735);
      g.fillRect(x, y, horizontal ? length : 1, horizontal ? 1 : length);
      g.setColor(15914139);
      // The second tone is one pixel below a horizontal line or right of a vertical one.
      g.fillRect(horizontal ? x : x + 1, horizontal ? y + 1 : y, horizontal ? length : 1, horizontal ? 1 : length);
   }

   /**
    * Layer 0 is the plain backdrop; a higher id is the full-screen picture /u/l<id>.
    */
   public static void drawLayer(Graphics g, int id, int x, int y, int width, int height) {
      // Layer images load on first use and are cached; a load that fails is tried again on the
      // next call.
      if (id > 0 && id < layers.length && layers[id] == null) {
         layers[id] = RandomUtil.loadImage("/u/l" + id);
      }

      if (id > 0 && id < layers.length && layers[id] != null) {
         g.setClip(x, y, width, height);
         g.drawImage(layers[id], x, y, 20);
         // Resets to the full 240 by 320 screen, not to the caller's clip.
         g.setClip(0, 0, 240, 320);
      } else {
         fillColor(g, 0, x, y, width, height);
      }
   }

   public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
      if (image != null) {
         g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }
   }

   public static void fillPanel(Graphics g, int x, int y, int width, int height) {
      fillColor(g, 15914139, x, y, width, height);
      g.setColor(10385735);
      // width - 1 and height - 1 keep the outline inside the filled area.
      g.drawRect(x, y, width - 1, height - 1);
   }

   public static void fillColor(Graphics g, int color, int x, int y, int width, int height) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }
}
