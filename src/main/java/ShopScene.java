/*
 * Runs the title menus as a state machine. update reads keys and moves between the sound choice
 * (0), the button list (1), the save-slot page (2), the overwrite confirmation (3), volume (4),
 * help (5) and the info list (6). render asks GameScreen to draw the page for the current state.
 * selected is the highlighted entry and row is the confirm choice or scroll offset. Starting a
 * game hands the Input canvas to GameScene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title scene: the sound choice, then the button list of new game, continue, volume, help,
 * about and exit. New game and continue pick a save slot.
 */
public final class ShopScene implements Scene {
   private static ShopScene instance;
   public static final String[] menuLabels = new String[]{"MIDP 2.0", "240x320", "v1.0"};
   // button labels in glyph ids: new game, continue, volume, help, about, exit
   public static final short[][] icons = new short[][]{{320, 321}, {322, 323}, {324, 325}, {326, 327}, {328, 329}, {330, 331}};
   // a game was left for the title: its level and music are released
   public static boolean gameLeft;
   // the sound choice has been made
   public boolean ready;
   private int state;
   private int selected;
   private int row;
   private boolean continuing;

   public static ShopScene getInstance() {
      if (instance == null) {
         instance = new ShopScene();
      }

      return instance;
   }

   /**
    * Before the sound choice is made every page leads back to it.
    */
   public final void setState(int s) {
      this.state = this.ready ? s : 0;
      this.selected = 0;
      this.row = 0;
   }

   public final void update() {
      GameScreen.getInstance();
      // The flag is cleared before the release, so the level and music are let go once per return
      // from a game.
      if (gameLeft) {
         gameLeft = false;
         GameScene.getInstance().release();
         Transition.prepare();
      }

      switch (this.state) {
      case 0:
         this.choose(2);
         if (Input.isPressed(4112)) {
            VolumeControl.volume = this.selected == 0 ? 5 : 0;
            this.ready = true;
            this.setState(1);
         }
         return;
      case 1:
         this.choose(icons.length);
         if (Input.isPressed(4112)) {
            switch (this.selected) {
            case 0:
            case 1:
               // Both entries share the slot page, and continuing tells it whether fire loads or
               // starts. The other entries map by adding 2, so volume (2) opens page 4, help page
               // 5 and about page 6.
               this.continuing = this.selected == 1;
               this.setState(2);
               return;
            case 5:
               GameMIDlet.exit();
               return;
            default:
               this.setState(this.selected + 2);
               return;
            }
         }
         return;
      case 2:
         // The slot is read before choose can move the highlight in this frame.
         int slot = this.selected;
         this.choose(2);
         if (Input.isPressed(4112)) {
            if (this.continuing) {
               if (GameData.saveData[slot][0] != 0) {
                  GameData.saveSlot = slot;
                  if (GameData.getInstance().loadSave(slot == 0 ? "smz_1" : "smz_2")) {
                     this.play();
                  }
               }
            } else if (GameData.saveData[slot][0] != 0) {
               // The state is set directly, not through setState, so selected still holds the slot
               // that newGame reads. Row 1 is the choice that returns to the slot page.
               this.state = 3;
               this.row = 1;
            } else {
               this.newGame();
            }
            return;
         }
         break;
      case 3:
         if (Input.isPressed(8)) {
            this.row = 0;
         } else if (Input.isPressed(4)) {
            this.row = 1;
         } else if (Input.isPressed(4112)) {
            if (this.row == 0) {
               this.newGame();
            } else {
               this.state = 2;
            }
            return;
         }
         break;
      case 4:
         GameScreen.adjustVolume();
         break;
      case 5:
      case 6:
         int lines = this.state == 5 ? GameScreen.getInstance().helpText.length : menuLabels.length;
         if (Input.isPressed(8)) {
            this.row = this.row > 0 ? this.row - 1 : 0;
         } else if (Input.isPressed(4)) {
            // row is the first of five visible lines. With 12 lines it stops at 7; with 5 or fewer
            // it stays 0.
            this.row = this.row < lines - 5 ? this.row + 1 : (lines > 5 ? lines - 5 : 0);
         }
      }

      // Cases 0 and 1 return before this, so back only works on pages 2 to 6. The confirmation
      // goes back to the slot page and the rest go to the button list.
      if (Input.isPressed(8192)) {
         this.setState(this.state == 3 ? 2 : 1);
      }
   }

   // up and down move the selection over n entries
   private void choose(int n) {
      if (Input.isPressed(8)) {
         // Wraps at both ends: with n of 2, moving on from 1 gives 0, and moving back from 0 gives
         // 1.
         this.selected = this.selected > 0 ? this.selected - 1 : n - 1;
      } else if (Input.isPressed(4)) {
         this.selected = this.selected < n - 1 ? this.selected + 1 : 0;
      }
   }

   private void newGame() {
      GameData.saveSlot = this.selected;
      GameData.getInstance().resetProgress();
      PlayerData.reset();
      this.play();
   }

   private void play() {
      // The button list is set first so the title reopens there after the game is left.
      this.setState(1);
      Input.getInstance().setScene(GameScene.getInstance());
      GameScene.getInstance().initOverlay();
   }

   public final void render(Graphics g) {
      GameScreen screen = GameScreen.getInstance();
      Draw.fillColor(g, 0, 0, 0, 240, 320);
      switch (this.state) {
      case 0:
         screen.renderOption(g, 1, this.selected);
         return;
      case 1:
         screen.renderButtonList(g, icons.length, this.selected);

         for (int i = 0; i < icons.length; ++i) {
            // Labels are centred on x 120 from y 93, 150/6 = 25 apart, so the last one is at y
            // 218.
            Draw.drawSprite(g, icons[i], -1, 120, 93 + i * 150 / icons.length, 2);
         }
         return;
      case 2:
         screen.renderOption(g, 0, this.selected);
         return;
      case 3:
         screen.renderOption(g, 2, this.row);
         return;
      case 4:
         screen.renderVolume(g);
         return;
      case 5:
         screen.renderHelp(g, this.row);
         return;
      case 6:
         screen.renderInfoList(g, this.row);
      }
   }
}
