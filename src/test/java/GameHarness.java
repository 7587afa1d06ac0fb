import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Starts GameMIDlet once in MicroEmulator's headless host (classes shared with the tests) and
 * drives the Input canvas frame by frame instead of its own thread.
 */
public final class GameHarness {
   /**
    * Key codes as passed to keyPressed and keyReleased.
    */
   public static final int UP = -1;
   public static final int DOWN = -2;
   public static final int LEFT = -3;
   public static final int RIGHT = -4;
   public static final int FIRE = -5;
   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;
   private static boolean booted;

   public static synchronized void boot() throws Exception {
      if (booted) {
         return;
      }

      // Runs the MIDlet on the system class loader, so its statics are the same ones the tests
      // read.
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
      // Waits at most 100 * 50 ms = 5 s for the MIDlet to start.
      for (int i = 0; i < 100 && GameMIDlet.instance == null; ++i) {
         Thread.sleep(50);
      }

      // Stops the canvas's own loop so that only step() advances frames. The pause lets that loop
      // wind down first.
      Input.getInstance().stop();
      Thread.sleep(300);
      // the title makes the screens (and reads the save summaries) before any game starts
      GameScreen.getInstance();
      // Set last, so a boot that throws is tried again by the next call.
      booted = true;
   }

   public static void frames(int n) {
      for (int i = 0; i < n; ++i) {
         Input.getInstance().step();
      }
   }

   /**
    * A key pressed and released before the next frame.
    */
   public static void press(int keyCode) {
      Input.getInstance().keyPressed(keyCode);
      Input.getInstance().keyReleased(keyCode);
      frames(1);
   }

   public static void hold(int keyCode, int n) {
      Input.getInstance().keyPressed(keyCode);
      frames(n);
      Input.getInstance().keyReleased(keyCode);
   }

   /**
    * A new game in slot 1 on the given scene, played up to the end of the level's intro.
    */
   public static void newGame(int scene) throws Exception {
      boot();
      AlertBox.getInstance().payResult(0);
      GameData.saveSlot = 0;
      GameData.getInstance().resetProgress();
      PlayerData.reset();
      GameData.sceneId = scene;
      Input.setEnabled(true);
      Input.getInstance().setScene(GameScene.getInstance());
      GameScene.getInstance().initOverlay();
      untilPlay();
   }

   /**
    * Runs frames, answering dialogs and story pages with fire, until play (state 1).
    */
   public static void untilPlay() {
      // Gives up silently after 600 frames. A test that never reaches play then fails on its own
      // asserts.
      for (int i = 0; i < 600 && GameScene.state != 1; ++i) {
         if (GameScene.awaitingConfirm || GameScreen.showStory) {
            press(FIRE);
         } else if (GameScene.paused || GameScene.showMapSelect) {
            press(RIGHT_SOFT);
         } else {
            frames(1);
         }
      }
   }

   /**
    * What the scene draws in one frame, the menu page drawn anew: strings and rectangles as
    * "text@x,y" and "rect@x,y,w,h", and frames of the UI set as "ui<frame>@x,y" at their anchor.
    */
   public static Vector drawn() {
      final Vector out = new Vector();
      final Animation ui = GameScreen.uiSet;
      java.awt.Graphics2D awt = new java.awt.image.BufferedImage(240, 320, 1).createGraphics();
      awt.setClip(0, 0, 240, 320);
      // Forces the whole page to be drawn, not only the parts that changed.
      GameScreen.needRedraw = true;
      GameScene.getInstance().render(new J2SEDisplayGraphics(awt, (MutableImage) Image.createImage(240, 320)) {
         public void drawString(String s, int x, int y, int a) {
            out.addElement(s + "@" + x + "," + y);
         }

         public void drawRect(int x, int y, int w, int h) {
            out.addElement("rect@" + x + "," + y + "," + w + "," + h);
         }

         public void drawRegion(Image src, int x0, int y0, int w, int h, int t, int x, int y, int a) {
            // Only frames from the UI set's image are recorded. A frame is matched by its source
            // corner, entries 0 and 1. Entries 4 and 5 are added to give the anchor.
            for (int i = 0; src == ui.image && i < ui.frames.length; ++i) {
               if (ui.frames[i][0] == x0 && ui.frames[i][1] == y0) {
                  out.addElement("ui" + i + "@" + (x + ui.frames[i][4]) + "," + (y + ui.frames[i][5]));
               }
            }
         }
      });
      return out;
   }

   /**
    * Whether the last frame shows, below the title bar, just what the open menu page draws on an
    * empty screen: nothing of an earlier page or popup is left around it.
    */
   public static boolean pageDrawnWhole() throws Exception {
      java.lang.reflect.Field buffer = Input.class.getDeclaredField("buffer");
      buffer.setAccessible(true);
      Image fresh = Image.createImage(240, 320);
      javax.microedition.lcdui.Graphics g = fresh.getGraphics();
      // Pixels the page leaves undrawn keep this fill and differ from any leftover in the game's
      // buffer.
      g.setColor(16711935);
      g.fillRect(0, 0, 240, 320);
      GameScreen.needRedraw = true;
      GameScreen.getInstance().paint(g);
      // Compares rows 30..319 only, so the top 30 rows are ignored.
      int[] shown = new int[240 * 290];
      int[] alone = new int[240 * 290];
      ((Image) buffer.get(Input.getInstance())).getRGB(shown, 0, 240, 0, 30, 240, 290);
      fresh.getRGB(alone, 0, 240, 0, 30, 240, 290);
      return java.util.Arrays.equals(shown, alone);
   }

   public static int keyNum(int digit) {
      // digit is expected in 0..9.
      return Canvas.KEY_NUM0 + digit;
   }
}
