import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.PayCanvas;

/**
 * The purchase prompt in front of the SMS billing screen. Confirming hands the purchase to
 * PayCanvas; Input.updateSmsPay brings the outcome back, and the reward is granted only for a
 * reported success. The result is 1 for bought and 3 for not bought.
 */
public final class AlertBox {
   public static final int TYPE_CONFIRM = 0;
   public static final int TYPE_INFO = 1;
   public static final int reviveMessage = 2;
   public static final int purchaseMessage = 3;
   public static final int GOLD_REWARD = 10000;
   private static final String[] TITLES = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u5ba2\u670d\u7535\u8bdd 4006125880", "\u539f\u5730\u590d\u6d3b", "\u8d2d\u4e70\u91d1\u94b1"};
   private static AlertBox instance;
   private static int result;
   private boolean open;
   private boolean paying;
   private int kind;
   private int price;

   public static AlertBox getInstance() {
      if (instance == null) {
         instance = new AlertBox();
      }

      return instance;
   }

   public static int getResult() {
      return result;
   }

   /**
    * Opens the prompt for a purchase of the given kind at n yuan.
    */
   public final void show(int kind, int n) {
      this.kind = kind;
      this.price = n;
      this.open = true;
      this.paying = false;
      // Result 0 means the prompt is still open; getResult reads 1 or 3 only after close.
      result = 0;
   }

   public final boolean isOpen() {
      return this.open;
   }

   /**
    * Fire or left soft buys (TYPE_INFO only closes), right soft declines.
    */
   public final void update() {
      // While the billing screen is up, keys are ignored so a second press cannot start another
      // payment; close clears paying.
      if (this.paying) {
         return;
      }

      // TYPE_INFO closes on key set 12304, the same fire-or-soft set DialogBox waits on; other
      // kinds decline only on 8192.
      if (Input.isPressed(this.kind == TYPE_INFO ? 12304 : 8192)) {
         this.close(3);
      } else if (Input.isPressed(4112)) {
         // Set before the billing screen is shown, so update returns early until payResult comes
         // back.
         this.paying = true;
         PayCanvas pay = new PayCanvas(GameMIDlet.instance, Input.getInstance(), "1001", "2001", "3001", "pay", 240, 320, false);
         pay.paySms(false, this.kind, TITLES[this.kind], TITLES[this.kind], this.price, 9554873, 0, '\n', String.valueOf(this.kind + 1), "midp2", false, null);
         Display.getDisplay(GameMIDlet.instance).setCurrent(pay);
      }

      // Clears the press so the screen underneath does not act on it in the same frame.
      Input.pressedKeys = 0;
   }

   /**
    * The billing screen's outcome: 1 is paid.
    */
   public final void payResult(int paid) {
      if (paid == 1) {
         if (this.kind == reviveMessage) {
            // A revive refills HP to stat 7, the maximum HP that Effect starts a fighter with.
            PlayerData.player.currentHp = PlayerData.player.getStat((byte) 7);
         } else {
            PlayerData.addGold(GOLD_REWARD);
         }
      }

      // Any outcome other than 1 counts as not bought (3), so a failed or cancelled payment grants
      // nothing.
      this.close(paid == 1 ? 1 : 3);
   }

   private void close(int outcome) {
      result = outcome;
      this.open = false;
      this.paying = false;
      Input.getInstance().clear();
      GameScene.requestRedraw();
      GameScreen.needRedraw = true;
   }

   public final void render(Graphics g) {
      GameScreen.getInstance().drawShape(g, 7, 30, 110, 180, 100);
      Draw.drawText(g, TITLES[this.kind], 120, 130, 17, 16777215);
      if (this.kind != TYPE_INFO) {
         Draw.drawText(g, this.price + "\u5143", 120, 150, 17, 16705972);
         Draw.drawText(g, "\u786e\u5b9a", 36, 204, 36, 16777215);
      }

      Draw.drawText(g, "\u8fd4\u56de", 204, 204, 40, 16777215);
   }
}
