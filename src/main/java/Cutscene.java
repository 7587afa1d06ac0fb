import javax.microedition.lcdui.Graphics;

/**
 * The level's scripts. A script is a list of commands {op, args...} in GameData.scripts; it runs
 * in GameScene state 6 (the hero waits) or, when it starts with PLAY, alongside play in state 1.
 */
public final class Cutscene {
   public static final int END = 0;
   public static final int DIALOG = 1;
   public static final int SHOP = 2;
   public static final int STORY = 3;
   public static final int STAT_ANIMATION = 4;
   public static final int MAP_SELECT = 5;
   public static final int WEATHER = 6;
   public static final int BANNER = 7;
   public static final int BACKGROUND = 8;
   public static final int SHAKE = 9;
   public static final int BOSS_BAR = 10;
   public static final int QUEST = 11;
   public static final int MARKER = 12;
   public static final int MOVE = 13;
   public static final int WAIT = 14;
   public static final int TRAVEL = 15;
   public static final int END_GAME = 16;
   public static final int PLAY = 17;
   private static Cutscene instance;
   public static boolean active;
   private short[][] script;
   private int pc;
   // the command under way has been started and is waiting to finish
   private boolean waiting;
   private int timer;

   public static Cutscene getInstance() {
      if (instance == null) {
         instance = new Cutscene();
      }

      return instance;
   }

   /**
    * Takes the current level's intro script.
    */
   public final void load() {
      this.begin(GameData.levelInfo[GameData.sceneId][5]);
   }

   /**
    * Starts a script while the level is played; unless it starts with PLAY the hero waits in
    * state 6 until it ends.
    */
   public final void start(int scriptId) {
      this.begin(scriptId);
      // Only the first command decides whether the hero waits in state 6.
      if (this.script[0][0] != PLAY) {
         GameScene.getInstance().setState(6);
      }
   }

   private void begin(int scriptId) {
      this.script = GameData.scripts[scriptId];
      this.pc = 0;
      this.waiting = false;
      active = true;
   }

   /**
    * Runs commands until one has to wait for the player or for time to pass.
    */
   public final void update() {
      while (active) {
         short[] c = this.script[this.pc];
         // A command not yet begun is started; one already begun is polled. pc advances only when
         // it is done, so several instant commands run in one frame.
         if (this.waiting ? !this.finished(c) : !this.begin(c)) {
            return;
         }

         this.waiting = false;
         ++this.pc;
      }
   }

   /**
    * Starts a command; true when it is done at once.
    */
   private boolean begin(short[] c) {
      GameScene scene = GameScene.getInstance();
      GameScreen screen = GameScreen.getInstance();
      // Set before the switch so a command that answers false is polled by finished on later
      // frames; update clears it for instant ones.
      this.waiting = true;
      switch (c[0]) {
      case END:
         this.stop();
         // stop clears active, so the loop in update ends here.
         return false;
      case DIALOG:
         Input.setEnabled(true);
         DialogBox.getInstance().show(5, GameScene.tips[c[1]]);
         return false;
      case SHOP:
         Input.setEnabled(true);
         screen.openShop(c[1], c[2]);
         screen.state = 5;
         return false;
      case STORY:
         Input.setEnabled(true);
         screen.loadStory((byte) c[1], (byte) c[2]);
         return false;
      case STAT_ANIMATION:
         screen.startStatAnimation(c[1], c[2]);
         return false;
      case MAP_SELECT:
         Input.setEnabled(true);
         screen.setupMapSelect();
         return false;
      case WEATHER:
         scene.startWeather((byte) c[1], c[2]);
         return true;
      case BANNER:
         scene.bannerLayer = c[1];
         GameScene.showBanner = true;
         this.timer = c[2];
         return false;
      case BACKGROUND:
         scene.backgroundId = c[1];
         return true;
      case SHAKE:
         scene.shakeFrames = c[1];
         return true;
      case WAIT:
         this.timer = c[1];
         return false;
      case MOVE:
         // updateActors walks the sprite there and sets targetX to -1 on arrival, which is what
         // finished waits for.
         GameScene.sprites[c[1]].targetX = c[2];
         GameScene.sprites[c[1]].targetY = c[3];
         return false;
      case BOSS_BAR:
         // BOSS_BAR waits while a living boss (enemyTypes column 9 is 1) remains, feeding its HP
         // to the bar each frame.
         return false;
      case QUEST:
         // a finished quest (-1) stays finished when a level's intro runs again
         if (GameData.questState[c[1]] != -1) {
            GameData.questState[c[1]] = c[2];
         }
         return true;
      case MARKER:
         GameScene.markers[c[1]][0] = (short) GameData.sceneId;
         GameScene.markers[c[1]][1] = c[2];
         GameScene.markers[c[1]][2] = c[3];
         GameScene.markers[c[1]][3] = c[4];
         return true;
      case TRAVEL:
         // The script ends before travel sets state 0, so the scene loads with no script running.
         this.stop();
         GameData.travel(c[1], c[2], c[3]);
         return false;
      case END_GAME:
         this.stop();
         Input.setEnabled(true);
         DialogBox.getInstance().show(5, "\u606d\u559c\u901a\u5173!".toCharArray());
         scene.setState(4);
         return false;
      default:
         return true;
      }
   }

