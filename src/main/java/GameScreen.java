/*
 * Runs the in-game menus. There is a system menu (handleInput and render, states 0 to 5) and a
 * seven-page character menu (update and paint) for status, inventory, upgrades, skills, shop,
 * quests and the world map. There are also a save-point travel picker, story pages, a standalone
 * shop and a stat-bar animation. One instance holds a single set of selection fields (cursor, row,
 * column, level, option, count, subIndex, scrollOffset) that each page reads in its own way, so
 * openPage, changeState, setSubState and resetState reset them at each switch. While
 * GameScene.awaitingConfirm is set, many steps act only on confirm or back (mask 12304, which is
 * 4112 plus 8192), and option records whether the last payment failed (1) or succeeded (2).
 * getInstance must run before any drawing because it loads the uiSet, tileSet and heroPic images
 * the renderers use.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The private constructor and the lazy getInstance make this one shared screen whose fields keep
 * their values between uses, which is why the entry points (openPage, changeState, reset,
 * resetState, openShop, setupMapSelect, startStatAnimation) set the fields they rely on before
 * use.
 */
public final class GameScreen {
   private static GameScreen instance;
   /**
    * Page number read by two input loops. For handleInput and render, 0 is the system menu list
    * and 1 to 5 are its sub-screens. For update and paint, 0 is the page strip, with menuIndex
    * choosing the page, and 1 to 7 mean that page has focus.
    */
   public int state;
   /**
    * Step within a focused page. On the inventory page 0 is the equipped grid, 1 the bag grid, 2
    * the option menu, 3 to 9 the chosen action, and 13 and 14 a wait for an alert that then
    * returns to subState minus 10. The upgrade, skill and shop pages and handleShopInput number
    * their steps separately.
    */
   private int subState;
   /**
    * Static, so the table is read once for the whole program; loadData skips the read when it is
    * already set.
    */
   private static short[][] tileTable;
   /**
    * Highlighted entry of the page strip, 0 to 6; the page number used by preparePage, openPage
    * and paint is menuIndex plus 1.
    */
   public int menuIndex;
   /**
    * Main selection index whose meaning depends on the page: system-menu position in menuOrder,
    * equipment slot 0 to 5 whose item kind is cursor plus 1, upgrade or skill row, shop grid row,
    * quest position, or travel-list position.
    */
   private int cursor;
   /**
    * Second index: the highlighted choice (0 or 1) in two-choice boxes, the first visible help
    * line, the bag-grid row on the inventory page, or the column in the six-wide shop grid.
    */
   private int row;
   /**
    * Bag-grid column 0 to 5, quick-slot number 0 to 3 on the skill page, or the purchase quantity
    * 1 to 100 in the shop box.
    */
   private int column;
   /**
    * Selects the itemOptions row on the inventory page; on the upgrade and skill pages it is the
    * highlighted pay or cancel choice, and in the shop it holds the total price.
    */
   private int level;
   /**
    * Highlighted entry in the item option menu, or a payment result read after the message closes:
    * 1 after a failed payment, 2 after a successful one.
    */
   private int option;
   /**
    * Row of the four-wide gem grid, quick-slot number in the item quick-slot picker, or the
    * quantity in the sell box.
    */
   private int count;
   /**
    * Column (0 to 3) of the four-wide gem grid.
    */
   private int subIndex;
   /**
    * Horizontal scroll of the world map or travel map in pixels; renderShop and renderInventory
    * also write the kind of the item they describe here.
    */
   private int scrollX;
   /**
    * Vertical scroll of the maps in pixels; renderShop and renderInventory also write the id of
    * the described item here.
    */
   private int scrollY;
   /**
    * Scratch x of the player or a marker relative to the map view, recomputed on each paint;
    * renderInventory reuses it for the described item's enhance level.
    */
   private int drawX;
   /**
    * Scratch y of the player or a marker relative to the map view; renderInventory reuses it for
    * the described item's socket count.
    */
   private int drawY;
   /**
    * Scratch value: the direction from RandomUtil.angle, compared against 45, 135, 225 and 315 to
    * pick an arrow edge, or the stat number while an item's stats are listed.
    */
   private int angle;
   /**
    * Array whose contents depend on the page: the item record being worked on in the inventory,
    * skill ids 0 to 4 on the skill page, quest ids on the quest page, or save-entry indexes in the
    * travel picker.
    */
   private short[] currentEntry;
   /**
    * System-menu entries in display order. Each value is both the state passed to changeState and
    * the index of its label in spriteIds[7], so moving a value moves the entry and its label
    * together.
    */
   private static final byte[] menuOrder = new byte[]{5, 1, 2, 3, 4};
   /**
    * Glyph strings for Draw.drawSprite and Draw.drawGlyph, grouped by screen: group 0 is indexed
    * by page in drawPanelFrame, group 2 by stat number, group 5 by item option minus 3, group 7 by
    * system-menu entry, and group 8 is used by the save-slot and story screens.
    */
   public static final short[][][] spriteIds = new short[][][]{
      {new short[]{0, 1}, new short[]{2, 3}, new short[]{39, 36}, new short[]{4, 5}, new short[]{12, 13}, new short[]{8, 9}, new short[]{10, 11}, new short[]{12, 13}},
      {new short[]{14}, new short[]{24, 14}, new short[]{15, 16}, new short[]{54, 55}, new short[]{59, 60}, new short[]{19, 20}, new short[]{24, 14}, new short[]{16}, new short[]{54}, new short[]{59}, new short[]{171, 172}, new short[0], new short[]{39, 36, 37, 38}, new short[]{39, 36, 40, 41}, new short[]{42, 38, 24, 14}},
      {new short[]{43, 17}, new short[]{44, 45}, new short[]{46, 47}, new short[]{48, 49}, new short[]{50, 51}, new short[]{52, 47}, new short[]{53, 17}, new short[]{15, 16}, new short[]{54, 55}, new short[]{56, 54}, new short[]{57, 58}, new short[]{59, 60}, new short[]{63, 62}, new short[]{61, 62}, new short[]{52, 62}, new short[]{53, 62}, new short[]{15, 16}},
      {new short[]{64, 65}, new short[]{66, 14}, new short[]{67, 68}, new short[]{41, 55}, new short[]{69, 70}, new short[]{64, 65, 71, 58, 30}, new short[]{42, 38, 24, 14}, new short[]{72, 73}, new short[]{74, 75}, new short[]{76, 77, 24, 14}, new short[]{66, 14, 37, 38}, new short[]{78, 43}, new short[]{79}, new short[]{80, 81}, new short[]{39, 36}},
      {new short[]{82, 83}, new short[]{84, 85}, new short[]{86, 87}, new short[]{88, 89}, new short[]{90, 136}},
      {new short[]{39, 36}, new short[]{92, 93}, new short[]{94, 95}, new short[]{2, 3}, new short[]{96, 38}, new short[]{71, 58, 30}, new short[]{67, 68}},
      {new short[]{39, 36, 40, 41}, new short[]{39, 36, 37, 38}, new short[]{80, 81, 41, 55}, new short[]{92, 93, 37, 38}},
      {new short[]{97, 98, 10, 11}, new short[]{99, 100}, new short[]{64, 65}, new short[]{101, 102}, new short[]{103, 67}, new short[]{104, 105, 12, 13}, new short[]{106, 107, 108, 109}, new short[]{101, 102}, new short[]{110, 111, 99, 100, 112}, new short[]{110}, new short[]{111}, new short[]{113, 55, 64, 65}, new short[]{110, 111, 103, 67, 25, 26, 112}},
      {new short[]{114, 115, 25, 26}, new short[]{116, 117, 99, 100}, new short[]{118, 25, 26}, new short[]{116, 117, 99, 100, 112}, new short[]{119, 120}},
      {new short[0], new short[]{121, 122, 123, 124}, new short[]{125, 126, 127}, new short[]{128, 129, 130, 131}, new short[]{134, 134, 137, 109}}
   };
   /**
    * Icon set drawn by drawTile; the icon number comes from the item table or, for skills, from
    * GameData.skillInfo.
    */
   public static Npc tileSet;
   public static Animation imageBank;
   /**
    * Portrait drawn on the status page and in the stat animation.
    */
   private static Image heroPic;
   /**
    * UI sprite sheet drawn by frame number in nearly every renderer, so getInstance must have
    * loaded it before render, paint or the other draw methods run.
    */
   public static Animation uiSet;
   /**
    * Dirty flag shared by paint and renderMapSelect. update and handleMapSelect set it on any key
    * change, and page switches and animated pages set it too; it is cleared after the full page is
    * drawn. The marker layer is drawn on each call whatever its value.
    */
   public static boolean needRedraw = true;
   /**
    * Length of the list the current page shows. setupMapSelect also uses it as the fill position
    * while building its list, and renderStory uses it as the line within the current block.
    */
   private int entryCount = 0;
   /**
    * First visible row of a scrolled list; renderStory uses it for the first line of the current
    * five-line block.
    */
   private int scrollOffset = 0;
   // Item menus by level: 0 an equipped item, 1 a bag item of kinds 1-4 (equipment), 2 a potion
   // (kind 6), 3 a gem (kind 5).
   private static final byte[][] itemOptions = new byte[][]{{6, 9}, {6, 3, 4, 5, 8, 9}, {7, 8, 9}, {9}};
   /**
    * Positions in PlayerData.slotTable[5] of the gems that can go into a socket; built when the
    * socket action is chosen and dropped once a gem is set.
    */
   private short[] selectableCells;
   /**
    * Number of entries in selectableCells; the gem grid shows them four to a row.
    */
   private short selectableCount;
   /**
    * Help lines drawn five at a time from row. There are 22 entries, so the top line ranges from 0
    * to 17.
    */
   public final String[] helpText = new String[]{"<\u64cd\u4f5c", "\u8bf4\u660e>", "", "\u65b9\u5411\u952e\uff1a", "\u4e0a\u4e0b\u5de6\u53f3", "\u6570\u5b57\u952e", "2,4,6,8", "\u63a7\u5236\u65b9\u5411", "", "\u4e2d\u5fc3\u952e\uff1a", "\u6570\u5b57\u952e5\uff1a", "\u653b\u51fb/\u5bf9\u8bdd", "", "\u5feb\u6377\u680f\uff1a", "\u6570\u5b57\u952e", "1,3,7,9,0", "\u4f7f\u7528\u6280\u80fd", "", "\u5de6\u8f6f\u952e", "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de/\u7cfb\u7edf"};
   /**
    * Counter for the hero pose on the inventory page. It runs 0 to 6 and the pose frame is
    * animFrame/2, so frames 0 to 2 each show for two ticks and frame 3 for one.
    */
   private int animFrame = 0;
   /**
    * One-shot flag that makes renderInventory draw the full page once while a step other than the
    * two grids is active, so the popup drawn next lies on a fresh page.
    */
   private boolean justEntered = false;
   /**
    * Outline rectangles (x, y, width, height) for each stat-animation step, indexed by
    * currentIndex; a step may mark one to three areas.
    */
   private int[][][] hotspots = new int[][][]{
      {{43, 180, 72, 25}},
      {{54, 204, 24, 28}, {90, 208, 33, 17}},
      {{36, 206, 23, 33}, {73, 205, 23, 33}, {86, 226, 28, 20}},
      {{46, 231, 38, 43}, {89, 247, 32, 20}},
      {{38, 271, 74, 19}}
   };
   public boolean exitRequested = false;
   /**
    * Background panels (x, y, width, height) drawn by drawPanelFrame, indexed by the page passed
    * there: 0 status, 1 inventory, 2 upgrades, 3 skills, 4 shop, 5 quests.
    */
   private int[][][] panelLayouts = new int[][][]{
      {{15, 60, 87, 88}, {105, 60, 120, 88}, {15, 151, 209, 23}, {15, 177, 209, 116}},
      {{15, 60, 104, 106}, {123, 60, 104, 106}, {15, 172, 209, 59}, {15, 234, 209, 54}},
      {{15, 60, 209, 118}, {15, 184, 209, 106}},
      {{15, 60, 209, 129}, {15, 196, 209, 93}},
      {{15, 60, 209, 141}, {15, 209, 209, 80}},
      {{15, 60, 209, 149}, {15, 216, 209, 72}}
   };
   /**
    * One-shot flag read by drawButton: when set, the next drawButton leaves out frame 9 at the
    * lower left and clears the flag.
    */
   private boolean headerDrawn = false;
   /**
    * Color lists by shape number for drawShape, as RGB ints for Graphics.setColor. For the nested
    * kinds (4, 5, 7, 13, 15 to 17, 19, 20, 22, 23, 25 and 26) the first value is not a color but
    * the number of the shape drawn inside.
    */
   private static final int[][] palette = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139}, {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820}, {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0}, {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0}, {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887}, {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456}, {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0}, {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0}, {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0}, {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170}, {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
   /**
    * Raised while a story page is active; loadStory sets it and endStory clears it.
    */
   public static boolean showStory = false;
   /**
    * Glyph lines of the current story text; null when the page has only an image.
    */
   private short[][] pageData;
   /**
    * Progress added per tick; holding the 16 mask adds four times as much.
    */
   private byte scrollStep = 1;
   /**
    * Progress needed to finish the page: 5 per glyph of text, or 60 for a page without text.
    */
   private short pageCharCount = 0;
   /**
    * Progress so far; once it passes pageCharCount the page is complete.
    */
   private short charProgress = 0;
   /**
    * Line being typed, counted over the whole text.
    */
   private byte lineIndex;
   /**
    * Position on the current line up to which the line is drawn.
    */
   private byte charIndex;
   private Image pageImage;
   /**
    * Shop currency: 0 charges gold at 20 times the table price, 1 charges kind-5 id-0 items at the
    * table price. renderStatAnimation also reads it to choose a layout.
    */
   private int modeType;
   /**
    * Which GameData.itemGrid list the shop shows.
    */
   private int modeIndex;
   /**
    * Ticks since the last step of the stat animation.
    */
   private int tick;
   /**
    * Shown tier for each of the five stats during the animation, held at 2 at most.
    */
   private int[] levels = new int[5];
   /**
    * Stat currently counting up; the animation ends when it reaches levels.length.
    */
   private int currentIndex;
   /**
    * Five four-value records; the constructor sets the first value of each to -1.
    */
   private short[][] slots = new short[5][4];

   /**
    * Moves the system menu to a new state. States 1 to 4 begin on the first choice (row 0), and
    * state 5 opens an info alert that handleInput's state 5 watches until it closes.
    */
   private void changeState(int newState) {
      this.state = newState;
      switch(newState) {
      case 1: case 2: case 3: case 4:
         this.row = 0;
         return;
      case 5:
         AlertBox.getInstance().show(AlertBox.TYPE_INFO, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Returns the system menu to its list with the first entry highlighted; subState and the page
    * fields are left as they are.
    */
   public final void reset() {
      this.state = 0;
      this.cursor = 0;
      this.row = 0;
      this.column = 0;
   }

   /**
    * Input step for the system menu. Each branch acts on one key and returns, so a single press
    * changes one thing.
    */
   public final void handleInput() {
      switch(this.state) {
      case 0:
         // While a dialog is pending, only confirm or back is taken. It clears the flag; the save
         // entry then re-enters state 0 and the other entries ask GameScene to repaint.
         if(GameScene.awaitingConfirm) {
            if(Input.isPressed(12304)) {
               GameScene.awaitingConfirm = false;
               if(menuOrder[this.cursor] == 1) {
                  this.changeState(0);
                  return;
               }
               GameScene.requestRedraw();
               return;
            }
            break;
         }

         if(Input.isPressed(8)) {
            // Wraps: moving up from entry 0 lands on entry 4, the last of the five.
            this.cursor = --this.cursor < 0?menuOrder.length - 1:this.cursor;
            return;
         }

         if(Input.isPressed(4)) {
            // Wraps: moving down from entry 4 lands on entry 0.
            this.cursor = ++this.cursor >= menuOrder.length?0:this.cursor;
            return;
         }

         // In scenes 0 and 1, the entries with values 1 and 5 show a message instead of opening.
         if(Input.isPressed(4112)) {
            if(menuOrder[this.cursor] == 1 && (GameData.sceneId == 0 || GameData.sceneId == 1)) {
               DialogBox.getInstance().show(5, "\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863!".toCharArray());
               return;
            }
            if(menuOrder[this.cursor] == 5 && (GameData.sceneId == 0 || GameData.sceneId == 1)) {
               DialogBox.getInstance().show(5, "\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u542f!".toCharArray());
               return;
            }
            this.changeState(menuOrder[this.cursor]);
            return;
         }

         // Back leaves the menu by putting GameScene in its state 1.
         if(Input.isPressed(8192)) {
            GameScene.getInstance().setState(1);
            return;
         }
         break;
      case 1:
         // Save screen: while the result message is pending, confirm or back returns to the list.
         if(GameScene.awaitingConfirm) {
            if(Input.isPressed(12304)) {
               GameScene.awaitingConfirm = false;
               this.changeState(0);
               return;
            }
            break;
         }

         // Row 0 is the save choice and row 1 the return choice.
         if(Input.isPressed(8)) {
            this.row = 0;
            return;
         }

         if(Input.isPressed(4)) {
            this.row = 1;
            return;
         }

         if(Input.isPressed(4112)) {
            switch(this.row) {
            case 0:
               // The record name depends on GameData.saveSlot, and the boolean result of save
               // picks the success or failure message.
               if(GameData.getInstance().save(GameData.saveSlot == 0?"smz_1":"smz_2")) {
                  DialogBox.getInstance().show(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                  return;
               }
               DialogBox.getInstance().show(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
               return;
            case 1:
               this.changeState(0);
               break;
            default:
               break;
            }
            return;
         }

         if(Input.isPressed(8192)) {
            this.changeState(0);
            return;
         }
         break;
      case 2:
         // Volume screen: adjustVolume reads the 1 and 2 masks, and back returns to the list.
         adjustVolume();
         if(Input.isPressed(8192)) {
            this.changeState(0);
            return;
         }
         break;
      case 3:
         // Help screen: each press scrolls one line.
         if(Input.isPressed(8)) {
            this.row = --this.row < 0?0:this.row;
            return;
         }

         if(Input.isPressed(4)) {
            this.row = ++this.row >= this.helpText.length - 5?this.helpText.length - 5:this.row;
            return;
         }

         if(Input.isPressed(8192)) {
            this.changeState(0);
            return;
         }
         break;
      case 4:
         // Same two-choice handling as the save screen.
         if(Input.isPressed(8)) {
            this.row = 0;
            return;
         }

         if(Input.isPressed(4)) {
            this.row = 1;
            return;
         }

         if(Input.isPressed(4112)) {
            switch(this.row) {
            case 0:
               // Row 0 hands input to ShopScene and sets its gameLeft flag; this screen's own
               // state stays 4.
               Input.getInstance().setScene(ShopScene.getInstance());
               ShopScene.gameLeft = true;
               return;
            case 1:
               this.changeState(0);
               break;
            default:
               break;
            }
            return;
         }

         if(Input.isPressed(8192)) {
            this.changeState(0);
         }
         break;
      case 5:
         // Waits for the alert opened by changeState(5) to close, then shows the list again.
         if(!AlertBox.getInstance().isOpen()) {
            this.changeState(0);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws the system-menu screen for the current state; its cases match those of handleInput.
    */
   public final void render(Graphics graphics) {
      switch(this.state) {
      case 0:
         this.drawShape(graphics, 17, 32, 56, 176, 208);
         this.drawButton(graphics, 32, 56, 176, 208);

         // The five entries are spread over 171 pixels, so entry i sits at y 75 plus i*171/5, that
         // is 75, 109, 143, 177 and 211. Frame 36 goes behind the selected entry and frame 35
         // behind the others.
         for(byte i = 0; i < menuOrder.length; ++i) {
            if(i == this.cursor) {
               uiSet.draw(graphics, 36, 120, 75 + i * 171 / menuOrder.length);
            } else {
               uiSet.draw(graphics, 35, 120, 75 + i * 171 / menuOrder.length);
            }

            if(menuOrder[i] == 5) {
               Draw.drawSprite(graphics, spriteIds[7][menuOrder[i]], 0, 120, 85 + i * 171 / menuOrder.length, 2);
            } else {
               Draw.drawSprite(graphics, spriteIds[7][menuOrder[i]], 1, 120, 85 + i * 171 / menuOrder.length, 2);
            }
         }

         return;
      case 1:
         this.drawShape(graphics, 13, 58, 118, 124, 96);
         Draw.drawSprite(graphics, spriteIds[7][8], 0, 120, 139, 2);

         // Two choices 30 pixels apart; the selected one gets frame 34, and the text color depends
         // on whether the row is selected.
         for(byte i = 0; i < 2; ++i) {
            if(this.row == i) {
               uiSet.draw(graphics, 34, 120, 170 + i * 30);
            } else {
               uiSet.draw(graphics, 7, 120, 170 + i * 30);
            }

            graphics.setColor(this.row == i?16705972:10385735);
            Draw.drawSprite(graphics, spriteIds[7][i + 9], -1, 120, 160 + i * 30, 2);
         }

         return;
      case 2:
         this.renderVolume(graphics);
         return;
      case 3:
         this.renderHelp(graphics, this.row);
         return;
      case 4:
         // Same two-choice box as state 1, with the title spriteIds[7][12].
         this.drawShape(graphics, 13, 58, 118, 124, 96);
         Draw.drawSprite(graphics, spriteIds[7][12], 0, 120, 139, 2);

         for(byte i = 0; i < 2; ++i) {
            if(this.row == i) {
               uiSet.draw(graphics, 34, 120, 170 + i * 30);
            } else {
               uiSet.draw(graphics, 7, 120, 170 + i * 30);
            }

            graphics.setColor(this.row == i?16705972:10385735);
            Draw.drawSprite(graphics, spriteIds[7][i + 9], -1, 120, 160 + i * 30, 2);
         }

         return;
      case 5:
         AlertBox.getInstance().render(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * Draws the save-slot screens for the caller: page 0 lists two slots, page 1 is a two-entry
    * list with an arrow on the selected entry, and page 2 a yes/no box. selected is the caller's
    * highlighted entry and is not stored here.
    */
   public final void renderOption(Graphics graphics, int page, int selected) {
      switch(page) {
      case 0:
         this.drawShape(graphics, 17, 32, 56, 176, 208);
         this.drawButton(graphics, 32, 56, 176, 208);
         uiSet.draw(graphics, 35, 120, 75);
         Draw.drawSprite(graphics, spriteIds[7][1], 1, 120, 91, 3);

         // Slots are 65 pixels apart; the selected slot gets a second fill (shape 22) and an
         // outline one pixel outside it.
         for(byte i = 0; i < 2; ++i) {
            this.drawShape(graphics, 23, 45, 110 + i * 65, 150, 60);
            if(i == selected) {
               this.drawShape(graphics, 22, 45, 110 + i * 65, 150, 60);
               graphics.setColor(16252764);
               graphics.drawRect(44, 109 + i * 65, 151, 61);
            }

            graphics.setColor(selected == i?16705972:8164493);
            // A slot whose first save value is 0 shows a placeholder label and its number. Any
            // other slot shows its number, saveData value 2 and the scene name indexed by saveData
            // value 1.
            if(GameData.saveData[i][0] == 0) {
               Draw.drawSprite(graphics, spriteIds[8][2], -1, 120, 138 + i * 65, 2);
               Draw.drawNumber(graphics, i + 1, 140, 138 + i * 65, 1, 6);
            } else {
               Draw.drawSprite(graphics, spriteIds[7][1], -1, 50, 115 + i * 65, 0);
               Draw.drawNumber(graphics, i + 1, 75, 117 + i * 65, 1, 0);
               Draw.drawNumber(graphics, GameData.saveData[i][2], 170, 141 + i * 65, 1, 10);
               Draw.drawSprite(graphics, spriteIds[1][0], -1, 173, 135 + i * 65, 0);
               Draw.drawSprite(graphics, GameData.sceneNames[GameData.saveData[i][1]], -1, 80, 135 + i * 65, 0);
            }
         }

         return;
      case 1:
         this.drawShape(graphics, 13, 70, 118, 100, 96);

         for(byte i = 0; i < 2; ++i) {
            if(selected == i) {
               uiSet.drawTransformed(graphics, 21, 150, 145 + i * 30, 0);
            }

            graphics.setColor(selected == i?16705972:10385735);
            Draw.drawSprite(graphics, spriteIds[8][i], -1, 120, 150 + i * 30, 2);
         }

         return;
      case 2:
         this.drawShape(graphics, 13, 70, 118, 100, 96);
         Draw.drawSprite(graphics, spriteIds[8][3], 0, 120, 139, 2);

         for(byte i = 0; i < 2; ++i) {
            if(selected == i) {
               uiSet.draw(graphics, 34, 120, 170 + i * 20);
            } else {
               uiSet.draw(graphics, 7, 120, 170 + i * 20);
            }

            graphics.setColor(selected == i?16705972:10385735);
            Draw.drawSprite(graphics, spriteIds[7][i + 9], -1, 120, 160 + i * 20, 2);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Sets the first value of each slots record to -1.
    */
   private GameScreen() {
      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i][0] = -1;
      }
   }

   /**
    * Builds the instance on first use. loadData, the image loads and GameData.reset run only then,
    * resetState puts the menu on its first page, and needRedraw makes the first paint draw
    * everything.
    */
   public static GameScreen getInstance() {
      if(instance == null) {
         instance = new GameScreen();
         instance.loadData();
         needRedraw = true;
         heroPic = RandomUtil.loadImage("/u/heroPic");
         uiSet = Animation.load("/u/ut");
         tileSet = Npc.load("/u/p");
         GameData.reset();
         instance.resetState();
      }

      return instance;
   }

   /**
    * Reads tileTable once with RandomUtil.readTable; a read error is printed and leaves tileTable
    * null.
    */
   private void loadData() {
      if(tileTable != null) {
         return;
      }

      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));

      try {
         tileTable = RandomUtil.readTable(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Input step for the character menu. State 0 moves along the page strip, and states 1 to 7
    * handle the focused page; most branches handle one key and return.
    */
   public final void update() {
      // Any change in key state forces a repaint, so the handlers below raise needRedraw only
      // where a page changes without a key.
      if(Input.changedKeys != 0) {
         needRedraw = true;
      }

      switch(this.state) {
      case 0:
         // Page 2 (menuIndex 1) animates the hero, so it is repainted on each tick while
         // highlighted.
         if(this.menuIndex == 1) {
            needRedraw = true;
         }

         // The seven pages wrap at both ends. The page number is menuIndex+1, which matches the
         // state numbers used by openPage.
         if(Input.isPressed(2)) {
            this.menuIndex = --this.menuIndex < 0?6:this.menuIndex;
            // Each highlight change calls preparePage so the page's list is ready before paint
            // draws it.
            this.preparePage(this.menuIndex + 1);
            return;
         }

         if(Input.isPressed(1)) {
            this.menuIndex = ++this.menuIndex > 6?0:this.menuIndex;
            this.preparePage(this.menuIndex + 1);
            return;
         }

         if(Input.isPressed(8192)) {
            GameScene.getInstance().setState(1);
            return;
         }

         // 4116 is 4112 plus 4, so confirm or the 4 mask gives the page focus. Page 1 (status) has
         // nothing to select and does not take focus.
         if(Input.isPressed(4116) && this.menuIndex + 1 != 1) {
            this.openPage(this.menuIndex + 1);
         }
         return;
      case 2:
         // The inventory page repaints on each tick because the hero pose animates.
         needRedraw = true;
         switch(this.subState) {
         // Equipped-item grid of two columns by three rows; cursor is the slot, drawn at column
         // cursor%2 and row cursor/2.
         case 0:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
               }
               return;
            }

            // Moving up from the top row (cursor 0 or 1) gives focus back to the page strip;
            // otherwise cursor drops by 2, for example from 3 to 1.
            if(Input.isPressed(8)) {
               if(this.cursor > 1) {
                  this.cursor -= 2;
               } else {
                  this.cursor = 0;
                  this.openPage(0);
               }

               // The bag list shown below belongs to item kind cursor plus 1, so its length is
               // counted again after each cursor move.
               this.recountEntries();
               return;
            }

            if(Input.isPressed(2)) {
               this.cursor = --this.cursor < 0?0:this.cursor;
               this.recountEntries();
               return;
            }

            if(Input.isPressed(1)) {
               // Moving right stops at slot 5 instead of wrapping.
               this.cursor = ++this.cursor > 5?5:this.cursor;
               this.recountEntries();
               return;
            }

            if(Input.isPressed(4)) {
               // Moving down works only from rows 0 and 1 (slots 0 to 3).
               if(this.cursor < 4) {
                  this.cursor += 2;
                  this.recountEntries();
               }
               return;
            }

            if(Input.isPressed(8192)) {
               this.cursor = 0;
               this.recountEntries();
               this.openPage(0);
               return;
            }

            if(Input.isPressed(4112)) {
               // Confirm opens the bag list for this slot's kind; setSubState falls back to step 0
               // when that list is empty.
               this.setSubState(1);
            }
            return;
         // Bag grid with six cells per row and two visible rows starting at scrollOffset; the cell
         // index is row*6 plus column.
         case 1:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  this.justEntered = true;
               }
               return;
            }

            // Up from row 0 returns to the equipped grid.
            if(Input.isPressed(8)) {
               if(this.row == 0) {
                  this.setSubState(0);
                  return;
               }

               --this.row;
               // The two visible rows follow the cursor.
               if(this.scrollOffset > this.row) {
                  --this.scrollOffset;
               }
               return;
            }

            if(Input.isPressed(4)) {
               // Down works only when the cell directly below exists. With 8 entries, row 0 column
               // 3 cannot go down because 9 is not below 8, but column 1 can (7).
               if((this.row + 1) * 6 + this.column < this.entryCount) {
                  ++this.row;
                  if(this.scrollOffset < this.row - 1) {
                     ++this.scrollOffset;
                  }
               }
               return;
            }

            if(Input.isPressed(2)) {
               if(this.column > 0) {
                  --this.column;
               }
               return;
            }

            if(Input.isPressed(1)) {
               // Right works only while the next cell exists, and never past column 5.
               if(this.row * 6 + this.column < this.entryCount - 1) {
                  this.column = ++this.column > 5?5:this.column;
               }
               return;
            }

            if(Input.isPressed(4112) && this.row * 6 + this.column < this.entryCount) {
               // Picks the option menu from the slot: slots 0 to 3 use level 1 (equipment
               // options), slot 4 gives 7 minus 4 = 3 (gem options) and slot 5 gives 2 (potion
               // options). currentEntry refers to the bag record itself, so later steps change the
               // bag entry directly.
               this.level = this.cursor < 4?1:7 - this.cursor;
               this.currentEntry = PlayerData.slotTable[this.cursor + 1][this.row * 6 + this.column];
               this.setSubState(2);
               return;
            }

            if(Input.isPressed(8192)) {
               this.setSubState(0);
            }
            return;
         // Option menu: up and down wrap over itemOptions[level].
         case 2:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  this.justEntered = true;
               }
               return;
            }

            if(Input.isPressed(8)) {
               this.option = --this.option < 0?itemOptions[this.level].length - 1:this.option;
               return;
            }

            if(Input.isPressed(4)) {
               this.option = ++this.option >= itemOptions[this.level].length?0:this.option;
               return;
            }

            if(Input.isPressed(4112)) {
               // The flag makes the inventory page repaint once under whatever the option opens.
               this.justEntered = true;
               switch(itemOptions[this.level][this.option]) {
               case 3:
                  // An item can be enhanced while its level (record value 3) is below 3.
                  if(this.currentEntry[3] < 3) {
                     this.setSubState(3);
                  } else {
                     DialogBox.getInstance().show(5, "\u4e0d\u53ef\u7ee7\u7eed\u5f3a\u5316!".toCharArray());
                  }
                  break;
               case 4:
                  // Sockets can be added while the socket count (record value 4) is below 6.
                  if(this.currentEntry[4] < 6) {
                     this.setSubState(4);
                  } else {
                     DialogBox.getInstance().show(5, "\u4e0d\u53ef\u7ee7\u7eed\u6253\u5b54!".toCharArray());
                  }
                  break;
               case 5:
                  boolean hasEmptySocket = false;

                  // Sockets are record values 5 onward, one for each socket counted in value 4; a
                  // 0 there marks an empty socket.
                  for(byte i = 0; i < this.currentEntry[4]; ++i) {
                     if(this.currentEntry[i + 5] == 0) {
                        hasEmptySocket = true;
                        break;
                     }
                  }

                  if(hasEmptySocket) {
                     // collect the gems that can be set into a socket
                     this.selectableCount = 0;

                     // Two passes over the gem bag: the first counts the matching gems so
                     // selectableCells can be sized exactly, and the second fills it. A gem
                     // matches when its bag cell is not empty and its ItemTable value 4 is 1.
                     for(short i = 0; i < PlayerData.slotTable[5].length; ++i) {
                        if(PlayerData.slotTable[5][i][0] != 0 && ItemTable.table[PlayerData.slotTable[5][i][0]][PlayerData.slotTable[5][i][1]][4] == 1) {
                           ++this.selectableCount;
                        }
                     }

                     this.selectableCells = new short[this.selectableCount];
                     this.selectableCount = 0;

                     for(short i = 0; i < PlayerData.slotTable[5].length; ++i) {
                        if(PlayerData.slotTable[5][i][0] != 0 && ItemTable.table[PlayerData.slotTable[5][i][0]][PlayerData.slotTable[5][i][1]][4] == 1) {
                           this.selectableCells[this.selectableCount] = i;
                           ++this.selectableCount;
                        }
                     }

                     if(this.selectableCount > 0) {
                        this.setSubState(5);
                     } else {
                        DialogBox.getInstance().show(5, "\u65e0\u53ef\u7528\u5b9d\u77f3!".toCharArray());
                     }
                  } else {
                     DialogBox.getInstance().show(5, "\u65e0\u7a7a\u95f2\u51f9\u69fd!".toCharArray());
                  }
                  break;
               case 6:
                  // Equipping requires the item's ItemTable value 1 to be at most the player
                  // level; afterwards the bag list is counted again because equip changes the bag.
                  if(ItemTable.table[this.currentEntry[0]][this.currentEntry[1]][1] <= PlayerData.playerLevel) {
                     PlayerData.inventory().equip(this.currentEntry);
                     this.recountEntries();
                     DialogBox.getInstance().show(5, "\u88c5\u5907\u6210\u529f\uff01".toCharArray());
                  } else {
                     DialogBox.getInstance().show(5, "\u7b49\u7ea7\u4e0d\u8db3,\u65e0\u6cd5\u88c5\u5907\uff01".toCharArray());
                  }

                  // Level 0 returns to the equipped grid and the other levels to the bag list.
                  this.setSubState(this.level == 0?0:1);
                  break;
               case 7:
                  // A potion is used only while current HP is below stat 7, the maximum the HP bar
                  // is measured against.
                  if(PlayerData.player.currentHp < PlayerData.player.getStat((byte)7)) {
                     PlayerData.inventory().useItem(this.currentEntry[0], this.currentEntry[1]);
                     this.recountEntries();
                     DialogBox.getInstance().show(5, "\u7269\u54c1\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                  } else {
                     DialogBox.getInstance().show(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                  }

                  this.setSubState(this.level == 0?0:1);
                  break;
               default:
                  // Other options open the substate with the same number, such as 8 (quick slot)
                  // or 9 (sell).
                  this.setSubState(itemOptions[this.level][this.option]);
                  break;
               }
               return;
            }

            if(Input.isPressed(8192)) {
               this.setSubState(this.level == 0?0:1);
            }
            return;
         case 3:
            // A dialog left pending in this step comes from the not-enough-gold message, since
            // success leaves the step at once. Dismissing it opens a confirm alert and parks in
            // step 13 until the alert closes, which returns to step 3.
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  AlertBox.getInstance().show(AlertBox.TYPE_CONFIRM, 2);
                  GameScene.showAlert = true;
                  this.setSubState(13);
               }
               return;
            }

            if(Input.isPressed(4112)) {
               // The price checked is for the next level. After the level is raised, the price for
               // the new level, the same value, is charged. For example, level 1 checks and
               // charges enhanceCost(kind, id, 2).
               if(PlayerData.gold >= ItemTable.enhanceCost(this.currentEntry[0], this.currentEntry[1], this.currentEntry[3] + 1)) {
                  ++this.currentEntry[3];
                  PlayerData.addGold(-ItemTable.enhanceCost(this.currentEntry[0], this.currentEntry[1], this.currentEntry[3]));
                  DialogBox.getInstance().show(5, "\u5f3a\u5316\u6210\u529f!".toCharArray());
                  this.setSubState(this.level == 0?0:1);
                  return;
               }

               DialogBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
               return;
            }

            // Back returns to the option menu and has the page drawn again under it.
            if(Input.isPressed(8192)) {
               this.setSubState(2);
               this.justEntered = true;
            }
            return;
         case 4:
            if(GameScene.awaitingConfirm) {
               // Same failed-payment handling as enhancing, through step 14.
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  AlertBox.getInstance().show(AlertBox.TYPE_CONFIRM, 2);
                  GameScene.showAlert = true;
                  this.setSubState(14);
               }
               return;
            }

            if(Input.isPressed(4112)) {
               if(PlayerData.gold >= ItemTable.gemCost(this.currentEntry[0], this.currentEntry[1], this.currentEntry[4] + 1)) {
                  // Adding a socket lengthens the record by one value. The new last value starts
                  // at 0, as Java fills new arrays with zeros, which marks an empty socket.
                  ++this.currentEntry[4];
                  // one more socket means one more slot in the item record
                  short[] expanded = new short[this.currentEntry.length + 1];
                  System.arraycopy(this.currentEntry, 0, expanded, 0, this.currentEntry.length);
                  // The longer array replaces the old one where it is stored, in
                  // PlayerData.equipped for level 0 or in the bag cell otherwise, so later reads
                  // of that slot see it.
                  switch(this.level) {
                  case 0:
                     PlayerData.equipped[this.cursor + 1] = expanded;
                     this.currentEntry = expanded;
                     break;
                  default:
                     PlayerData.slotTable[this.cursor + 1][this.row * 6 + this.column] = expanded;
                     this.currentEntry = expanded;
                     break;
                  }

                  // Charged with the new socket count, which equals the count checked above.
                  PlayerData.addGold(-ItemTable.gemCost(this.currentEntry[0], this.currentEntry[1], this.currentEntry[4]));
                  DialogBox.getInstance().show(5, "\u6253\u5b54\u6210\u529f!".toCharArray());
                  this.setSubState(this.level == 0?0:1);
                  return;
               }

               DialogBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
               return;
            }

            if(Input.isPressed(8192)) {
               this.setSubState(2);
               this.justEntered = true;
            }
            return;
         // Gem grid four wide: count is the row and subIndex the column; up stops at row 0.
         case 5:
            if(Input.isPressed(8)) {
               this.count = --this.count < 0?0:this.count;
               return;
            }

            if(Input.isPressed(4)) {
               // Down goes straight below when that gem exists; otherwise, if the next row holds
               // any gem, it lands on the last one. With 6 gems at row 0 column 3, 4+3 = 7 is not
               // below 6, but 4 is, so count becomes 1 and subIndex 6-4-1 = 1.
               if((this.count + 1 << 2) + this.subIndex < this.selectableCount) {
                  ++this.count;
                  return;
               }

               if(this.count + 1 << 2 < this.selectableCount) {
                  ++this.count;
                  this.subIndex = this.selectableCount - (this.count << 2) - 1;
               }
               return;
            }

            if(Input.isPressed(2)) {
               if(this.subIndex > 0) {
                  --this.subIndex;
               }
               return;
            }

            if(Input.isPressed(1)) {
               if((this.count << 2) + this.subIndex < this.selectableCount - 1) {
                  this.subIndex = ++this.subIndex > 3?3:this.subIndex;
               }
               return;
            }

            // The chosen gem's id goes into the first empty socket, and one gem of kind 5 with
            // that id leaves the bag.
            if(Input.isPressed(4112) && (this.count << 2) + this.subIndex < this.selectableCount) {
               for(byte i = 5; i < this.currentEntry.length; ++i) {
                  if(this.currentEntry[i] == 0) {
                     this.currentEntry[i] = PlayerData.slotTable[5][this.selectableCells[(this.count << 2) + this.subIndex]][1];
                     break;
                  }
               }

               PlayerData.inventory().removeItem(5, PlayerData.slotTable[5][this.selectableCells[(this.count << 2) + this.subIndex]][1], 1);
               DialogBox.getInstance().show(5, "\u9576\u5d4c\u6210\u529f!".toCharArray());
               this.selectableCount = 0;
               this.selectableCells = null;
               this.setSubState(this.level == 0?0:1);
               return;
            }

            if(Input.isPressed(8192)) {
               this.setSubState(2);
               this.justEntered = true;
            }
            return;
         // Item quick-slot picker: count is the slot, 0 to 3. Dismissing the message shown after a
         // slot is set returns to the grid the item came from.
         case 8:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  this.setSubState(this.level == 0?0:1);
               }
               return;
            }

            if(Input.isPressed(2)) {
               this.count = --this.count < 0?0:this.count;
               return;
            }

            if(Input.isPressed(1)) {
               this.count = ++this.count > 3?3:this.count;
               return;
            }

            if(Input.isPressed(4112)) {
               // setSlot stores the item's kind and id in the chosen slot.
               PlayerData.setSlot(this.count, this.currentEntry[0], this.currentEntry[1]);
               DialogBox.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
               return;
            }

            if(Input.isPressed(8192)) {
               this.justEntered = true;
               this.setSubState(2);
            }
            return;
         case 9:
            // After the sale message is dismissed, the bag is counted again, since a sale can
            // empty a cell, and the screen returns to the grid.
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  this.recountEntries();
                  this.setSubState(this.level == 0?0:1);
               }
               return;
            }

            if(Input.isPressed(2)) {
               // Quantity runs from 1 to the stack size (record value 2) and wraps both ways:
               // below 1 goes to the full stack, and above it goes back to 1.
               this.count = --this.count <= 0?this.currentEntry[2]:this.count;
               return;
            }

            if(Input.isPressed(1)) {
               this.count = ++this.count > this.currentEntry[2]?1:this.count;
               return;
            }

            if(Input.isPressed(4112)) {
               // Pays 5 times ItemTable value 2 per unit: value 10 and quantity 3 give 150 gold.
               PlayerData.addGold(ItemTable.table[this.currentEntry[0]][this.currentEntry[1]][2] * this.count * 5);
               PlayerData.inventory().removeItem(this.currentEntry[0], this.currentEntry[1], this.count);
               DialogBox.getInstance().show(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
               return;
            }

            if(Input.isPressed(8192)) {
               this.justEntered = true;
               this.setSubState(2);
            }
            return;
         // Wait shared by the alerts opened from enhancing (13) and socketing (14). When the alert
         // closes, the screen returns to subState minus 10 and the whole page is drawn again.
         case 13: case 14: case 15:
            if(!AlertBox.getInstance().isOpen()) {
               GameScene.showAlert = false;
               GameScene.requestRedraw();
               this.setSubState(this.subState - 10);
               this.justEntered = true;
            }
            return;
         default:
            return;
         }
      // Upgrade page: step 0 moves over five rows, step 1 is the price box with choices level 0
      // (pay) and level 1 (cancel), and step 3 waits for an alert.
      case 3:
         if(GameScene.awaitingConfirm) {
            if(Input.isPressed(12304)) {
               GameScene.awaitingConfirm = false;
               // option 1 is set by a failed payment below; dismissing that message opens a
               // confirm alert.
               if(this.option == 1) {
                  AlertBox.getInstance().show(AlertBox.TYPE_CONFIRM, 2);
                  this.subState = 3;
                  GameScene.showAlert = true;
               }
            }
         } else if(this.subState == 3) {
            if(!AlertBox.getInstance().isOpen()) {
               GameScene.showAlert = false;
               GameScene.requestRedraw();
               this.subState = 0;
            }
         } else if(Input.isPressed(8)) {
            switch(this.subState) {
            case 0:
               if(this.cursor == 0) {
                  this.openPage(0);
               } else {
                  --this.cursor;
               }
               break;
            case 1:
               this.level = 0;
               break;
            default:
               break;
            }
         } else if(Input.isPressed(4)) {
            switch(this.subState) {
            case 0:
               this.cursor = ++this.cursor >= this.entryCount?this.entryCount - 1:this.cursor;
               break;
            case 1:
               this.level = 1;
               break;
            default:
               break;
            }
         } else if(Input.isPressed(4112)) {
            switch(this.subState) {
            case 0:
               // upgradeCost holds three values per upgrade level. Value level*3+2 is the price of
               // the next step, and 0 or less marks the last level; for upgrade level 2 that is
               // value 8.
               if(PlayerData.upgradeCost[this.cursor][PlayerData.upgradeLevel[this.cursor] * 3 + 2] > 0) {
                  this.subState = 1;
               } else {
                  DialogBox.getInstance().show(5, "\u7b49\u7ea7\u5df2\u6ee1\uff01".toCharArray());
               }
               break;
            case 1:
               switch(this.level) {
               case 0:
                  if(PlayerData.gold >= PlayerData.upgradeCost[this.cursor][PlayerData.upgradeLevel[this.cursor] * 3 + 2]) {
                     PlayerData.addGold(-PlayerData.upgradeCost[this.cursor][PlayerData.upgradeLevel[this.cursor] * 3 + 2]);
                     // The upgrade level rises only after the price is taken, and refreshStats
                     // recomputes the player's stats to include it.
                     ++PlayerData.upgradeLevel[this.cursor];
                     PlayerData.player.refreshStats();
                     DialogBox.getInstance().show(5, "\u5f3a\u5316\u6210\u529f\uff01".toCharArray());
                     this.subState = 0;
                     this.option = 2;
                  } else {
                     DialogBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                     this.option = 1;
                  }
                  break;
               case 1:
                  this.subState = 0;
                  this.level = 0;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         } else if(Input.isPressed(8192)) {
            switch(this.subState) {
            case 0:
               this.openPage(0);
               // Leaving the page recomputes the player's stats.
               PlayerData.player.refreshStats();
               break;
            case 1:
               this.subState = 0;
               this.level = 0;
               break;
            default:
               break;
            }
         }
         return;
      // Skill page: step 0 lists the five skills, step 2 is the price box, step 1 the quick-slot
      // picker, and step 3 waits for an alert.
      case 4:
         switch(this.subState) {
         case 0:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
               }
               return;
            }

            if(Input.isPressed(8)) {
               if(this.cursor == 0) {
                  this.openPage(0);
                  return;
               }

               --this.cursor;
               return;
            }

            if(Input.isPressed(4)) {
               this.cursor = ++this.cursor >= this.entryCount?this.entryCount - 1:this.cursor;
               return;
            }

            if(Input.isPressed(4112)) {
               // A skill at level 5 or more cannot be raised.
               if(PlayerData.skillLevel[this.currentEntry[this.cursor]] >= 5) {
                  DialogBox.getInstance().show(5, "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
                  return;
               }

               this.subState = 2;
               this.level = 0;
               return;
            }

            if(Input.isPressed(8192)) {
               this.openPage(0);
            }
            return;
         case 1:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  this.subState = 0;
               }
               return;
            }

            if(Input.isPressed(2)) {
               // Quick-slot number 0 to 3, clamped at both ends.
               this.column = --this.column < 0?0:this.column;
               return;
            }

            if(Input.isPressed(1)) {
               this.column = ++this.column > 3?3:this.column;
               return;
            }

            if(Input.isPressed(4112)) {
               // Kind 8 marks the slot as holding a skill; drawTile draws kind 8 from
               // GameData.skillInfo instead of the item table.
               PlayerData.setSlot(this.column, 8, this.currentEntry[this.cursor]);
               DialogBox.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
               return;
            }

            if(Input.isPressed(8192)) {
               this.subState = 0;
            }
            return;
         case 2:
            if(GameScene.awaitingConfirm) {
               // Gold is taken when the price is accepted, but the skill level rises only here,
               // after the success message (option 2) is dismissed. Option 1, a failed payment,
               // opens the confirm alert instead.
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  this.subState = 0;
                  switch(this.option) {
                  case 1:
                     AlertBox.getInstance().show(AlertBox.TYPE_CONFIRM, 2);
                     this.subState = 3;
                     GameScene.showAlert = true;
                     break;
                  case 2:
                     ++PlayerData.skillLevel[this.currentEntry[this.cursor]];
                     PlayerData.player.refreshStats();
                     break;
                  default:
                     break;
                  }
               }
               return;
            }

            if(Input.isPressed(8)) {
               this.level = 0;
               return;
            }

            if(Input.isPressed(4)) {
               this.level = 1;
               return;
            }

            if(Input.isPressed(4112)) {
               switch(this.level) {
               case 0:
                  // Price is the skill level times GameData.skillInfo value 7, so level 2 with
                  // value 50 costs 100.
                  if(PlayerData.gold < PlayerData.skillLevel[this.currentEntry[this.cursor]] * GameData.skillInfo[this.currentEntry[this.cursor]][7]) {
                     DialogBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                     this.option = 1;
                     return;
                  }

                  PlayerData.addGold(-PlayerData.skillLevel[this.currentEntry[this.cursor]] * GameData.skillInfo[this.currentEntry[this.cursor]][7]);
                  DialogBox.getInstance().show(5, "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
                  this.option = 2;
                  return;
               case 1:
                  // the second choice puts the skill on a quick slot
                  this.subState = 1;
                  break;
               default:
                  break;
               }
               return;
            }

            if(Input.isPressed(8192)) {
               this.subState = 0;
            }
            return;
         case 3:
            if(!AlertBox.getInstance().isOpen()) {
               GameScene.showAlert = false;
               GameScene.requestRedraw();
               this.subState = 0;
            }
            return;
         default:
            return;
         }
      case 5:
         // Shop page of the menu, list 0 at 20 times the table price. cursor is the grid row and
         // row the column, six cells to a row.
         switch(this.subState) {
         case 0:
            if(Input.isPressed(8)) {
               if(this.cursor == 0) {
                  this.openPage(0);
                  return;
               }

               --this.cursor;
               return;
            }

            if(Input.isPressed(4)) {
               // Down works only when the cell below exists.
               if((this.cursor + 1) * 6 + this.row < this.entryCount) {
                  ++this.cursor;
               }
               return;
            }

            if(Input.isPressed(2)) {
               // Left from column 0 wraps to column 5 only when cell index cursor*6+5 is below
               // entryCount minus 1; otherwise it stays at 0.
               this.row = --this.row < 0?(this.cursor * 6 + 5 < this.entryCount - 1?5:0):this.row;
               return;
            }

            if(Input.isPressed(1)) {
               // Right moves only while a next cell exists, and wraps from column 5 to 0.
               if(this.cursor * 6 + this.row < this.entryCount - 1) {
                  this.row = ++this.row > 5?0:this.row;
               }
               return;
            }

            if(Input.isPressed(4112) && this.cursor * 6 + this.row < this.entryCount) {
               this.subState = 1;
               this.column = 1;
               // Opens the purchase box with quantity 1; level holds the total price, the unit
               // price times 20.
               this.level = ItemTable.table[GameData.itemGrid[0][this.cursor * 6 + this.row][0]][GameData.itemGrid[0][this.cursor * 6 + this.row][1]][2] * 20;
               return;
            }

            if(Input.isPressed(8192)) {
               this.openPage(0);
            }
            return;
         case 1:
            if(GameScene.awaitingConfirm) {
               if(Input.isPressed(12304)) {
                  GameScene.awaitingConfirm = false;
                  // After a purchase message, option 1 (not enough gold) opens a confirm alert and
                  // step 2 waits for it, while option 2 (bought) returns to the grid.
                  switch(this.option) {
                  case 1:
                     AlertBox.getInstance().show(AlertBox.TYPE_CONFIRM, 2);
                     GameScene.showAlert = true;
                     this.subState = 2;
                     break;
                  case 2:
                     this.subState = 0;
                     break;
                  default:
                     break;
                  }
               }
               return;
            }

            if(Input.isPressed(2)) {
               // Quantity runs 1 to 100 and wraps, and the total is recomputed on each change:
               // unit price 3 and quantity 4 give 3*20*4 = 240.
               this.column = --this.column <= 0?100:this.column;
               this.level = this.column * ItemTable.table[GameData.itemGrid[0][this.cursor * 6 + this.row][0]][GameData.itemGrid[0][this.cursor * 6 + this.row][1]][2] * 20;
               return;
            }

            if(Input.isPressed(1)) {
               this.column = ++this.column > 100?1:this.column;
               this.level = this.column * ItemTable.table[GameData.itemGrid[0][this.cursor * 6 + this.row][0]][GameData.itemGrid[0][this.cursor * 6 + this.row][1]][2] * 20;
               return;
            }

            if(Input.isPressed(4112)) {
               if(PlayerData.gold < this.level) {
                  DialogBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                  this.option = 1;
                  return;
               }

               DialogBox.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
               PlayerData.addGold(-this.level);
               // The value passed to buy is built by ItemTable.itemIdOf from the item's kind, id
               // and the chosen quantity.
               PlayerData.inventory().buy(ItemTable.itemIdOf(GameData.itemGrid[0][this.cursor * 6 + this.row][0], GameData.itemGrid[0][this.cursor * 6 + this.row][1], this.column));
               this.option = 2;
               return;
            }

            if(Input.isPressed(8192)) {
               this.subState = 0;
            }
            return;
         case 2:
            if(!AlertBox.getInstance().isOpen()) {
               GameScene.showAlert = false;
               GameScene.requestRedraw();
               this.subState = 0;
            }
            return;
         default:
            return;
         }
      case 6:
         // Quest page. While a dialog is pending its update runs here, and the scene is repainted
         // once the dialog ends.
         if(!GameScene.awaitingConfirm) {
            if(Input.isPressed(8)) {
               if(this.cursor <= 0) {
                  this.openPage(0);
                  return;
               }

               --this.cursor;
               // Five rows are visible; the window scrolls up when the cursor moves above it.
               if(this.scrollOffset > 0 && this.scrollOffset > this.cursor) {
                  --this.scrollOffset;
               }
            } else if(Input.isPressed(4) && this.entryCount > 0) {
               // Down stops at the last quest, and the entryCount check above keeps an empty list
               // from moving at all.
               this.cursor = ++this.cursor > this.entryCount - 1?(this.entryCount - 1 < 0?0:this.entryCount - 1):this.cursor;
               // Scrolls so the cursor stays within the five rows from scrollOffset: cursor 5 with
               // offset 0 moves the offset to 1.
               if(this.scrollOffset < this.cursor - 4) {
                  ++this.scrollOffset;
               }
            } else if(Input.isPressed(8192)) {
               this.openPage(0);
            }
         } else {
            DialogBox.getInstance().update();
            if(!GameScene.awaitingConfirm) {
               GameScene.requestRedraw();
            }
         }
         return;
      case 7:
         // World map: held keys scroll 6 pixels per tick, and the map is repainted on each tick.
         needRedraw = true;
         if(Input.isHeld(8)) {
            this.scrollY -= 6;
            return;
         }

         if(Input.isHeld(4)) {
            this.scrollY += 6;
            return;
         }

         if(Input.isHeld(2)) {
            this.scrollX -= 6;
            return;
         }

         if(Input.isHeld(1)) {
            this.scrollX += 6;
            return;
         }

         if(Input.isPressed(8192)) {
            this.openPage(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Counts the bag list for kind cursor plus 1 as the last cell with a nonzero count (value 2)
    * plus one, so empty cells in between still count: counts at cells 0, 1 and 4 give 5. The bag
    * scroll and grid position return to the start.
    */
   private void recountEntries() {
      this.entryCount = 0;

      for(int i = PlayerData.slotTable[this.cursor + 1].length - 1; i >= 0; --i) {
         if(PlayerData.slotTable[this.cursor + 1][i][2] != 0) {
            this.entryCount = i + 1;
            break;
         }
      }

      this.scrollOffset = 0;
      this.row = 0;
      this.column = 0;
   }

   /**
    * Enters an inventory step and sets the fields that step starts from. The loop lets step 1 turn
    * into step 0 when the bag is empty, and each change ends with refreshStats.
    */
   private void setSubState(int newSubState) {
      while(true) {
         this.subState = newSubState;
         switch(newSubState) {
         case 1:
            // Keeps the bag position inside the list, for example after a sale shortened it.
            if(this.row * 6 + this.column >= this.entryCount) {
               this.row = 0;
               this.column = 0;
            }

            // an empty list falls back to the overview
            if(this.entryCount <= 0) {
               newSubState = 0;
               continue;
            }
            break;
         case 2:
            this.option = 0;
            break;
         case 5: case 8:
            this.count = 0;
            this.subIndex = 0;
            break;
         case 9:
            this.count = 1;
            break;
         default:
            break;
         }

         PlayerData.player.refreshStats();
         return;
      }
   }

   /**
    * Upgrade page: five rows with tier art and prices, the description of the selected row while
    * the page has focus, and the price box in step 1.
    */
   private void renderUpgrades(Graphics graphics) {
      switch(this.subState) {
      case 0:
         this.drawPanelFrame(graphics, 2);

         for(int i = 0; i < 5; ++i) {
            // Tier art for each upgrade is frame 44 plus i plus 5 times (tier minus 1), where tier
            // is upgradeCost value level*3. Upgrade 2 at tier 2 uses frame 51, and frame 43 is
            // drawn over them afterwards.
            uiSet.draw(graphics, 44 + (i + 5 * (PlayerData.upgradeCost[i][PlayerData.upgradeLevel[i] * 3] - 1)), 56, 163);
         }

         uiSet.draw(graphics, 43, 56, 163);

         for(byte i = 0; i < 5; ++i) {
            Draw.drawFrame(graphics, 98, 78 + i * 22, 68, true);
            uiSet.draw(graphics, this.cursor == i && this.state == 3?34:7, 195, 85 + i * 22);
            Draw.drawNumber(graphics, PlayerData.upgradeCost[i][PlayerData.upgradeLevel[i] * 3], 142, 68 + i * 22, 1, 20);
            graphics.setColor(6043685);
            Draw.drawSprite(graphics, GameData.upgradeTexts[i * 2], -1, 97, 68 + i * 22 - 2, 0);
            Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 127, 68 + i * 22 - 2);
            Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 133, 68 + i * 22 - 2);
            Draw.drawSprite(graphics, spriteIds[0][2], this.cursor == i && this.state == 3?0:1, 196, 85 + i * 22 - 5, 3);
         }

         if(this.state == 3) {
            graphics.setColor(6043685);

            for(int i = 0; i < GameData.upgradeTexts[2 * this.cursor + 1].length; ++i) {
               // Description glyphs wrap at 14 per line, Draw.GLYPH_SIZE apart.
               Draw.drawGlyph(graphics, GameData.upgradeTexts[2 * this.cursor + 1][i], -1, 32 + i % 14 * Draw.GLYPH_SIZE, 185 + i / 14 * Draw.GLYPH_SIZE + 10);
            }

            break;
         }

         graphics.setColor(6043685);

         // Without focus the page shows the first description.
         for(int i = 0; i < GameData.upgradeTexts[1].length; ++i) {
            Draw.drawGlyph(graphics, GameData.upgradeTexts[1][i], -1, 32 + i % 14 * Draw.GLYPH_SIZE, 185 + i / 14 * Draw.GLYPH_SIZE + 10);
         }
         break;
      case 1:
         this.drawShape(graphics, 13, 56, 70, 128, 111);
         this.drawButton(graphics, 56, 70, 128, 111);
         graphics.setColor(16705972);
         Draw.drawSprite(graphics, spriteIds[1][12], -1, 73, 88, 0);
         Draw.drawNumber(graphics, PlayerData.upgradeCost[this.cursor][PlayerData.upgradeLevel[this.cursor] * 3 + 2], 133, 90, 1, 0);

         for(byte i = 0; i < 2; ++i) {
            if(i == this.level) {
               uiSet.draw(graphics, 34, 120, 126 + i * 24 + 10);
               graphics.setColor(16705972);
            } else {
               uiSet.draw(graphics, 7, 120, 126 + i * 24 + 10);
               graphics.setColor(10385735);
            }

            // Choice labels are spriteIds[3][14] for pay and spriteIds[3][11] for cancel (14 minus
            // 3 times i).
            Draw.drawSprite(graphics, spriteIds[3][14 - i * 3], -1, 120, 126 + i * 24, 2);
         }
         break;
      default:
         break;
      }

      drawGold(graphics);
   }

   /**
    * Gets the data a page needs ready; update calls it each time the page-strip highlight moves,
    * before paint draws the page.
    */
   public final void preparePage(int page) {
      switch(page) {
      case 2:
         // Inventory: counts the bag list for the current slot.
         this.recountEntries();
         return;
      case 3:
         // Upgrades have a fixed five rows.
         this.entryCount = 5;
         this.scrollX = 0;
         this.scrollY = 0;
         break;
      case 4:
         this.entryCount = 5;
         // Skills: currentEntry lists skill ids 0 to 4 in order.
         this.currentEntry = new short[this.entryCount];

         for(short i = 0; i < this.currentEntry.length; ++i) {
            this.currentEntry[i] = i;
         }

         this.scrollX = 0;
         this.scrollY = 0;
         return;
      case 5:
         // the menu's shop is always the gold shop, list 0
         this.modeType = 0;
         this.modeIndex = 0;
         this.entryCount = GameData.itemGrid[0].length;
         return;
      case 6:
         this.entryCount = 0;

         // Quests: index 0 is skipped, a state from 1 to 98 is active, -1 is finished, and any
         // other state is left out.
         for(byte i = 1; i < GameData.questNames.length; ++i) {
            if(GameData.questState[i] > 0 && GameData.questState[i] < 99 || GameData.questState[i] == -1) {
               ++this.entryCount;
            }
         }

         // Sized exactly. With states 5, -1, 0 and 3 at indexes 1 to 4, the list is 4 and 1
         // (active, highest index first) followed by 2.
         this.currentEntry = new short[this.entryCount];
         int next = 0;

         // active entries first, then finished ones
         for(byte i = (byte)(GameData.questNames.length - 1); i > 0; --i) {
            if(GameData.questState[i] > 0 && GameData.questState[i] < 99) {
               this.currentEntry[next] = i;
               ++next;
            }
         }

         for(byte i = (byte)(GameData.questNames.length - 1); i > 0; --i) {
            if(GameData.questState[i] == -1) {
               this.currentEntry[next] = i;
               ++next;
            }
         }

         return;
      case 7:
         // Centres the view on the player. World positions shrink by 3/64 on the map (baseX 640
         // becomes 30), and the -120 and -176 offsets put the player at 100, 86 inside the 200 by
         // 172 view, its middle.
         this.scrollX = -120 + GameData.sceneRects[GameData.sceneId][0] + (PlayerData.player.baseX * 3 >> 6);
         this.scrollY = -176 + GameData.sceneRects[GameData.sceneId][1] + (PlayerData.player.baseY * 3 >> 6);
         return;
      default:
         break;
      }
   }

   /**
    * Volume runs 0 to 8, and both branches pass the change to VolumeControl.applyVolume.
    */
   public static void adjustVolume() {
      if(Input.isPressed(1)) {
         if(VolumeControl.volume < 8) {
            ++VolumeControl.volume;
            VolumeControl.applyVolume(VolumeControl.volumeStep);
            return;
         }
      } else if(Input.isPressed(2) && VolumeControl.volume > 0) {
         --VolumeControl.volume;
         VolumeControl.applyVolume(VolumeControl.volumeStep);
      }
   }

   /**
    * Clears the state and the selection fields, leaving lists and scroll positions as they are.
    */
   private void resetState() {
      this.state = 0;
      this.subState = 0;
      this.menuIndex = 0;
      this.cursor = 0;
      this.row = 0;
      this.column = 0;
      this.level = 0;
      this.option = 0;
   }

   /**
    * Switches the character menu to a page, or back to the strip (0), with the selection fields
    * cleared. The strip also asks GameScene to repaint the scene behind it. menuIndex is kept, so
    * the strip comes back on the same page.
    */
   public final void openPage(int newState) {
      this.state = newState;
      this.subState = 0;
      this.cursor = 0;
      this.row = 0;
      this.column = 0;
      this.level = 0;
      this.option = 0;
      this.scrollOffset = 0;
      switch(newState) {
      case 0:
         GameScene.requestRedraw();
         break;
      default:
         break;
      }

      needRedraw = true;
   }

   /**
    * Draws the character menu. The page is drawn only when needRedraw is set: state 0 draws the
    * highlighted page and states 1 to 7 the focused one, with the same renderer, which checks
    * state to decide whether to show a cursor.
    */
   public final void paint(Graphics graphics) {
      if(needRedraw) {
         switch(this.state) {
         case 0:
            switch(this.menuIndex + 1) {
            case 1:
               this.renderStatus(graphics);
               break;
            case 2:
               this.renderInventory(graphics);
               break;
            case 3:
               this.renderUpgrades(graphics);
               break;
            case 4:
               this.renderSkill(graphics);
               break;
            case 5:
               this.renderShop(graphics);
               break;
            case 6:
               this.renderQuests(graphics);
               break;
            case 7:
               this.renderWorldMap(graphics);
               break;
            default:
               break;
            }
            break;
         case 1:
            this.renderStatus(graphics);
            break;
         case 2:
            this.renderInventory(graphics);
            break;
         case 3:
            this.renderUpgrades(graphics);
            break;
         case 4:
            this.renderSkill(graphics);
            break;
         case 5:
            this.renderShop(graphics);
            break;
         case 6:
            this.renderQuests(graphics);
            break;
         case 7:
            this.renderWorldMap(graphics);
            break;
         default:
            break;
         }

         needRedraw = false;
      }

      // World-map overlay, drawn on each call while the map page is focused or highlighted
      // (menuIndex 6).
      if(this.state == 7 || this.state == 0 && this.menuIndex == 6) {
         // Both the Graphics clip and Draw's own clip are set to the 200 by 172 view at 20, 90.
         Draw.setClipping(false);
         graphics.setClip(20, 90, 200, 172);
         Draw.setClipping(true);
         Draw.setClip(20, 90, 200, 172);
         // Player position inside the view, at the same 3/64 scale as preparePage; 0 to 200 across
         // and 0 to 172 down is visible.
         this.drawX = GameData.sceneRects[GameData.sceneId][0] + (PlayerData.player.baseX * 3 >> 6) - this.scrollX - 20;
         this.drawY = GameData.sceneRects[GameData.sceneId][1] + (PlayerData.player.baseY * 3 >> 6) - this.scrollY - 90;
         if(this.drawX >= 0 && this.drawX <= 200 && this.drawY >= 0 && this.drawY <= 172) {
            // Frame 52 or 53 is chosen by whether the 8 mask is held.
            uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?52:53, this.drawX + 120 - 106, this.drawY + 160 - 76, 0);
         } else {
            // off-screen: draw an arrow on the edge pointing at it
            this.angle = RandomUtil.angle(this.drawX - 100, this.drawY - 86);
            // The angle from the view centre (100, 86) picks the edge: 45 to 134 the bottom, 135
            // to 224 the left, 225 to 314 the top, and anything else the right. The arrow slides
            // along that edge, clamped to 4 to 196 across or 4 to 168 down.
            if(this.angle >= 45 && this.angle < 315) {
               if(this.angle < 135) {
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 16 + (this.drawX < 4?4:(this.drawX > 196?196:this.drawX)), 251, 7);
               } else if(this.angle < 225) {
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 20, 86 + (this.drawY < 4?4:(this.drawY > 168?168:this.drawY)), 0);
               } else {
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 16 + (this.drawX < 4?4:(this.drawX > 196?196:this.drawX)), 90, 4);
               }
            } else {
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 209, 86 + (this.drawY < 4?4:(this.drawY > 168?168:this.drawY)), 1);
            }
         }

         // Markers are rows of scene, type, x and y. Only type 1 is drawn, placed like the player
         // but with frames 50 and 51 or arrows 54 and 55.
         for(int i = 0; i < GameScene.markers.length; ++i) {
            switch(GameScene.markers[i][1]) {
            case 1:
               this.drawX = GameData.sceneRects[GameScene.markers[i][0]][0] + (GameScene.markers[i][2] * 3 >> 6) - this.scrollX - 20;
               this.drawY = GameData.sceneRects[GameScene.markers[i][0]][1] + (GameScene.markers[i][3] * 3 >> 6) - this.scrollY - 90;
               if(this.drawX >= 0 && this.drawX <= 200 && this.drawY >= 0 && this.drawY <= 172) {
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?50:51, this.drawX + 120 - 102, this.drawY + 160 - 78, 0);
                  break;
               }

               this.angle = RandomUtil.angle(this.drawX - 100, this.drawY - 86);
               if(this.angle >= 45 && this.angle < 315) {
                  if(this.angle < 135) {
                     uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 16 + (this.drawX < 4?4:(this.drawX > 196?196:this.drawX)), 251, 7);
                     break;
                  }
                  if(this.angle < 225) {
                     uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 20, 86 + (this.drawY < 4?4:(this.drawY > 168?168:this.drawY)), 0);
                     break;
                  }
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 16 + (this.drawX < 4?4:(this.drawX > 196?196:this.drawX)), 90, 4);
                  break;
               }
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 209, 86 + (this.drawY < 4?4:(this.drawY > 168?168:this.drawY)), 1);
               break;
            default:
               break;
            }
         }

         // Turns Draw's clip off again.
         Draw.setClipping(false);
      }
   }

   /**
    * The world map page: every scene's rectangle in the 200x172 view at 20, 90, scrolled by
    * scrollX and scrollY; the marker layer in paint goes on top.
    */
   private void renderWorldMap(Graphics graphics) {
      // Clears the view to black before the scenes are filled over it.
      this.drawShape(graphics, 17, 0, 30, 240, 290);
      Draw.drawSprite(graphics, spriteIds[0][7], 0, 120, 47, 2);
      graphics.setColor(0);
      graphics.fillRect(20, 90, 200, 172);
      graphics.setClip(20, 90, 200, 172);

      for(int i = 0; i < GameData.sceneRects.length; ++i) {
         // Scenes whose value 4 is -1 get one fill color, and the rest another.
         graphics.setColor(GameData.sceneRects[i][4] == -1?13127728:16310416);
         graphics.fillRect(GameData.sceneRects[i][0] - this.scrollX, GameData.sceneRects[i][1] - this.scrollY, GameData.sceneRects[i][2], GameData.sceneRects[i][3]);
      }

      // Clip back to the full 240 by 320 screen.
      graphics.setClip(0, 0, 240, 320);
   }

   public final void renderHelp(Graphics graphics, int firstLine) {
      // Set first so the drawButton below leaves out its lower-left frame and clears the flag.
      this.headerDrawn = true;
      this.drawShape(graphics, 17, 32, 56, 176, 208);
      this.drawButton(graphics, 32, 56, 176, 208);
      uiSet.draw(graphics, 35, 120, 75);
      this.drawShape(graphics, 13, 54, 100, 130, 135);
      // Scroll range is helpText.length minus 5, the same limit handleInput uses for row.
      drawScrollbar(graphics, 140, firstLine, this.helpText.length - 5, 37, 97);
      Draw.drawSprite(graphics, spriteIds[7][7], 1, 107, 79, 0);
      graphics.setColor(0);

      for(byte i = 0; i < 5; ++i) {
         if(i + firstLine < this.helpText.length) {
            // Anchor 17 is Graphics.HCENTER|Graphics.TOP, so each line is centred on x 120; lines
            // are 25 pixels apart.
            graphics.drawString(this.helpText[i + firstLine], 120, 108 + i * 25, 17);
         }
      }
   }

   public final void renderInfoList(Graphics graphics, int firstLine) {
      this.headerDrawn = true;
      this.drawShape(graphics, 17, 32, 56, 176, 208);
      this.drawButton(graphics, 32, 56, 176, 208);
      uiSet.draw(graphics, 35, 120, 75);
      this.drawShape(graphics, 13, 54, 100, 130, 135);
      // Same layout as renderHelp, over ShopScene.menuLabels; the caller passes the first line.
      drawScrollbar(graphics, 140, firstLine, ShopScene.menuLabels.length - 5, 37, 97);
      Draw.drawSprite(graphics, ShopScene.icons[4], 1, 120, 85, 2);
      graphics.setColor(0);

      for(byte i = 0; i < 5; ++i) {
         if(i + firstLine < ShopScene.menuLabels.length) {
            graphics.drawString(ShopScene.menuLabels[i + firstLine], 120, 108 + i * 25, 17);
         }
      }
   }

   private void renderShop(Graphics graphics) {
      switch(this.subState) {
      case 0:
         this.drawPanelFrame(graphics, 4);

         // Empty 6 by 4 grid of 32-pixel cells.
         for(byte x = 0; x < 6; ++x) {
            for(byte y = 0; y < 4; ++y) {
               uiSet.draw(graphics, 15, 40 + (x << 5), 93 + (y << 5));
            }
         }

         for(byte i = 0; i < this.entryCount; ++i) {
            // Item i sits at column i%6 and row i/6, so item 8 is drawn at 41+64, 83+32.
            drawTile(graphics, GameData.itemGrid[this.modeIndex][i][0], GameData.itemGrid[this.modeIndex][i][1], 41 + (i % 6 << 5), 83 + (i / 6 << 5));
         }

         if(this.state == 5) {
            // Cursor frame only while the page has focus; here row is the column and cursor the
            // row.
            uiSet.draw(graphics, 14, 41 + (this.row << 5), 95 + (this.cursor << 5));
            // scrollX and scrollY are overwritten with the highlighted item's kind and id for the
            // details below.
            this.scrollX = GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0];
            this.scrollY = GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1];
            drawItemSprite(graphics, this.scrollX, this.scrollY, 25, 220, 0);
            Draw.drawNumber(graphics, ItemTable.table[this.scrollX][this.scrollY][1], 90, 222, 1, 24);
            graphics.setColor(6043685);
            Draw.drawSprite(graphics, spriteIds[1][0], -1, 92, 220, 0);
            Draw.drawSprite(graphics, spriteIds[3][8], -1, 148, 220, 0);
            // The price shown is 20 times the table price in the gold shop (modeType 0), and the
            // table price otherwise.
            Draw.drawNumber(graphics, ItemTable.table[this.scrollX][this.scrollY][2] * (this.modeType == 0?20:1), 172, 222, 1, 20);

            // ItemTable value 5 is the number of stats. Stat i has its number at 6+2i and its
            // amount at 7+2i, laid out two per line.
            for(byte i = 0; i < ItemTable.table[this.scrollX][this.scrollY][5]; ++i) {
               graphics.setColor(6043685);
               Draw.drawSprite(graphics, spriteIds[2][ItemTable.table[this.scrollX][this.scrollY][6 + (i << 1)]], -1, 31 + (i & 1) * 97, 235 + (i >> 1) * 15, 0);
               Draw.drawNumber(graphics, ItemTable.table[this.scrollX][this.scrollY][7 + (i << 1)], 60 + (i & 1) * 97, 237 + (i >> 1) * 15, 1, 0);
            }
         }

         drawGold(graphics);
         return;
      case 1:
         this.drawShape(graphics, 13, 56, 106, 128, 111);
         this.drawButton(graphics, 56, 106, 128, 111);
         graphics.setColor(6043685);
         Draw.drawSprite(graphics, spriteIds[3][7], -1, 120, 136, 3);
         drawItemSprite(graphics, GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0], GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1], 120, 150, 3);
         graphics.setColor(6043685);
         Draw.drawSprite(graphics, spriteIds[3][3], -1, 82, 156, 0);
         Draw.drawSprite(graphics, spriteIds[3][4], -1, 82, 172, 0);
         uiSet.drawTransformed(graphics, 32, 116, 155, 0);
         uiSet.drawTransformed(graphics, 32, 159, 155, 1);
         // Quantity and total price as set by update or handleShopInput.
         Draw.drawNumber(graphics, this.column, 144, 162, 1, 3);
         Draw.drawNumber(graphics, this.level, 154, 177, 1, 3);
         break;
      default:
         break;
      }
   }

   private void renderQuests(Graphics graphics) {
      this.headerDrawn = true;
      this.drawPanelFrame(graphics, 5);
      // Scrollbar for the quest list, placed at cursor out of entryCount minus 1.
      this.drawScrollPanel(graphics, 1, this.state == 6, this.cursor, this.scrollOffset, this.entryCount - 1, 188, 5, 200, 70);

      for(byte line = 0; line < 5; ++line) {
         if(line < 4) {
            Draw.drawFrame(graphics, 27, 100 + line * 26, 145, true);
         }

         // Highlight bar only while the page has focus.
         if(this.scrollOffset + line == this.cursor && this.state == 6) {
            graphics.setColor(15790229);
            graphics.fillRect(27, 75 + line * 26, 145, 25);
            uiSet.drawTransformed(graphics, 26, 27, 82 + line * 26, 0);
         }

         if(this.entryCount > 0) {
            if(this.scrollOffset + line < this.entryCount) {
               // Finished quests (state -1) and active ones get different colors; rows past the
               // end of the list, and an empty list, show a placeholder label.
               if(GameData.questState[this.currentEntry[line + this.scrollOffset]] == -1) {
                  graphics.setColor(6118749);
               } else {
                  graphics.setColor(16711680);
               }

               Draw.drawSprite(graphics, GameData.questNames[this.currentEntry[line + this.scrollOffset]], -1, 100, 86 + line * 26, 2);
            } else {
               graphics.setColor(6043685);
               Draw.drawSprite(graphics, spriteIds[3][12], -1, 100, 86 + line * 26, 2);
            }
         } else {
            graphics.setColor(16777215);
            Draw.drawSprite(graphics, spriteIds[3][12], -1, 100, 86 + line * 26, 2);
         }
      }

      // Both branches draw the selected quest's description, 14 glyphs per line.
      if(this.state == 6 && this.cursor < this.entryCount) {
         graphics.setColor(6043685);

         for(int i = 0; i < GameData.questTexts[this.currentEntry[this.cursor]].length; ++i) {
            Draw.drawGlyph(graphics, GameData.questTexts[this.currentEntry[this.cursor]][i], -1, 36 + i % 14 * Draw.GLYPH_SIZE, 219 + i / 14 * Draw.GLYPH_SIZE + 10);
         }

         return;
      }

      // an empty list has no entry to describe
      if(this.cursor >= this.entryCount) {
         return;
      }

      graphics.setColor(6043685);

      for(int i = 0; i < GameData.questTexts[this.currentEntry[this.cursor]].length; ++i) {
         Draw.drawGlyph(graphics, GameData.questTexts[this.currentEntry[this.cursor]][i], -1, 36 + i % 14 * Draw.GLYPH_SIZE, 219 + i / 14 * Draw.GLYPH_SIZE + 10);
      }
   }

   /**
    * Skill page: five skills in three rows, two per row except the last, with cursor/2 as the row
    * and cursor%2 as the side. Step 1 draws the quick-slot picker and step 2 the price box.
    */
   private void renderSkill(Graphics graphics) {
      switch(this.subState) {
      case 0:
         this.drawPanelFrame(graphics, 3);
         uiSet.draw(graphics, 9, 45, 126);

         for(byte i = 0; i < 3; ++i) {
            Draw.drawFrame(graphics, 68, 84 + i * 40, 78, true);
            // Frame 34 and label variant 0 mark the selected skill while the page has focus.
            uiSet.draw(graphics, this.state == 4 && this.cursor / 2 == i && this.cursor % 2 == 0?34:7, 174, 85 + i * 44);
            Draw.drawSprite(graphics, spriteIds[3][1], this.state == 4 && this.cursor / 2 == i && this.cursor % 2 == 0?0:1, 174, 85 + i * 44 - 5, 3);
            graphics.setColor(6043685);
            Draw.drawSprite(graphics, GameData.skillNames[this.currentEntry[i << 1]], -1, 73, 71 + i * 40, 0);
            Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 122, 71 + i * 40);
            Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 128, 71 + i * 40);
            // Skill levels are read through currentEntry, the id list preparePage built.
            Draw.drawNumber(graphics, PlayerData.skillLevel[this.currentEntry[i << 1]], 136, 73 + i * 40, 1, 20);
            if(i != 2) {
               Draw.drawFrame(graphics, 78, 104 + i * 40, 78, true);
               uiSet.draw(graphics, this.state == 4 && this.cursor / 2 == i && this.cursor % 2 == 1?34:7, 184, 107 + i * 44);
               Draw.drawSprite(graphics, spriteIds[3][1], this.state == 4 && this.cursor / 2 == i && this.cursor % 2 == 1?0:1, 184, 107 + i * 44 - 5, 3);
               graphics.setColor(6043685);
               Draw.drawSprite(graphics, GameData.skillNames[this.currentEntry[(i << 1) + 1]], -1, 83, 93 + i * 40, 0);
               Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 132, 93 + i * 40);
               Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 138, 93 + i * 40);
               Draw.drawNumber(graphics, PlayerData.skillLevel[this.currentEntry[(i << 1) + 1]], 146, 96 + i * 40, 1, 20);
            }
         }

         // Shows the description of the selected skill with focus, and of the first skill without.
         if(this.state == 4) {
            graphics.setColor(6043685);

            for(int i = 0; i < GameData.skillGlyphs[this.currentEntry[this.cursor]].length; ++i) {
               Draw.drawGlyph(graphics, GameData.skillGlyphs[this.currentEntry[this.cursor]][i], -1, 32 + i % 14 * Draw.GLYPH_SIZE, 195 + i / 14 * Draw.GLYPH_SIZE + 10);
            }

            break;
         }

         graphics.setColor(6043685);

         for(int i = 0; i < GameData.skillGlyphs[this.currentEntry[0]].length; ++i) {
            Draw.drawGlyph(graphics, GameData.skillGlyphs[this.currentEntry[0]][i], -1, 32 + i % 14 * Draw.GLYPH_SIZE, 195 + i / 14 * Draw.GLYPH_SIZE + 10);
         }
         break;
      case 1:
         this.drawQuickSlots(graphics, this.column);
         break;
      case 2:
         this.drawShape(graphics, 13, 56, 70, 128, 111);
         this.drawButton(graphics, 56, 70, 128, 111);
         graphics.setColor(16705972);
         Draw.drawSprite(graphics, spriteIds[3][10], -1, 73, 88, 0);
         // The price shown matches the one update charges: skill level times skillInfo value 7.
         Draw.drawNumber(graphics, PlayerData.skillLevel[this.currentEntry[this.cursor]] * GameData.skillInfo[this.currentEntry[this.cursor]][7], 133, 90, 1, 0);

         for(byte i = 0; i < 2; ++i) {
            if(i == this.level) {
               uiSet.draw(graphics, 34, 120, 126 + i * 24 + 10);
               graphics.setColor(16705972);
            } else {
               uiSet.draw(graphics, 7, 120, 126 + i * 24 + 10);
               graphics.setColor(10385735);
            }

            // Choice labels spriteIds[3][1] and spriteIds[3][11].
            Draw.drawSprite(graphics, spriteIds[3][1 + i * 10], -1, 120, 126 + i * 24, 2);
         }
         break;
      default:
         break;
      }

      drawGold(graphics);
   }

   /**
    * The four quick slots, framed on the selected one.
    */
   private void drawQuickSlots(Graphics graphics, int selected) {
      // Panel, title and four slots 32 pixels apart starting at x 72.
      this.drawShape(graphics, 16, 16, 90, 208, 100);
      this.drawButton(graphics, 16, 90, 208, 100);
      graphics.setColor(16705972);
      Draw.drawSprite(graphics, spriteIds[3][5], -1, 120, 123, 3);

      for(int i = 0; i < 4; ++i) {
         uiSet.draw(graphics, 15, 72 + (i << 5), 145);
         // Empty slots (kind 0) and skills (kind 8) are drawn without a count. Other kinds show
         // the amount PlayerData.countOf reports, and drawCount leaves the slot blank when that is
         // 0.
         switch(PlayerData.skillSlots[i][0]) {
         case 0:
         case 8:
            drawTile(graphics, PlayerData.skillSlots[i][0], PlayerData.skillSlots[i][1], 72 + (i << 5), 145);
            break;
         default:
            short kind = PlayerData.skillSlots[i][0];
            short id = PlayerData.skillSlots[i][1];
            this.drawCount(graphics, kind, id, PlayerData.countOf(kind, id), 72 + (i << 5), 145);
            break;
         }

         // Two nested outlines frame the selected slot.
         if(selected == i) {
            graphics.setColor(16777215);
            graphics.drawRect(57 + (i << 5), 130, 29, 29);
            graphics.setColor(15914139);
            graphics.drawRect(58 + (i << 5), 131, 27, 27);
         }
      }

      GameData.infoPanel.draw(graphics, 13, 120, 160);
   }

   /**
    * Inventory page. The full page is drawn for the two grids or once after justEntered, while the
    * popups of the other steps are drawn on each paint over what is already on screen.
    */
   private void renderInventory(Graphics graphics) {
      // the list page is drawn for the overview states, other states only right after being entered
      boolean drawPage = this.subState == 0 || this.subState == 1;
      if(!drawPage && this.justEntered) {
         this.justEntered = false;
         drawPage = true;
      }

      if(drawPage) {
         this.drawPanelFrame(graphics, 1);
         if(PlayerData.player != null) {
            // Pose frame animFrame/2, offset by the GameScene scroll.
            PlayerData.player.drawPose(graphics, 1, this.animFrame / 2, 67 + GameScene.offsetX, 140 + GameScene.offsetY);
            ++this.animFrame;
            if(this.animFrame > 6) {
               this.animFrame = 0;
            }
         }

         // Two visible bag rows starting at scrollOffset; the cell index is (scrollOffset+line)*6
         // plus cell.
         for(byte line = 0; line < 2; ++line) {
            Draw.drawFrame(graphics, 32 + line * 66, 62, 102, false);

            for(byte cell = 0; cell < 6; ++cell) {
               uiSet.draw(graphics, 15, 44 + cell * 30, 180 + line * 24 + 20);
               if((this.scrollOffset + line) * 6 + cell < this.entryCount) {
                  this.drawCount(graphics, PlayerData.slotTable[this.cursor + 1][(this.scrollOffset + line) * 6 + cell][0], PlayerData.slotTable[this.cursor + 1][(this.scrollOffset + line) * 6 + cell][1], PlayerData.slotTable[this.cursor + 1][(this.scrollOffset + line) * 6 + cell][2], 45 + cell * 30, 180 + line * 24 + 7);
               }
            }
         }

         graphics.setColor(6043685);

         // Labels for level and three stats; the numbers for stats 7, 8 and 11 are drawn at y 97,
         // 117 and 137.
         for(byte i = 0; i < 4; ++i) {
            Draw.drawSprite(graphics, spriteIds[1][i + 6], -1, 130, 75 + i * 20, 0);
         }

         Draw.drawNumber(graphics, PlayerData.playerLevel, 160, 77, 1, 0);
         Draw.drawNumber(graphics, PlayerData.player.getStat((byte)7), 155, 97, 1, 0);
         Draw.drawNumber(graphics, PlayerData.player.getStat((byte)8), 155, 117, 1, 0);
         Draw.drawNumber(graphics, PlayerData.player.getStat((byte)11), 155, 137, 1, 0);

         // Equipment slot i holds item kind i+1, drawn at column i%2 and row i/2.
         for(byte i = 0; i < 6; ++i) {
            uiSet.draw(graphics, 15, 32 + i % 2 * 66, 73 + i / 2 * 30 + 20);
            drawTile(graphics, PlayerData.equipped[i + 1][0], PlayerData.equipped[i + 1][1], 32 + i % 2 * 66 + 1, 73 + i / 2 * 30 + 8);
         }

         if(this.state == 2) {
            switch(this.subState) {
            case 0:
               uiSet.draw(graphics, 14, 32 + this.cursor % 2 * 66 + 1, 73 + this.cursor / 2 * 30 + 20 + 2);
               break;
            case 1:
               uiSet.draw(graphics, 14, 44 + this.column * 30 + 1, 180 + (this.row - this.scrollOffset) * 24 + 20 + 2);
               break;
            default:
               break;
            }
         }

         if(this.state == 2) {
            // Picks the item to describe: the equipped one, the bag cell under the cursor, or the
            // record being worked on in the other steps. Record value 0 is the kind, 1 the id, 3
            // the enhance level and 4 the socket count.
            short[] item;
            switch(this.subState) {
            case 0:
               item = PlayerData.equipped[this.cursor + 1];
               break;
            case 1:
               item = PlayerData.slotTable[this.cursor + 1][this.row * 6 + this.column];
               break;
            default:
               item = this.currentEntry;
               break;
            }

            this.scrollX = item[0];
            this.scrollY = item[1];
            this.drawX = item[3];
            this.drawY = item[4];
            // Kind 0 is an empty slot with nothing to describe.
            if(this.scrollX != 0) {
               drawItemSprite(graphics, this.scrollX, this.scrollY, 27, 242, 0);
               graphics.setColor(6043685);
               Draw.drawSprite(graphics, spriteIds[1][14], -1, 27, 256, 0);
               Draw.drawNumber(graphics, ItemTable.table[this.scrollX][this.scrollY][1], 77, 258, 1, 0);
               graphics.setColor(6043685);

               // Base stats, three per line, each scaled by ItemTable.statValue with the enhance
               // level.
               for(int i = 0; i < ItemTable.table[this.scrollX][this.scrollY][5]; ++i) {
                  this.angle = ItemTable.table[this.scrollX][this.scrollY][6 + (i << 1)];
                  Draw.drawSprite(graphics, spriteIds[2][this.angle], -1, 27 + (i % 3 << 6), 236 + i / 3 * 13 + 33, 0);
                  Draw.drawNumber(graphics, ItemTable.statValue(this.angle, ItemTable.table[this.scrollX][this.scrollY][7 + (i << 1)], this.drawX), 53 + (i % 3 << 6), 238 + i / 3 * 13 + 33, 1, 0);
                  if(this.subState == 1) {
                     // compare against the equipped item of the same slot
                     int diff = ItemTable.table[this.scrollX][this.scrollY][7 + (i << 1)] - ItemTable.table[PlayerData.equipped[this.scrollX][0]][PlayerData.equipped[this.scrollX][1]][7 + (i << 1)];
                     // Arrow frame 40 for a gain, 42 for no change and 41 for a loss, drawn beside
                     // the matching number of the stats panel: stat 8 goes 20 pixels lower and
                     // stat 11 40 pixels lower, where those numbers are drawn. The difference is
                     // shown as a positive amount.
                     uiSet.draw(graphics, diff > 0?40:(diff == 0?42:41), 193, 105 + (this.angle == 8?20:(this.angle == 11?40:0)));
                     if(diff > 0) {
                        Draw.drawNumber(graphics, diff, 201, 97 + (this.angle == 8?20:(this.angle == 11?40:0)), 2, 0);
                     } else {
                        Draw.drawNumber(graphics, -diff, 201, 97 + (this.angle == 8?20:(this.angle == 11?40:0)), 2, 0);
                     }
                  }
               }

               // Socketed gems add their stats after the base ones, continuing the three-per-line
               // layout, and the list stops at the first empty socket. Each gem gives the stat in
               // its ItemTable value 6 with the amount in value 7, scaled with enhance level 0.
               int statIndex = ItemTable.table[this.scrollX][this.scrollY][5];
               graphics.setColor(16711680);

               for(int socket = 0; socket < this.drawY && item[socket + 5] != 0; ++socket) {
                  this.angle = ItemTable.table[5][item[socket + 5]][6];
                  Draw.drawSprite(graphics, spriteIds[2][this.angle], -1, 27 + (statIndex % 3 << 6), 236 + statIndex / 3 * 13 + 33, 0);
                  Draw.drawNumber(graphics, ItemTable.statValue(this.angle, ItemTable.table[5][item[socket + 5]][7], 0), 53 + (statIndex % 3 << 6), 238 + statIndex / 3 * 13 + 33, 1, 0);
                  ++statIndex;
               }
            }
         }
      }

      drawGold(graphics);
      switch(this.subState) {
      case 2:
         // The option menu is 44+24n pixels tall for n options, centred on y 160, so three options
         // give height 116 from y 102.
         this.drawShape(graphics, 13, 56, 160 - (44 + 24 * itemOptions[this.level].length >> 1), 128, 44 + 24 * itemOptions[this.level].length);
         this.drawButton(graphics, 56, 160 - (44 + 24 * itemOptions[this.level].length >> 1), 128, 44 + 24 * itemOptions[this.level].length);

         for(byte i = 0; i < itemOptions[this.level].length; ++i) {
            uiSet.draw(graphics, i == this.option?34:7, 120, 150 - ((itemOptions[this.level].length - 1) * 24 >> 1) + i * 24 + 20);
            graphics.setColor(i == this.option?16705972:10385735);
            // Option labels are spriteIds[5] at the option number minus 3, so options 3 to 9 use
            // entries 0 to 6.
            Draw.drawSprite(graphics, spriteIds[5][itemOptions[this.level][i] - 3], -1, 120, 160 - ((itemOptions[this.level].length - 1) * 24 >> 1) + i * 24, 2);
         }
         return;
      // Enhance (3), socket (4) and sell (9) show the item and what it costs or pays.
      case 3: case 4: case 9:
         // Hidden while a message is pending.
         if(!GameScene.awaitingConfirm) {
            this.drawShape(graphics, 13, 56, 106, 128, 111);
            this.drawButton(graphics, 56, 106, 128, 111);
            graphics.setColor(6043685);
            // The title is spriteIds[5][0] or [1] for enhance or socket, and spriteIds[3][2] for a
            // sale.
            Draw.drawSprite(graphics, this.subState == 9?spriteIds[3][2]:spriteIds[5][this.subState - 3], -1, 120, 136, 3);
            drawItemSprite(graphics, this.currentEntry[0], this.currentEntry[1], 120, 150, 3);
            graphics.setColor(6043685);
            Draw.drawSprite(graphics, spriteIds[3][4], -1, 82, 172, 0);
            if(this.subState != 9) {
               // the price of the next enhance level or the next socket
               Draw.drawNumber(graphics, this.subState == 3?ItemTable.enhanceCost(this.currentEntry[0], this.currentEntry[1], this.currentEntry[3] + 1):ItemTable.gemCost(this.currentEntry[0], this.currentEntry[1], this.currentEntry[4] + 1), 154, 177, 1, 3);
               break;
            }

            Draw.drawSprite(graphics, spriteIds[3][3], -1, 82, 156, 0);
            // Quantity arrows appear only when the stack holds more than one.
            if(this.currentEntry[2] > 1) {
               uiSet.drawTransformed(graphics, 32, 116, 155, 0);
               uiSet.drawTransformed(graphics, 32, 159, 155, 1);
            }

            Draw.drawNumber(graphics, this.count, 144, 162, 1, 3);
            // The total shown is 5 times table value 2 times the quantity, the same amount update
            // pays.
            Draw.drawNumber(graphics, ItemTable.table[this.currentEntry[0]][this.currentEntry[1]][2] * 5 * this.count, 154, 177, 1, 3);
         }
         break;
      case 5:
         // the usable gems, four to a row, framed on count*4+subIndex
         this.drawShape(graphics, 16, 16, 90, 208, 68 + ((this.selectableCount + 3) >> 2 << 5));
         // The box grows by 32 pixels per row of four: 6 gems need 2 rows, so the height is 68+64
         // = 132.
         this.drawButton(graphics, 16, 90, 208, 68 + ((this.selectableCount + 3) >> 2 << 5));
         graphics.setColor(16705972);
         Draw.drawSprite(graphics, spriteIds[5][2], -1, 120, 123, 3);

         for(int i = 0; i < this.selectableCount; ++i) {
            short[] gem = PlayerData.slotTable[5][this.selectableCells[i]];
            uiSet.draw(graphics, 15, 72 + (i % 4 << 5), 145 + (i / 4 << 5));
            this.drawCount(graphics, gem[0], gem[1], gem[2], 72 + (i % 4 << 5), 145 + (i / 4 << 5));
         }

         // Shape 100 outlines a 30 by 30 square centred on the selected cell.
         this.drawShape(graphics, 100, 72 + (this.subIndex << 5), 145 + (this.count << 5), 30, 30);
         break;
      case 8:
         this.drawQuickSlots(graphics, this.count);
         break;
      default:
         break;
      }
   }

   /**
    * Kind 0 draws nothing, kind 8 draws the icon number in GameData.skillInfo value 5, and any
    * other kind draws ItemTable value 0 of that item.
    */
   private static void drawTile(Graphics graphics, int kind, int id, int x, int y) {
      switch(kind) {
      case 0:
         return;
      case 8:
         tileSet.draw(graphics, GameData.skillInfo[id][5], x, y);
         return;
      default:
         tileSet.draw(graphics, ItemTable.table[kind][id][0], x, y);
         return;
      }
   }

   /**
    * Draws the icon with its amount to the upper left when the amount is positive; otherwise it
    * calls drawTile with kind 0, which draws nothing.
    */
   private void drawCount(Graphics graphics, int kind, int id, int amount, int x, int y) {
      if(amount > 0) {
         drawTile(graphics, kind, id, x, y);
         Draw.drawNumber(graphics, amount, x - 9, y - 9, 5, 0);
         return;
      }

      drawTile(graphics, 0, 0, x, y);
   }

   /**
    * Gold counter at the bottom of the screen.
    */
   private static void drawGold(Graphics graphics) {
      uiSet.drawTransformed(graphics, 24, 97, 298, 0);
      Draw.drawNumber(graphics, PlayerData.gold, 117, 307, 1, 6);
   }

   /**
    * Stat bars: type 0 HP, type 1 mana and type 2 experience, each with a current/maximum readout.
    */
   private void drawStatBar(Graphics graphics, int type, int x, int y) {
      switch(type) {
      case 0:
         uiSet.drawTransformed(graphics, 27, x, y + 2, 0);
         Draw.drawRatio(graphics, PlayerData.player.currentHp, PlayerData.player.getStat((byte)7), x + 34, y + 1);
         Draw.setClipping(true);
         // The full bar is drawn under a clip at most 65 pixels wide: 30 of 60 HP shows 32 pixels,
         // as integer division rounds down.
         Draw.setClip(x, y + 2, 65 * PlayerData.player.currentHp / PlayerData.player.getStat((byte)7), 10);
         uiSet.drawTransformed(graphics, 29, x, y + 2, 0);
         Draw.setClipping(false);
         return;
      case 1:
         uiSet.drawTransformed(graphics, 25, x, y, 0);
         Draw.drawRatio(graphics, PlayerData.mana, PlayerData.maxMana, x + 36, y + 2);
         this.drawShape(graphics, 11, x + 4, y + 1, 59 * PlayerData.mana / PlayerData.maxMana, 5);
         return;
      case 2:
         uiSet.drawTransformed(graphics, 28, x, y, 0);
         Draw.drawRatio(graphics, PlayerData.exp, PlayerData.getNextExp(), x + 34, y + 1);
         Draw.setClipping(true);
         // Experience uses a 140-pixel clip in the same way.
         Draw.setClip(x, y + 2, 140 * PlayerData.exp / PlayerData.getNextExp(), 10);
         uiSet.drawTransformed(graphics, 30, x, y, 0);
         Draw.setClipping(false);
         break;
      default:
         break;
      }
   }

   /**
    * Status page; its tier art and numbers come from the same upgradeCost values as the upgrade
    * page.
    */
   private void renderStatus(Graphics graphics) {
      this.headerDrawn = true;
      this.drawPanelFrame(graphics, 0);
      Draw.drawImage(graphics, heroPic, 0, 57, 132, 33);

      for(int i = 0; i < 5; ++i) {
         uiSet.draw(graphics, 44 + (i + 5 * (PlayerData.upgradeCost[i][PlayerData.upgradeLevel[i] * 3] - 1)), 56, 284);
      }

      uiSet.draw(graphics, 43, 56, 284);
      uiSet.draw(graphics, 9, 133, 236);

      for(int i = 0; i < 4; ++i) {
         uiSet.draw(graphics, 37, 115, 70 + i * 20);
         Draw.drawFrame(graphics, 110, 80 + i * 20, 103, true);
         graphics.setColor(6043685);
         Draw.drawSprite(graphics, spriteIds[1][i + 1], -1, 120, 66 + i * 20, 0);
      }

      uiSet.draw(graphics, 37, 23, 160);
      Draw.drawSprite(graphics, spriteIds[1][5], -1, 29, 158, 0);

      for(byte i = 0; i < 3; ++i) {
         Draw.drawFrame(graphics, 157, 199 + i * 42, 47, true);
         if(i != 2) {
            Draw.drawFrame(graphics, 168, 220 + i * 42, 47, true);
         }
      }

      Draw.drawNumber(graphics, PlayerData.playerLevel, 176, 69, 1, 17);
      this.drawStatBar(graphics, 0, 150, 89);
      Draw.drawNumber(graphics, PlayerData.player.getStat((byte)8), 176, 109, 1, 17);
      Draw.drawNumber(graphics, PlayerData.player.getStat((byte)11), 176, 129, 1, 17);
      this.drawStatBar(graphics, 2, 76, 162);
      graphics.setColor(6043685);

      // Each skill row has two readouts, the skill level and the tier of the upgrade with the same
      // index; odd rows shift 10 pixels right.
      for(int i = 0; i < PlayerData.skillLevel.length; ++i) {
         Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 167 + (i % 2 == 1?10:0), 189 + i * 21);
         Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 173 + (i % 2 == 1?10:0), 189 + i * 21);
         Draw.drawNumber(graphics, PlayerData.skillLevel[i], 181 + (i % 2 == 1?10:0), 191 + i * 21, 1, 20);
         Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 88 + (i % 2 == 1?10:0), 189 + i * 21);
         Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 94 + (i % 2 == 1?10:0), 189 + i * 21);
         Draw.drawNumber(graphics, PlayerData.upgradeCost[i][PlayerData.upgradeLevel[i] * 3], 102 + (i % 2 == 1?10:0), 191 + i * 21, 1, 20);
      }
   }

   /**
    * Resets the selection fields and makes the next paint draw the whole page.
    */
   public final void refresh() {
      this.resetState();
      needRedraw = true;
   }

   /**
    * Draws a button list for the caller: total buttons spread over 150 pixels, with shape 7 for
    * the selected one and shape 6 for the rest.
    */
   public final void renderButtonList(Graphics graphics, int total, int selected) {
      this.drawShape(graphics, 17, 32, 56, 176, 208);
      this.drawButton(graphics, 32, 56, 176, 208);

      for(byte i = 0; i < total; ++i) {
         if(i == selected) {
            this.drawShape(graphics, 7, 62, 80 + i * 150 / total, 116, 26);
         } else {
            this.drawShape(graphics, 6, 62, 80 + i * 150 / total, 116, 26);
         }
      }
   }

   public final void renderVolume(Graphics graphics) {
      this.headerDrawn = true;
      this.drawShape(graphics, 17, 32, 56, 176, 208);
      this.drawButton(graphics, 32, 56, 176, 208);
      uiSet.draw(graphics, 35, 120, 72);
      Draw.drawSprite(graphics, spriteIds[7][11], 1, 96, 76, 0);

      for(int i = 0; i < 8; ++i) {
         // Eight bars, bar i being 2(i+1) pixels tall and all ending at y 162: bar 0 spans 160 to
         // 162 and bar 7 spans 146 to 162. Bars below the volume are lit.
         Draw.fillColor(graphics, i < VolumeControl.volume?16776960:0, 80 + i * 10 + 4, 146 + (7 - i << 1), 9, i + 1 << 1);
      }

      // The left arrow is hidden at 0 and the right one at 8, the limits adjustVolume keeps.
      if(VolumeControl.volume != 0) {
         uiSet.drawTransformed(graphics, 32, 66, 150, 0);
      }

      if(VolumeControl.volume != 8) {
         uiSet.drawTransformed(graphics, 32, 169, 149, 1);
      }
   }

   /**
    * Page header and panels: frame page+1 and title spriteIds[0][page] at the top, frames 0 and 38
    * across the middle, and the panels listed in panelLayouts[page].
    */
   private void drawPanelFrame(Graphics graphics, int page) {
      uiSet.draw(graphics, page + 1, 120, 38);
      uiSet.draw(graphics, 8, 120, 58);
      Draw.drawSprite(graphics, spriteIds[0][page], 0, 120, 47, 2);

      for(int i = 0; i < this.panelLayouts[page].length; ++i) {
         Draw.fillPanel(graphics, this.panelLayouts[page][i][0], this.panelLayouts[page][i][1], this.panelLayouts[page][i][2], this.panelLayouts[page][i][3]);
      }

      uiSet.draw(graphics, 0, 120, 176);
      uiSet.draw(graphics, 38, 120, 176);
      uiSet.draw(graphics, page + 1, 120, 38);
      uiSet.draw(graphics, 8, 120, 58);
      Draw.drawSprite(graphics, spriteIds[0][page], 0, 120, 47, 2);

      for(int i = 0; i < this.panelLayouts[page].length; ++i) {
         Draw.fillPanel(graphics, this.panelLayouts[page][i][0], this.panelLayouts[page][i][1], this.panelLayouts[page][i][2], this.panelLayouts[page][i][3]);
      }
   }

   /**
    * Frame 9 at the lower left is drawn unless headerDrawn was set; frame 10 at the lower right is
    * drawn in both cases.
    */
   public final void drawButton(Graphics graphics, int x, int y, int width, int height) {
      if(!this.headerDrawn) {
         uiSet.drawTransformed(graphics, 9, x + 4, y + height - 29, 0);
      } else {
         this.headerDrawn = false;
      }

      uiSet.drawTransformed(graphics, 10, x + width - 23, y + height - 27, 0);
   }

   /**
    * Draws the scrollbar, visibleRows*26 pixels tall, 15 pixels left of x.
    */
   private void drawScrollPanel(Graphics graphics, int style, boolean active, int selected, int offset, int total, int width, int visibleRows, int x, int y) {
      drawScrollbar(graphics, visibleRows * 26, selected, total, x - 15, y + 3);
   }

   /**
    * A track of three rectangles plus a thumb at y+8+position*(height-24)/total, left out when
    * total is 1 or less. Height 130, position 2 and total 4 put the thumb 61 pixels down.
    */
   private static void drawScrollbar(Graphics graphics, int height, int position, int total, int x, int y) {
      graphics.setColor(4274735);
      graphics.drawRect(x + 3, y + 9, 6, height - 18);
      graphics.setColor(10851705);
      graphics.drawRect(x + 4, y + 9, 4, height - 18);
      graphics.setColor(723979);
      graphics.fillRect(x + 5, y + 9, 3, height - 18);
      if(total > 1) {
         uiSet.drawTransformed(graphics, 26, x + 2, y + 8 + position * (height - 24) / total, 0);
      }
   }

   /**
    * Draws a filled or framed shape from the palette row with the same number; the nested kinds
    * recurse into the shape named by the row's first value.
    */
   public final void drawShape(Graphics graphics, int shape, int x, int y, int width, int height) {
      switch(shape) {
      // Two one-pixel lines at the top, then fills that each start one pixel lower and one pixel
      // narrower on each side.
      case 0: case 1: case 2: case 3: case 14: case 18: case 21: case 24:
         graphics.setColor(palette[shape][0]);
         graphics.fillRect(x, y, width, 1);
         graphics.setColor(palette[shape][1]);
         graphics.fillRect(x, y + 1, width, 1);

         for(int i = 2; i < palette[shape].length; ++i) {
            graphics.setColor(palette[shape][i]);
            graphics.fillRect(x + (i - 2), y + i, width - 2 * (i - 2), height - i);
         }

         return;
      case 4: case 5: case 7: case 13: case 20: case 22: case 23: case 25:
         // Concentric rectangles inset one pixel each, then the inner shape inside the last one.
         // Shape 13 has four values, so it draws three rectangles inset 0 to 2 and then shape 3
         // inset 3, 6 pixels narrower and shorter.
         for(int i = 0; i < palette[shape].length - 1; ++i) {
            graphics.setColor(palette[shape][i + 1]);
            graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
         }

         // the first palette entry names the inner shape
         this.drawShape(graphics, palette[shape][0], x + (palette[shape].length - 1), y + (palette[shape].length - 1), width - 2 * (palette[shape].length - 1), height - 2 * (palette[shape].length - 1));
         return;
      // A filled rectangle with one color on the top and left inner edges and another on the
      // bottom and right, a face fill, and further inset fills for values past 4.
      case 6:
         graphics.setColor(palette[shape][0]);
         graphics.fillRect(x, y, width, height);
         graphics.setColor(palette[shape][1]);
         graphics.fillRect(x + 1, y + 1, width - 2, 1);
         graphics.fillRect(x + 1, y + 1, 1, height - 2);
         graphics.setColor(palette[shape][2]);
         graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
         graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
         graphics.setColor(palette[shape][3]);
         graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
         graphics.setColor(palette[shape][4]);
         graphics.fillRect(x + 4, y + 4, width - 8, 1);

         for(int i = 5; i < palette[shape].length; ++i) {
            graphics.setColor(palette[shape][i]);
            graphics.fillRect(x + (i - 5) + 3, y + 3 + (i - 5), width - 2 * (i - 5) - 6, height - 6 - (i - 5));
         }

         return;
      case 8: case 9:
         // One horizontal line per palette color, from the top down.
         for(int i = 0; i < palette[shape].length; ++i) {
            graphics.setColor(palette[shape][i]);
            graphics.fillRect(x, y + i, width, 1);
         }

         return;
      case 10: case 11: case 12:
         // Slanted bar: each color draws a line one pixel lower and one pixel further left; a
         // width of 0 or less draws nothing.
         if(width > 0) {
            for(int i = 0; i < palette[shape].length; ++i) {
               graphics.setColor(palette[shape][i]);
               graphics.drawLine(x + 5 - i, y + i, x - i + 4 + width, y + i);
            }

            return;
         }
         break;
      case 15: case 16: case 17: case 19:
         // Like the nested kinds, but moved 7 pixels lower and made 13 pixels shorter first.
         y += 7;
         height -= 13;

         for(int i = 0; i < palette[shape].length - 1; ++i) {
            graphics.setColor(palette[shape][i + 1]);
            graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
         }

         this.drawShape(graphics, palette[shape][0], x + (palette[shape].length - 1), y + (palette[shape].length - 1), width - 2 * (palette[shape].length - 1), height - 2 * (palette[shape].length - 1));
         return;
      case 26:
         // Draws whichever shape its single value names.
         this.drawShape(graphics, palette[shape][0], x, y, width, height);
         return;
      case 100:
         // Two outlines centred on x, y instead of placed by their corner.
         graphics.setColor(16777215);
         graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
         graphics.setColor(15914139);
         graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
         return;
      case 101:
         graphics.setColor(38539);
         graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
         graphics.setColor(7077876);
         graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
         break;
      default:
         break;
      }
   }

   /**
    * Draws an item's name in the color ItemTable.colorOf gives; kind 0 draws nothing.
    */
   public static void drawItemSprite(Graphics graphics, int kind, int id, int x, int y, int anchor) {
      if(kind == 0) {
         return;
      }

      graphics.setColor(ItemTable.colorOf(kind, id));
      Draw.drawSprite(graphics, ItemTable.names[kind][id], -1, x, y, anchor);
   }

   public final void drawItemCard(Graphics graphics, int kind, int id, int x, int y, int amount, int unused) {
      drawItemSprite(graphics, kind, id, x, y, 0);
      // The amount goes one glyph width past the end of the name, 6 pixels lower.
      int numberX = x + ItemTable.names[kind][id].length * Draw.GLYPH_SIZE;
      y += 6;
      numberX += Draw.GLYPH_SIZE;
      Draw.drawSymbol(graphics, 3, numberX, y, 1, 10);
      Draw.drawNumber(graphics, amount, numberX, y, 1, 6);
   }

   /**
    * Loading screen: black background, the title, the current tip wrapped to 230 pixels, and
    * progress times 10 percent at the lower right.
    */
   public static void drawLoading(Graphics graphics, int progress) {
      Draw.fillColor(graphics, 0, 0, 0, 240, 320);
      Draw.drawText(graphics, "\u5f11\u9b42-\u5f02\u754c\u795e\u5175", 120, 5, 17, 16439945);
      graphics.setColor(16777215);
      // Glyphs per tip line: with an 11-pixel font, 230/11 gives 20.
      byte perLine = (byte)(230 / FontUtil.charWidth);

      for(byte i = 0; i < GameScene.tips[GameScene.tipIndex].length; ++i) {
         // Anchor 20 is Graphics.LEFT|Graphics.TOP.
         graphics.drawChar(GameScene.tips[GameScene.tipIndex][i], 5 + FontUtil.charWidth * (i % perLine), 10 + FontUtil.lineHeight + FontUtil.lineHeight * (i / perLine), 20);
      }

      Draw.drawText(graphics, "\u52a0\u8f7d\u4e2d     " + progress * 10 + "%", 235, 317 - FontUtil.lineHeight, 24, 3689850);
   }

   /**
    * Builds the travel list from the used save points, with a point in the current scene first,
    * and centres the map on it.
    */
   public final void setupMapSelect() {
      needRedraw = true;
      GameScene.showMapSelect = true;
      this.entryCount = 0;
      this.cursor = -1;

      // The first pass counts the used points and keeps the last one found in the current scene.
      for(int i = 0; i < GameData.saveEntries.length; ++i) {
         if(GameData.savePointUsed[i]) {
            ++this.entryCount;
            if(GameData.saveEntries[i][0] == GameData.sceneId) {
               this.cursor = i;
            }
         }
      }

      // the current scene goes first; an unused entry 0 put first takes one more place
      this.currentEntry = new short[this.cursor == -1 && !GameData.savePointUsed[0]?this.entryCount + 1:this.entryCount];
      // With no point in the current scene, entry 0 goes first.
      if(this.cursor == -1) {
         this.currentEntry[0] = 0;
      } else {
         this.currentEntry[0] = (short)this.cursor;
      }

      // From here entryCount is the fill position. It ends equal to the length of the list.
      this.entryCount = 1;

      for(short i = 0; i < GameData.saveEntries.length; ++i) {
         if(GameData.savePointUsed[i] && i != this.currentEntry[0]) {
            this.currentEntry[this.entryCount] = i;
            ++this.entryCount;
         }
      }

      this.cursor = 0;
      // Centres the half-scale map on the middle of the selected entry's scene: -120 plus x/2 plus
      // width/4.
      this.scrollX = -120 + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][0] >> 1) + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][2] >> 2);
      this.scrollY = -176 + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][1] >> 1) + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][3] >> 2);
   }

   /**
    * Travel-picker input. On confirm it returns the scene id of the chosen save point when that
    * scene differs from the current one, after storing its position and scene in GameData.
    * Otherwise it returns -1, including when the current scene is chosen. Confirm and back both
    * close the picker.
    */
   public final int handleMapSelect() {
      if(Input.changedKeys != 0) {
         needRedraw = true;
      }

      if(Input.isPressed(8)) {
         // Each move centres the map again on the new entry.
         this.cursor = --this.cursor < 0?0:this.cursor;
         this.scrollX = -120 + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][0] >> 1) + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][2] >> 2);
         this.scrollY = -176 + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][1] >> 1) + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][3] >> 2);
      } else if(Input.isPressed(4)) {
         this.cursor = ++this.cursor >= this.entryCount?this.entryCount - 1:this.cursor;
         this.scrollX = -120 + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][0] >> 1) + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][2] >> 2);
         this.scrollY = -176 + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][1] >> 1) + (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][3] >> 2);
      } else {
         if(Input.isPressed(4112)) {
            GameScene.showMapSelect = false;
            if(GameData.saveEntries[this.currentEntry[this.cursor]][0] != GameData.sceneId) {
               GameData.selectedX = GameData.saveEntries[this.currentEntry[this.cursor]][1];
               GameData.selectedY = GameData.saveEntries[this.currentEntry[this.cursor]][2];
               GameData.selectedScene = GameData.saveEntries[this.currentEntry[this.cursor]][0];
               return GameData.saveEntries[this.currentEntry[this.cursor]][0];
            }

            return -1;
         }

         if(Input.isPressed(8192)) {
            GameScene.showMapSelect = false;
         }
      }

      return -1;
   }

   /**
    * Travel picker. The list and map are drawn only when needRedraw is set, while the position
    * arrow and markers are drawn on each call.
    */
   public final void renderMapSelect(Graphics graphics) {
      if(needRedraw) {
         needRedraw = false;
         this.drawShape(graphics, 13, 0, 0, 240, 320);
         this.drawButton(graphics, 0, 0, 240, 320);
         uiSet.draw(graphics, 35, 120, 30);
         Draw.drawSprite(graphics, spriteIds[7][0], 0, 120, 30, 2);
         uiSet.drawTransformed(graphics, 17, 33, 21, 1);
         uiSet.drawTransformed(graphics, 17, 172, 21, 0);
         // The first visible row is cursor minus 1, at least 0 and at most entryCount minus 3, so
         // the selection sits on the middle row where it can: 5 entries with cursor 4 show rows 2
         // to 4.
         this.scrollOffset = (this.scrollOffset = this.cursor - 1) <= 0?0:(this.scrollOffset > this.entryCount - 3 && this.entryCount - 3 >= 0?this.entryCount - 3:this.scrollOffset);
         this.drawScrollPanel(graphics, 1, true, this.cursor, this.scrollOffset, this.entryCount, 180, 3, 30, 197);
         graphics.setColor(16705972);

         for(byte i = 0; i < 3; ++i) {
            if(this.scrollOffset + i < this.entryCount) {
               Draw.drawSprite(graphics, GameData.sceneNames[GameData.saveEntries[this.currentEntry[this.scrollOffset + i]][0]], -1, 120, 214 + i * 26, 2);
            }
         }

         this.drawShape(graphics, 4, 30, 48, 180, 145);
         graphics.setClip(34, 52, 172, 137);

         // Four passes draw each scene's two outlines and two fills; the last fill's color depends
         // on whether its value 4 is -1.
         for(int i = 0; i < GameData.sceneRects.length; ++i) {
            graphics.setColor(14203016);
            graphics.drawRect((GameData.sceneRects[i][0] >> 1) - this.scrollX - 1, (GameData.sceneRects[i][1] >> 1) - this.scrollY - 1, (GameData.sceneRects[i][2] >> 1) + 2, (GameData.sceneRects[i][3] >> 1) + 2);
         }

         for(int i = 0; i < GameData.sceneRects.length; ++i) {
            graphics.setColor(7353876);
            graphics.drawRect((GameData.sceneRects[i][0] >> 1) - this.scrollX, (GameData.sceneRects[i][1] >> 1) - this.scrollY, GameData.sceneRects[i][2] >> 1, GameData.sceneRects[i][3] >> 1);
         }

         for(int i = 0; i < GameData.sceneRects.length; ++i) {
            graphics.setColor(16310416);
            graphics.fillRect((GameData.sceneRects[i][0] >> 1) + 1 - this.scrollX, (GameData.sceneRects[i][1] >> 1) + 1 - this.scrollY, GameData.sceneRects[i][2] >> 1, GameData.sceneRects[i][3] >> 1);
         }

         for(int i = 0; i < GameData.sceneRects.length; ++i) {
            if(GameData.sceneRects[i][4] == -1) {
               graphics.setColor(13127728);
            } else {
               graphics.setColor(16310416);
            }

            graphics.fillRect((GameData.sceneRects[i][0] >> 1) - this.scrollX + 1, (GameData.sceneRects[i][1] >> 1) - this.scrollY + 1, (GameData.sceneRects[i][2] >> 1) - 1, (GameData.sceneRects[i][3] >> 1) - 1);
         }

         // A very large rectangle lifts the clip again.
         graphics.setClip(0, 0, 30000, 30000);
      }

      Draw.setClipping(true);
      Draw.setClip(34, 52, 172, 137);
      // Selected point on the half-scale map: scene corner/2 plus point*3/128, half of the world
      // map's 3/64, relative to the view at 34, 52. Outside 0 to 172 by 0 to 137 it becomes an
      // edge arrow chosen by angle, as in paint.
      this.drawX = (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][0] >> 1) + (GameData.saveEntries[this.currentEntry[this.cursor]][1] * 3 >> 7) - this.scrollX - 34;
      this.drawY = (GameData.sceneRects[GameData.saveEntries[this.currentEntry[this.cursor]][0]][1] >> 1) + (GameData.saveEntries[this.currentEntry[this.cursor]][2] * 3 >> 7) - this.scrollY - 52;
      if(this.drawX >= 0 && this.drawX <= 172 && this.drawY >= 0 && this.drawY <= 137) {
         uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?52:53, this.drawX + 120 - 92, this.drawY + 160 - 114, 0);
      } else {
         this.angle = RandomUtil.angle(this.drawX - 86, this.drawY - 68);
         if(this.angle >= 45 && this.angle < 315) {
            if(this.angle < 135) {
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 30 + (this.drawX < 4?4:(this.drawX > 168?168:this.drawX)), 178, 7);
            } else if(this.angle < 225) {
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 34, 48 + (this.drawY < 4?4:(this.drawY > 133?133:this.drawY)), 0);
            } else {
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 30 + (this.drawX < 4?4:(this.drawX > 168?168:this.drawX)), 52, 4);
            }
         } else {
            uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?56:57, 195, 48 + (this.drawY < 4?4:(this.drawY > 133?133:this.drawY)), 1);
         }
      }

      // Markers are placed as in paint, at half scale.
      for(int i = 0; i < GameScene.markers.length; ++i) {
         switch(GameScene.markers[i][1]) {
         case 1:
            this.drawX = (GameData.sceneRects[GameScene.markers[i][0]][0] >> 1) + (GameScene.markers[i][2] * 3 >> 7) - this.scrollX - 34;
            this.drawY = (GameData.sceneRects[GameScene.markers[i][0]][1] >> 1) + (GameScene.markers[i][3] * 3 >> 7) - this.scrollY - 52;
            if(this.drawX >= 0 && this.drawX <= 172 && this.drawY >= 0 && this.drawY <= 137) {
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?50:51, this.drawX + 120 - 88, this.drawY + 160 - 116, 0);
               break;
            }

            this.angle = RandomUtil.angle(this.drawX - 86, this.drawY - 68);
            if(this.angle >= 45 && this.angle < 315) {
               if(this.angle < 135) {
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 30 + (this.drawX < 4?4:(this.drawX > 168?168:this.drawX)), 178, 7);
                  break;
               }
               if(this.angle < 225) {
                  uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 34, 48 + (this.drawY < 4?4:(this.drawY > 133?133:this.drawY)), 0);
                  break;
               }
               uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 30 + (this.drawX < 4?4:(this.drawX > 168?168:this.drawX)), 52, 4);
               break;
            }
            uiSet.drawTransformed(graphics, (Input.heldKeys & 8) == 0?54:55, 195, 48 + (this.drawY < 4?4:(this.drawY > 133?133:this.drawY)), 1);
            break;
         default:
            break;
         }
      }

      Draw.setClipping(false);
   }

   /**
    * Opens a story page. textId picks the glyph table to load and imageId the background, and a
    * negative id skips that load. Progress restarts so typing begins at the first glyph.
    */
   public final void loadStory(byte textId, byte imageId) {
      showStory = true;
      if(textId >= 0) {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s/tt" + textId + ".hy"));

         try {
            this.pageData = RandomUtil.readTable(stream);
            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.pageCharCount = 0;

         for(int i = 0; i < this.pageData.length; ++i) {
            // Five progress steps per glyph, so 3 lines of 10 glyphs need 150.
            this.pageCharCount += this.pageData[i].length * 5;
         }

         this.lineIndex = 0;
         this.charIndex = 0;
      } else {
         // A page without text is complete after 60 steps.
         this.pageCharCount = 60;
      }

      this.charProgress = 0;
      if(imageId >= 0) {
         this.pageImage = RandomUtil.loadImage("/u/tt" + imageId);
      }
   }

   /**
    * Lines come in blocks of five. lineIndex counts lines: its value mod 5 is the current line in
    * the block, and the block starts at lineIndex/5*5. Only the current line is partly revealed.
    */
   public final void renderStory(Graphics graphics) {
      // Clears the screen to black before the image and text.
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      if(this.pageImage != null) {
         Draw.drawImage(graphics, this.pageImage, 0, 120, 160, 3);
      }

      if(this.pageData != null) {
         this.entryCount = this.lineIndex % 5;
         this.scrollOffset = this.lineIndex / 5 * 5;
         graphics.setColor(16777215);

         for(int line = 0; line <= this.entryCount; ++line) {
            if(line == this.entryCount) {
               // the current line is revealed up to the typing position
               for(int i = 0; i <= this.charIndex; ++i) {
                  // Lines are centred on x 120 at 14 pixels per glyph, so a 10-glyph line starts
                  // at 50; rows are 20 pixels apart from y 112.
                  Draw.drawGlyph(graphics, this.pageData[this.scrollOffset + line][i], -1, 120 - this.pageData[this.scrollOffset + line].length * 7 + i * 14, 112 + line * 20);
               }
            } else {
               for(int i = 0; i < this.pageData[this.scrollOffset + line].length; ++i) {
                  Draw.drawGlyph(graphics, this.pageData[this.scrollOffset + line][i], -1, 120 - this.pageData[this.scrollOffset + line].length * 7 + i * 14, 112 + line * 20);
               }
            }
         }
      }

      // Once the page is complete, a prompt label is drawn at the lower left.
      if(this.charProgress > this.pageCharCount) {
         graphics.setColor(16777215);
         Draw.drawSprite(graphics, spriteIds[8][4], -1, 1, 307, 0);
      }
   }

   /**
    * Advances typing by one tick. Text pages end by themselves once complete, while image-only
    * pages wait for confirm (4112).
    */
   public final void updateStory() {
      if(this.charProgress > this.pageCharCount) {
         if(this.pageData != null) {
            this.endStory();
            return;
         }

         if(Input.isPressed(4112)) {
            this.endStory();
            return;
         }
      } else {
         // Holding the 16 mask reveals a glyph per tick and adds four steps; otherwise a glyph
         // appears every five steps.
         if(Input.isHeld(16) && this.pageData != null) {
            this.charProgress += this.scrollStep << 2;
            ++this.charIndex;
         } else {
            this.charProgress += this.scrollStep;
            if(this.charProgress % 5 == 0) {
               ++this.charIndex;
            }
         }

         // At the end of a line typing moves to the next. After every fifth line, and at the end
         // of the text, the thread sleeps one second; the end of the text also ends the story.
         if(this.pageData != null && this.charIndex >= this.pageData[this.lineIndex].length) {
            this.charIndex = 0;
            ++this.lineIndex;
            if(this.lineIndex % 5 == 0 || this.lineIndex >= this.pageData.length) {
               if(this.lineIndex >= this.pageData.length) {
                  this.endStory();
               }

               try {
                  Thread.sleep(1000L);
               } catch (Exception e) {
               }
            }
         }
      }
   }

   /**
    * Hides the story and drops its text and image.
    */
   private void endStory() {
      showStory = false;
      this.pageImage = null;
      this.pageData = null;
   }

   /**
    * Opens a standalone shop over list index with currency type, clearing the selection fields and
    * pausing GameScene; handleShopInput clears GameScene.paused on back.
    */
   public final void openShop(int type, int index) {
      this.modeType = type;
      this.modeIndex = index;
      this.entryCount = GameData.itemGrid[index].length;
      this.resetState();
      GameScene.paused = true;
   }

   /**
    * Starts the stat animation with all tiers at 0, the first stat current and tick 0, and sets
    * GameScene.showStatAnimation.
    */
   public final void startStatAnimation(int type, int index) {
      this.modeType = type;
      this.modeIndex = index;
      this.resetState();
      GameScene.showStatAnimation = true;
      this.tick = 0;
      this.currentIndex = 0;

      for(int i = 0; i < this.levels.length; ++i) {
         this.levels[i] = 0;
      }
   }

   /**
    * For modeType 0, draws the status layout with the animated tiers in place of the upgradeCost
    * values, plus red outlines around the hotspots of the current step.
    */
   public final void renderStatAnimation(Graphics graphics) {
      switch(this.modeType) {
      case 0:
         this.headerDrawn = true;
         this.drawPanelFrame(graphics, 0);
         Draw.drawImage(graphics, heroPic, 0, 57, 132, 33);

         for(int i = 0; i < 5; ++i) {
            // Frame 44 plus i plus 5 times the animated tier, the same art renderStatus uses for
            // tier levels[i]+1.
            uiSet.draw(graphics, i + 44 + this.levels[i] * 5, 56, 284);
         }

         for(int i = 0; i < this.hotspots[this.currentIndex].length; ++i) {
            graphics.setColor(16711680);
            graphics.drawRect(this.hotspots[this.currentIndex][i][0], this.hotspots[this.currentIndex][i][1], this.hotspots[this.currentIndex][i][2], this.hotspots[this.currentIndex][i][3]);
            graphics.drawRect(this.hotspots[this.currentIndex][i][0] + 1, this.hotspots[this.currentIndex][i][1] + 1, this.hotspots[this.currentIndex][i][2] - 2, this.hotspots[this.currentIndex][i][3] - 2);
         }

         uiSet.draw(graphics, 9, 133, 236);

         for(int i = 0; i < 4; ++i) {
            uiSet.draw(graphics, 37, 115, 70 + i * 20);
            Draw.drawFrame(graphics, 110, 80 + i * 20, 103, true);
            Draw.drawSprite(graphics, spriteIds[1][i + 1], -1, 120, 66 + i * 20, 0);
         }

         uiSet.draw(graphics, 37, 23, 160);
         Draw.drawSprite(graphics, spriteIds[1][5], -1, 29, 158, 0);

         for(byte i = 0; i < 3; ++i) {
            Draw.drawFrame(graphics, 157, 199 + i * 42, 47, true);
            if(i != 2) {
               Draw.drawFrame(graphics, 168, 220 + i * 42, 47, true);
            }
         }

         Draw.drawNumber(graphics, PlayerData.playerLevel, 176, 69, 1, 17);
         this.drawStatBar(graphics, 0, 150, 89);
         Draw.drawNumber(graphics, PlayerData.player.getStat((byte)8), 176, 109, 1, 17);
         Draw.drawNumber(graphics, PlayerData.player.getStat((byte)11), 176, 129, 1, 17);
         this.drawStatBar(graphics, 2, 76, 162);

         for(int i = 0; i < PlayerData.skillLevel.length; ++i) {
            Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 167 + (i % 2 == 1?10:0), 189 + i * 21);
            Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 173 + (i % 2 == 1?10:0), 189 + i * 21);
            Draw.drawNumber(graphics, PlayerData.skillLevel[i], 181 + (i % 2 == 1?10:0), 191 + i * 21, 1, 20);
            Draw.drawGlyph(graphics, spriteIds[1][10][0], -1, 88 + (i % 2 == 1?10:0), 189 + i * 21);
            Draw.drawGlyph(graphics, spriteIds[1][10][1], -1, 94 + (i % 2 == 1?10:0), 189 + i * 21);
            // The number shown is the animated tier plus one.
            Draw.drawNumber(graphics, this.levels[i] + 1, 102 + (i % 2 == 1?10:0), 191 + i * 21, 1, 20);
         }
         break;
      default:
         break;
      }
   }

   /**
    * One tick of the animation. Every 21st call raises the current stat's tier, and a tier past 2
    * is held at 2 while the next stat starts, so each stat takes 63 calls and all five take 315.
    * Returns false once the last stat has finished.
    */
   public final boolean updateStatAnimation() {
      ++this.tick;
      if(this.tick > 20) {
         ++this.levels[this.currentIndex];
         this.tick = 0;
         if(this.levels[this.currentIndex] > 2) {
            this.levels[this.currentIndex] = 2;
            ++this.currentIndex;
         }
      }

      return this.currentIndex != this.levels.length;
   }

   /**
    * Input for the shop opened by openShop. It uses the same grid rules as the menu shop page, but
    * takes the list and currency from modeIndex and modeType.
    */
   public final void handleShopInput() {
      switch(this.subState) {
      case 0:
         if(Input.isPressed(8)) {
            this.cursor = --this.cursor < 0?0:this.cursor;
            return;
         }

         if(Input.isPressed(4)) {
            if((this.cursor + 1) * 6 + this.row < this.entryCount) {
               ++this.cursor;
            }
            return;
         }

         if(Input.isPressed(2)) {
            this.row = --this.row < 0?(this.cursor * 6 + 5 < this.entryCount - 1?5:0):this.row;
            return;
         }

         if(Input.isPressed(1)) {
            if(this.cursor * 6 + this.row < this.entryCount - 1) {
               this.row = ++this.row > 5?0:this.row;
            }
            return;
         }

         if(Input.isPressed(4112) && this.cursor * 6 + this.row < this.entryCount) {
            this.subState = 1;
            this.column = 1;
            // Total price for quantity 1: the table price times 20 with gold, times 1 otherwise.
            this.level = ItemTable.table[GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0]][GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1]][2] * (this.modeType == 0?20:1);
            return;
         }

         if(Input.isPressed(8192)) {
            // Back clears GameScene.paused, which closes the shop.
            GameScene.paused = false;
            return;
         }
         break;
      case 1:
         if(GameScene.awaitingConfirm) {
            if(Input.isPressed(12304)) {
               GameScene.awaitingConfirm = false;
               // option 1 (payment failed) opens a confirm alert that step 2 waits on, and option
               // 2 returns to the grid.
               switch(this.option) {
               case 1:
                  AlertBox.getInstance().show(AlertBox.TYPE_CONFIRM, 2);
                  GameScene.showAlert = true;
                  this.subState = 2;
                  return;
               case 2:
                  this.subState = 0;
                  break;
               default:
                  break;
               }
               return;
            }
            break;
         }

         if(Input.isPressed(2)) {
            this.column = --this.column <= 0?100:this.column;
            this.level = this.column * ItemTable.table[GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0]][GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1]][2] * (this.modeType == 0?20:1);
            return;
         }

         if(Input.isPressed(1)) {
            this.column = ++this.column > 100?1:this.column;
            this.level = this.column * ItemTable.table[GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0]][GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1]][2] * (this.modeType == 0?20:1);
            return;
         }

         if(Input.isPressed(4112)) {
            switch(this.modeType) {
            case 0:
               if(PlayerData.gold < this.level) {
                  DialogBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                  this.option = 1;
                  return;
               }

               DialogBox.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
               PlayerData.addGold(-this.level);
               PlayerData.inventory().buy(ItemTable.itemIdOf(GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0], GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1], this.column));
               break;
            case 1:
               // paid with jade instead of gold
               if(PlayerData.inventory().hasItem(5, 0, this.level)) {
                  DialogBox.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                  // The price is taken as that many kind-5 id-0 items from the bag.
                  PlayerData.inventory().removeItem(5, 0, this.level);
                  PlayerData.inventory().buy(ItemTable.itemIdOf(GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][0], GameData.itemGrid[this.modeIndex][this.cursor * 6 + this.row][1], this.column));
                  break;
               }

               DialogBox.getInstance().show(5, "\u7fe1\u7fe0\u4e0d\u8db3\uff01".toCharArray());
               break;
            default:
               return;
            }

            this.option = 2;
            return;
         }

         if(Input.isPressed(8192)) {
            this.subState = 0;
            return;
         }
         break;
      case 2:
         // Returns to the grid once the alert closes.
         if(!AlertBox.getInstance().isOpen()) {
            GameScene.showAlert = false;
            GameScene.requestRedraw();
            this.subState = 0;
         }
         break;
      default:
         break;
      }
   }
}
