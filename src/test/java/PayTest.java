/*
 * Drives the purchase flow end to end, from a game situation that opens the purchase alert to the
 * billing screen and back to play. Running out of gold for an upgrade or chest, or dying, opens
 * AlertBox; confirming it makes a PayCanvas current, and the tests press its soft keys by
 * reflection and poll its private state. Whether billing succeeds is set through
 * connection.Connector.setPaid, which the @After step clears along with the shown screen. The rule
 * tests build a PayCanvas directly against a Sink and check the chosen channel, the per-item
 * counts in the "payrule" store and line breaking. Since PayCanvas changes state on its own
 * thread, each step waits with await rather than a fixed delay.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.PayCanvas;
import com.SmsPay;

/**
 * The purchase prompt, the SMS billing screen and the billing stand-in. PayCanvas runs its own
 * thread (50 ms a frame), so the tests poll for its states.
 */
public class PayTest {
   @BeforeClass
   public static void boot() throws Exception {
      // Boots the harness once for the class; the game state is static and shared, so the flow
      // tests each start with newGame.
      GameHarness.boot();
      // its first use resets the game data, which would undo newGame's scene
      GameScreen.getInstance();
   }

   @After
   public void unpaid() {
      // Clearing the flag makes every send fail until a test sets it again, which
      // failedPurchaseResumesTheGame and the count test rely on.
      connection.Connector.setPaid(false);
      // Puts the game's canvas back in case a test left a billing screen current.
      Display.getDisplay(GameMIDlet.instance).setCurrent(Input.getInstance());
   }

   /** The game's side of PayCanvas in the rule tests: keeps the last reported result. */
   static final class Sink extends Canvas implements SmsPay {
      /**
       * -1 means nothing reported yet; reported() sets it back to -1 after each check so a second
       * report of the same value is not confused with the first.
       */
      volatile int result = -1;

      public void updateSmsPay(int r) {
         this.result = r;
      }

      protected void paint(Graphics g) {
      }
   }

   private static void await(String what, BooleanSupplier done) throws Exception {
      // Polls up to 300 times at 50 ms, about 15 seconds, stopping early once the condition holds.
      for (int i = 0; i < 300 && !done.getAsBoolean(); ++i) {
         Thread.sleep(50);
      }

      // Checks once more after the loop, so a timeout fails with the given message.
      assertTrue(what, done.getAsBoolean());
   }

   private static Object current() {
      return Display.getDisplay(GameMIDlet.instance).getCurrent();
   }