   /**
    * Whether a command that waits has finished this frame.
    */
   private boolean finished(short[] c) {
      GameScreen screen = GameScreen.getInstance();
      switch (c[0]) {
      case DIALOG:
         return !GameScene.awaitingConfirm;
      case SHOP:
         if (GameScene.paused) {
            GameScreen.needRedraw = true;
            screen.handleShopInput();
            // the shop answers its own dialogs; the scene's dialog update must not close one now
            Input.pressedKeys = 0;
            return false;
         }
         GameScene.requestRedraw();
         return true;
      case STORY:
         screen.updateStory();
         return !GameScreen.showStory;
      case STAT_ANIMATION:
         if (screen.updateStatAnimation()) {
            return false;
         }
         GameScene.showStatAnimation = false;
         GameScene.requestRedraw();
         return true;
      case MAP_SELECT:
         int scene = screen.handleMapSelect();
         if (scene >= 0) {
            // A chosen scene ends the script and travels there; false because there is no next
            // command to run.
            this.stop();
            GameData.travel(scene, GameData.selectedX, GameData.selectedY);
            return false;
         }
         // Closing the map without a choice completes the command, and the script goes on.
         return !GameScene.showMapSelect;
      case BANNER:
         // Counts the timer down once per poll: a timer of 30 finishes on the 30th poll.
         if (--this.timer > 0) {
            return false;
         }
         GameScene.showBanner = false;
         return true;
      case BOSS_BAR:
         for (int i = 0; i < GameScene.effectCount; ++i) {
            Effect e = GameScene.effects[i];
            if (e.kind >= 0 && GameData.enemyTypes[e.kind][9] == 1 && e.isAlive()) {
               GameScene.getInstance().setBar(e.currentHp, e.getStat((byte) 7));
               return false;
            }
         }
         return true;
      case MOVE:
         return GameScene.sprites[c[1]].targetX < 0;
      case WAIT:
         // WAIT 20 finishes on the 20th poll after it starts.
         return --this.timer <= 0;
      default:
         // Unknown ops, PLAY among them, are passed over at once.
         return true;
      }
   }

   private void stop() {
      active = false;
      Input.setEnabled(true);
      // Only a script that holds the hero returns it to play; one started with PLAY leaves the
      // state alone.
      if (GameScene.state == 6) {
         GameScene.getInstance().setState(1);
      }
   }

   /**
    * Walks the actors a script has sent somewhere, 3 pixels a frame.
    */
   public final void updateActors() {
      for (int i = 0; i < GameScene.spriteCount; ++i) {
         Sprite s = GameScene.sprites[i];
         if (s.targetX >= 0) {
            // Within 3 pixels (x plus y distance) the actor snaps onto the target, ends the MOVE
            // and goes back to action 0.
            if (Math.abs(s.targetX - s.baseX) + Math.abs(s.targetY - s.baseY) <= 3) {
               s.setPosition(s.targetX, s.targetY);
               s.targetX = -1;
               s.setAction(s.actionFor(0));
            } else if (s.isEffect) {
               ((Effect) s).moveToward(s.targetX, s.targetY, 3);
            }
         }
      }
   }

   /**
    * Letterbox bars while a script holds the hero.
    */
   public final void render(Graphics g) {
      g.setColor(0);
      // 16-pixel bars at the top and bottom of the 240 by 320 screen.
      g.fillRect(0, 0, 240, 16);
      g.fillRect(0, 304, 240, 16);
   }
}
