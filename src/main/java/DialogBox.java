/*
 * Keeps one shared dialog whose state other classes read through GameScene flags. show and
 * showItemInfo raise awaitingConfirm, update lowers it on a key press, and renderConfirm draws
 * either wrapped text or a chest's item list. Whichever of text or chestType was set last decides
 * what renderConfirm shows. showMessage instead raises showDialog for a short message, which
 * render counts down on each call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Modal text that waits for fire or a soft key (12304), a chest's contents, and a timed banner.
 */
public final class DialogBox {
   private static DialogBox instance;
   private char[] text;
   // the chest type whose contents are listed, or -1
   private int chestType = -1;
   private String message;
   private int messageFrames;

   public static DialogBox getInstance() {
      if (instance == null) {
         instance = new DialogBox();
      }

      return instance;
   }

   /**
    * Clears chestType so renderConfirm takes the text branch; chars must be non-null there, since
    * renderConfirm reads its length.
    */
   public final void show(int style, char[] chars) {
      this.text = chars;
      this.chestType = -1;
      GameScene.awaitingConfirm = true;
   }

   public final void showItemInfo(int type) {
      this.text = null;
      this.chestType = type;
      GameScene.awaitingConfirm = true;
   }

   public final void update() {
      if (GameScene.awaitingConfirm && Input.isPressed(12304)) {
         GameScene.awaitingConfirm = false;
         GameScene.requestRedraw();
         GameScreen.needRedraw = true;
      }
   }

   public final void renderConfirm(Graphics g) {
      GameScreen screen = GameScreen.getInstance();
      // The panel grows 20 pixels per listed item; for example, chest type 0 has three items,
      // giving a height of 24 + 60 = 84.
      if (this.chestType >= 0) {
         short[][] contents = GameData.chestContents[this.chestType];
         screen.drawShape(g, 7, 30, 110, 180, 24 + contents.length * 20);

         for (int i = 0; i < contents.length; ++i) {
            screen.drawItemCard(g, contents[i][0], contents[i][1], 42, 120 + i * 20, contents[i][2], 0);
         }

         return;
      }

      screen.drawShape(g, 7, 30, 120, 180, 80);
      g.setFont(FontUtil.font);
      g.setColor(16777215);
      int line = 0;
      int start = 0;
      int width = 0;

      // wraps the text at 160 pixels
      for (int i = 0; i <= this.text.length; ++i) {
         // Adds the next character's width before testing, so the character that overflows starts
         // the next line. With 12-pixel characters, 13 fit (156), and the 14th (168) breaks; i ==
         // length flushes whatever is left.
         if (i == this.text.length || (width += FontUtil.font.charWidth(this.text[i])) > 160) {
            g.drawChars(this.text, start, i - start, 120, 132 + line * (FontUtil.lineHeight + 2), 17);
            ++line;
            start = i;
            width = i < this.text.length ? FontUtil.font.charWidth(this.text[i]) : 0;
         }
      }
   }

   public final void showMessage(String s, int frames) {
      this.message = s;
      this.messageFrames = frames;
      GameScene.showDialog = true;
   }

   public final void render(Graphics g) {
      GameScreen.getInstance().drawShape(g, 7, 60, 40, 120, 24);
      Draw.drawText(g, this.message, 120, 52, 3, 16705972);
      // Counts down once per render call, so frames counts drawn frames; at zero it lowers
      // showDialog.
      if (--this.messageFrames <= 0) {
         GameScene.showDialog = false;
      }
   }
}