   /**
    * A null o reads a static field such as newSmsNo, maxSendCount or isSendFirst; checked
    * exceptions are wrapped so the helper can be called inside BooleanSupplier lambdas.
    */
   private static Object field(Object o, String name) {
      try {
         Field f = PayCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static void awaitState(PayCanvas p, int s) throws Exception {
      // The field value is unboxed from Integer before the comparison with s.
      await("billing state " + s, () -> (Integer) field(p, "state") == s);
   }

   /** A raw key code on the billing screen (-6 left soft, -7 right soft), one frame apart. */
   private static void key(PayCanvas p, int code) throws Exception {
      // 60 ms is slightly more than one 50 ms frame, so the canvas thread handles the previous key
      // before this one; keyPressed is protected, hence the reflective call.
      Thread.sleep(60);
      Method m = PayCanvas.class.getDeclaredMethod("keyPressed", int.class);
      m.setAccessible(true);
      m.invoke(p, code);
   }

   /** Confirms the open alert and returns the billing screen it shows. */
   private static PayCanvas confirm() throws Exception {
      assertTrue(AlertBox.getInstance().isOpen());
      GameHarness.press(GameHarness.LEFT_SOFT);
      // The switch to the billing screen and its STATE_SHOW are awaited separately because
      // PayCanvas sets its state on its own thread after it is made current.
      await("billing screen shown", () -> current() instanceof PayCanvas);
      PayCanvas p = (PayCanvas) current();
      awaitState(p, PayCanvas.STATE_SHOW);
      return p;
   }

   /** The alert is closed and the game's canvas is shown again. */
   private static void resumed() throws Exception {
      await("game resumed", () -> !AlertBox.getInstance().isOpen() && current() == Input.getInstance());
      // Three frames of sleep let the billing thread end before one game frame is run to act on
      // the result.
      Thread.sleep(150);
      GameHarness.frames(1);
   }

   /** Pays through the billing screen: no SMS centre here, so two messages. */
   private static void pay() throws Exception {
      // Set before confirming so both sends succeed: the first LEFT_SOFT sends and reaches
      // STATE_SENDSECONG, the second reaches STATE_SUCCESS, the third leaves the screen.
      connection.Connector.setPaid(true);
      PayCanvas p = confirm();
      key(p, -6);
      awaitState(p, PayCanvas.STATE_SENDSECONG);
      assertEquals("the second message goes to the confirmation number", "1065800810125775", field(null, "newSmsNo"));
      key(p, -6);
      awaitState(p, PayCanvas.STATE_SUCCESS);
      key(p, -6);
      resumed();
      // Result 1 is what a completed payment leaves in AlertBox, against 3 when billing fails or
      // is declined.
      assertEquals(1, AlertBox.getResult());
   }

   private static void death() {
      // Zero HP is noticed on the next frame; FIRE then closes the death message, which opens the
      // revive purchase alert.
      PlayerData.player.currentHp = 0;
      GameHarness.frames(1);
      GameHarness.press(GameHarness.FIRE);
   }

   /** Opens the chest in scene 1 with no gold: yes, then the "not enough gold" dialog. */
   private static void chestWithoutGold() {
      PlayerData.gold = 0;
      // This spot is inside the chest's trigger area in scene 1; the last press closes the
      // not-enough-gold message and leaves the purchase alert open for confirm().
      PlayerData.player.setPosition(240, 308);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.FIRE);
   }

   /** Character menu, upgrade page, first row, with no gold: the "not enough gold" dialog. */
   private static void upgradeWithoutGold() {
      PlayerData.gold = 0;
      // LEFT_SOFT opens the character menu and the two RIGHT presses move to the upgrade page; the
      // FIRE presses end with the purchase alert open.
      GameHarness.press(GameHarness.LEFT_SOFT);
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.press(GameHarness.RIGHT);
      for (int i = 0; i < 4; ++i) {
         GameHarness.press(GameHarness.FIRE);
      }
   }

   @Test
   public void failedPurchaseResumesTheGame() throws Exception {
      GameHarness.newGame(1);
      upgradeWithoutGold();
      PayCanvas p = confirm();
      // The flag is still false from the @After step, so this send fails; RIGHT_SOFT (-7) then
      // leaves the failure screen.
      key(p, -6);
      awaitState(p, PayCanvas.STATE_FAILURE);
      key(p, -7);
      resumed();
      assertEquals(3, AlertBox.getResult());
      assertEquals(0, PlayerData.gold);
      assertFalse(GameScene.showAlert);
      // Two RIGHT_SOFT presses back out of the menu pages to play state 1, showing input was not
      // left blocked by the alert.
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals("the menu answers keys again", 1, GameScene.state);
   }

   @Test
   public void paidChestAlertGivesGold() throws Exception {
      GameHarness.newGame(1);
      chestWithoutGold();
      // Paying from the chest's alert turns zero gold into exactly AlertBox.GOLD_REWARD and
      // returns to play.
      pay();
      assertEquals(AlertBox.GOLD_REWARD, PlayerData.gold);
      assertEquals(1, GameScene.state);
   }

   @Test
   public void paidReviveRestoresHpInPlace() throws Exception {
      GameHarness.newGame(1);
      Effect hero = PlayerData.player;
      hero.setPosition(200, 240);
      death();
      pay();
      // HP goes back to getStat(7), the value a save point also restores, while baseX stays at
      // 200, unlike a declined death which reloads the save.
      assertEquals(hero.getStat((byte) 7), hero.currentHp);
      assertEquals(200, hero.baseX);
      assertEquals(1, GameScene.state);
   }

   @Test
   public void infoEntryOnlyInforms() throws Exception {
      GameHarness.newGame(2);
      PlayerData.gold = 5;
      // In scene 2 RIGHT_SOFT and FIRE open an entry whose alert closes on a plain FIRE without
      // starting billing.
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.press(GameHarness.FIRE);
      assertTrue(AlertBox.getInstance().isOpen());
      GameHarness.press(GameHarness.FIRE);
      assertFalse(AlertBox.getInstance().isOpen());
      assertSame("no billing screen", Input.getInstance(), current());
      assertEquals(5, PlayerData.gold);
      GameHarness.frames(1);
      assertEquals(0, GameScreen.getInstance().state);
   }

   private static void setStatic(String name, boolean b) throws Exception {
      Field f = PayCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      // The flag is static, so it carries over between tests unless set here.
      f.setBoolean(null, b);
   }

   private static PayCanvas canvas(Sink sink) {
      // "payrule" is the same store name the count test passes to dbInit, so both read one record
      // store.
      return new PayCanvas(GameMIDlet.instance, sink, "1001", "2001", "3001", "payrule", 240, 320, false);
   }

   /** PayCanvas has reported r and its thread has ended. */
   private static void reported(Sink sink, int r) throws Exception {
      await("reported " + r, () -> sink.result == r);
      Thread.sleep(150);
      // Clearing after the sleep keeps a later reported() from matching a stale value.
      sink.result = -1;
   }

   @Test
   public void paySmsWarnsOrPicksTheChannelBySmsCentre() throws Exception {
      Sink sink = new Sink();
      PayCanvas p = canvas(sink);
      // With the ninth argument empty here, or the tenth null below, paySms stops at STATE_WARNING
      // without picking a channel.
      p.paySms(false, 0, "p", "d", 4, 0, 0, '\n', "", "m1", true, null);
      assertEquals(PayCanvas.STATE_WARNING, field(p, "state"));
      p.paySms(false, 0, "p", "d", 4, 0, 0, '\n', "7", null, true, null);
      assertEquals(PayCanvas.STATE_WARNING, field(p, "state"));
      setStatic("isSendFirst", false);
      // {SMS centre, message text, yuan a message, messages for 4 yuan}
      String[][] cases = {
         {"+8613800100500", "8888 2001 1001", "1", "4"},
         {"+8613010112500", "62151", "2", "2"},
         {"+8613800271500", "QW01TX 2001 3001 1001 7 m1", "2", "2"},
         {"+8613900000000", "040#2001 3001 1001 7 m1", "4", "1"}
      };
      // Each centre selects text and price, and the count is 4 yuan over the price: 4/1 = 4, 4/2 =
      // 2 for the next two rows, 4/4 = 1 for the last.
      for (int i = 0; i < cases.length; ++i) {
         String[] c = cases[i];
         p.paySms(false, 0, "p", "d", 4, 0, 0, '\n', "7", "m1", true, c[0]);
         assertEquals(c[0], "10086", PayCanvas.newSmsNo);
         assertEquals(c[0], c[1], PayCanvas.newSmsText);
         assertEquals(c[0], Integer.parseInt(c[2]), PayCanvas.SMS_MONEY_SIZE);
         assertEquals(c[0], Integer.parseInt(c[3]), field(null, "maxSendCount"));
         assertEquals("two messages only for the new channel", i == cases.length - 1, field(null, "isSendFirst"));
      }

      // no SMS centre known: the new channel at 2 yuan, in one charge
      p.paySms(false, 0, "p", "d", 2, 0, 0, '\n', "7", "m1", true, "");
      assertEquals("020#2001 3001 1001 7 m1", PayCanvas.newSmsText);
      assertEquals(1, field(null, "maxSendCount"));
      assertEquals(true, field(null, "isSendFirst"));
      // RIGHT_SOFT on the shown screen gives up, and the sink receives 0.
      key(p, -7);
      reported(sink, 0);
   }

   @Test
   public void sentCountKeptPerItemAndResetUnlessOneOff() throws Exception {
      Sink sink = new Sink();
      PayCanvas p = canvas(sink);
      // Item index 4 is counted in record 5 and index 5 in record 6, one past the index.
      setStatic("isSendFirst", false);
      // 2 yuan at 1 yuan a message: two messages, counted in record 5
      p.paySms(false, 4, "p", "d", 2, 0, 0, '\n', "7", "m1", true, "+8613800100500");
      // This first send fails since the flag is still false; LEFT_SOFT on the failure screen
      // retries once the flag is set.
      key(p, -6);
      awaitState(p, PayCanvas.STATE_FAILURE);
      connection.Connector.setPaid(true);
      key(p, -6);
      awaitState(p, PayCanvas.STATE_SUCCESS);
      assertEquals("retry sent it", 1, p.dbInit("payrule", 5));
      // After the first of two messages the screen returns to STATE_SHOW for the second; the count
      // reaching 2 reports 1 and the record goes back to 0 because the item is not one-off.
      key(p, -6);
      awaitState(p, PayCanvas.STATE_SHOW);
      key(p, -6);
      awaitState(p, PayCanvas.STATE_SUCCESS);
      assertEquals(2, p.dbInit("payrule", 5));
      key(p, -6);
      reported(sink, 1);
      assertEquals("bought: the count starts again", 0, p.dbInit("payrule", 5));

      // a one-off item keeps its count and is not sold twice
      p.paySms(true, 5, "p", "d", 1, 0, 0, '\n', "7", "m1", true, "+8613800100500");
      key(p, -6);
      awaitState(p, PayCanvas.STATE_SUCCESS);
      key(p, -6);
      reported(sink, 1);
      assertEquals(1, p.dbInit("payrule", 6));
      // With record 6 already at 1 for a one-off item, paySms goes straight to STATE_BOUGHT_TIP,
      // and leaving it reports 0.
      p.paySms(true, 5, "p", "d", 1, 0, 0, '\n', "7", "m1", true, "+8613800100500");
      assertEquals(PayCanvas.STATE_BOUGHT_TIP, field(p, "state"));
      key(p, -7);
      reported(sink, 0);
   }

   @Test
   public void subStringsBreakAtTheFlagAndBeforeTheOverflow() {
      Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // w fits exactly three wide characters, so seven of them split 3, 3 and 1; two flags in a
      // row give an empty line; "abcdef" at the width of "abcd" breaks after the fourth letter.
      int w = f.stringWidth("\u7231\u7231\u7231");
      assertArrayEquals(new String[]{"\u7231\u7231\u7231", "\u7231\u7231\u7231", "\u7231"}, PayCanvas.getSubStrings("\u7231\u7231\u7231\u7231\u7231\u7231\u7231", f, w, '\n'));
      assertArrayEquals(new String[]{"ab", "", "\u7231"}, PayCanvas.getSubStrings("ab\n\n\u7231", f, 200, '\n'));
      assertArrayEquals(new String[]{"abcd", "ef"}, PayCanvas.getSubStrings("abcdef", f, f.stringWidth("abcd"), '\n'));
   }
}
