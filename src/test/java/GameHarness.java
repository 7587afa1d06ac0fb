import javax.microedition.lcdui.Canvas;

/**
 * Starts GameMIDlet once in MicroEmulator's headless host (classes shared with the tests) and
 * drives the Input canvas frame by frame instead of its own thread.
 */
public final class GameHarness {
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

      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
      for (int i = 0; i < 100 && GameMIDlet.instance == null; ++i) {
         Thread.sleep(50);
      }

      Input.getInstance().stop();
      Thread.sleep(300);
      // the title makes the screens (and reads the save summaries) before any game starts
      GameScreen.getInstance();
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
      for (int i = 0; i < 600 && GameScene.state != 1; ++i) {
         if (GameScene.awaitingConfirm || GameScreen.mapLoading) {
            press(FIRE);
         } else if (GameScene.paused || GameScene.showSpecial) {
            press(RIGHT_SOFT);
         } else {
            frames(1);
         }
      }
   }

   public static int keyNum(int digit) {
      return Canvas.KEY_NUM0 + digit;
   }
}
