/*
 * Runs the in-level game as a single shared scene. update() steps a state machine held in the
 * static `state`: 0 loads a level one step per call through `subState`, 1 is free play, 3 handles
 * prompts, purchases and revival, 6 plays cutscenes, and 2, 4 and 7 hand work to other screens.
 * render() draws the matching picture for that state. Much of the state lives in static fields
 * (camera, sprite and effect arrays, overlay flags) that other classes read and write directly.
 * sortSprites() keeps `spriteOrder` depth-sorted and rebuilds `visibleOrder`, which drawWorld()
 * merges with the RenderList items, so it must run after sprites move and before drawing. Weather
 * particles, floating popups, the coin payout, the HUD slide-outs and a queued message strip are
 * all advanced from inside render() and update().
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene implements Scene {
   private static GameScene instance;
   /**
    * Scene mode read by update() and render(). Values 0 to 7 have branches; set it through
    * setState() so the per-state resets and `Input.inputMode` happen.
    */
   public static byte state = 0;
   /**
    * Loading step, 0 to 10, advanced once per update() while state is 0.
    */
   private byte subState;
   public static int cameraX;
   public static int cameraY;
   /**
    * Live sprites occupy indexes 0 to spriteCount-1; later slots are null after removals.
    */
   public static Sprite[] sprites;
   public static int spriteCount;
   /**
    * Indexes into `sprites`, sorted by the depth key baseY + (layer << 10).
    */
   public short[] spriteOrder;
   /**
    * Subset of spriteOrder whose sprites report isVisible(), in the same depth order; visibleCount
    * is its used length.
    */
   public short[] visibleOrder;
   public static int visibleCount;
   /**
    * Fixed capacity of 300; effectCount entries are live and kept packed at the front.
    */
   public static Effect[] effects = new Effect[300];
   public static short[] visibleEffects = new short[300];
   public static int effectCount;
   public static int visibleEffectCount;
   public static boolean showDialog = false;
   public static boolean showShop = false;
   public static boolean awaitingConfirm = false;
   public static boolean paused = false;
   public static boolean showStatAnimation = false;
   public static boolean showAlert = false;
   public static boolean pendingPrompt = false;
   public static boolean loading = false;
   public static boolean showMapSelect = false;
   private GameData gameData;
   /**
    * While positive, the bottom HUD plays its animation instead of the charge gauge, one frame per
    * render.
    */
   public static int rageFrames;
   /**
    * 0 means no weather, -1 endless, and a positive value is the frames left.
    */
   private int weatherTimer = 0;
   public static boolean facingLeft = false;
   /**
    * When 0 or more, this layer is drawn over the whole screen instead of the level map.
    */
   public int backgroundId = -1;
   public int bannerLayer = 0;
   public static boolean showBanner = false;
   private Npc monster;
   private int shakeX;
   private int shakeY;
   /**
    * Frames of screen shake left; shakeX and shakeY hold the offset currently added to the camera.
    */
   public int shakeFrames = 0;
   private int[] overlayPixels;
   /**
    * One entry is chosen into tipIndex each time setState(0) starts a load.
    */
   public static final char[][] tips = new char[][]{"主角在人界会持续掉血，3键技能能提供巨大帮助".toCharArray(), "回血点能够回复主角全部的生命与怒气！".toCharArray(), "强化主角身体能够获得大量的防御与生命加成".toCharArray(), "升级技能在提高技能效果的同时还能获得攻击力等属性加成".toCharArray(), "回血点有自动存档功能".toCharArray(), "装备是关键，装备等级越高，攻击与防御越高".toCharArray(), "身体强化最多可以获得350%的加成".toCharArray(), "升级技能可最多获得攻击力500%的加成".toCharArray(), "0键技能是一次击败大量敌人的利器".toCharArray(), "每个boss都有自己的攻击方式，找到诀窍才是制胜的关键".toCharArray()};
   public static byte tipIndex;
   private static boolean needRedraw = false;
   /**
    * One row per particle. Column 0 is always the remaining life, where 0 means respawn next
    * frame; the other columns depend on weatherType.
    */
   private short[][] particles;
   private byte weatherType;
   private int windSpeed;
   private boolean hasPopups;
   /**
    * Rows of {frames left, image id, frame, world x, world y, x speed, y speed}. A row is free
    * when frames is 0 or less.
    */
   private int[][] popups;
   /**
    * Set by setBar() and cleared at the end of each play update; it decides the coin payout rate.
    */
   private boolean barSetThisFrame;
   private boolean showBar;
   private int barValue;
   private int barMax;
   /**
    * Coins picked up since the last payout; coinTimer counts down the frames before they are paid
    * out.
    */
   private int coinCount;
   private int coinTimer;
   /**
    * Vertical offset of the top HUD, kept between -48 (hidden) and 0.
    */
   private short topHudOffset;
   /**
    * Frames for which the top HUD draws its alternate frame 1 instead of frame 0.
    */
   public static byte flashFrames = 2;
   /**
    * Y anchor of the bottom HUD, kept between 320 and 350; larger values slide it off the bottom.
    */
   private short bottomHudOffset;
   /**
    * Set when a purchase was refused for lack of gold. After the dialog closes, it decides whether
    * the purchase alert follows.
    */
   private boolean notEnough;
   private boolean purchasing;
   private boolean ready;
   private ItemSlot purchaseItem;
   private int purchaseCost;
   /**
    * Text box built by setDialog(): up to five wrapped lines, two choice labels, and the
    * highlighted choice.
    */
   private byte lineCount;
   private boolean showText;
   private byte selectedChoice;
   private char[][] textLines;
   private String[] choiceLabels;
   /**
    * Message ring buffer. curSlot is read and writeSlot is written, and equal indexes mean empty.
    * slotTimer counts down the display time of the current message.
    */
   private byte curSlot;
   private byte writeSlot;
   private int slotDelta;
   private byte slotTimer;
   private short[][] slots;
   /**
    * Sprite lists indexed by a message's kind, slots[n][0]. Kinds 4 and 5 use rows 4 and 5 beside
    * extra numbers.
    */
   private static final short[][] spriteIndexes = new short[][]{{17, 18, 152, 153, 165}, {4, 5, 154, 155, 156, 165}, {157, 158, 159, 160}, {66, 14}, {161, 77}, {161, 77, 162, 163}, {164, 89, 152, 153, 165}, {166, 167, 168, 152, 5, 96, 38, 4, 5}};
   public static short[][] markers = new short[5][4];
   public static int offsetX;
   public static int offsetY;

   private GameScene() {
      this.hasPopups = false;
      this.popups = new int[10][7];
      this.barSetThisFrame = false;
      this.showBar = false;
      this.coinCount = 0;
      this.coinTimer = 0;
      this.topHudOffset = 0;
      this.bottomHudOffset = 320;
      this.notEnough = false;
      this.purchasing = false;
      this.ready = false;
      this.lineCount = 0;
      this.showText = false;
      this.textLines = new char[5][];
      this.choiceLabels = new String[2];
      this.curSlot = 0;
      this.writeSlot = 0;
      this.slotDelta = 0;
      this.slotTimer = 25;
      this.slots = new short[40][];
      // bottomHudOffset starts at 320, its on-screen lower bound, and slotTimer at its full
      // 25-frame period.
      this.gameData = GameData.getInstance();
   }

   public static GameScene getInstance() {
      if (instance == null) {
         instance = new GameScene();
      }

      return instance;
   }

   /**
    * Drops the overlay buffer and the current level's data. The scene object itself stays as the
    * singleton.
    */
   public final void release() {
      this.overlayPixels = null;
      GameData.getInstance().clearLevel();
      Level.getInstance().release();
   }

   /**
    * Allocates the overlay, filling every entry with one value, then restarts the loading
    * sequence.
    */
   public final void initOverlay() {
      this.overlayPixels = new int[576];

      for(int i = 0; i < this.overlayPixels.length; ++i) {
         this.overlayPixels[i] = -1728053248;
      }

      this.setState(0);
   }

   // Draws the map, then sprites and render-list items interleaved by depth.
   private void drawWorld(Graphics g) {
      // A chosen background layer replaces the map. Otherwise the map is drawn at the camera
      // position after clearing with layer 0.
      if (this.backgroundId >= 0) {
         Draw.drawLayer(g, this.backgroundId, 0, 0, 240, 320);
      } else {
         Draw.drawLayer(g, 0, 0, 0, 240, 320);
         Level.getInstance().setView(cameraX, cameraY);
         Level.getInstance().draw(g, 0, 0);
      }

      int itemCount = RenderList.getInstance().count;
      int spriteIdx = 0;
      int itemIdx = 0;
      RenderList list = RenderList.getInstance();

      // Two depth-ordered lists are merged. A sprite draws before an item when its key (baseY plus
      // 1024 per layer) is less than the item's bottom edge (top + height). For example, a sprite
      // at baseY 100 on layer 0 against an item with top 80 and height 30 gives 100 < 110, so the
      // sprite draws first and the item overlaps it.
      while(spriteIdx < visibleCount && itemIdx < itemCount) {
         if (sprites[this.visibleOrder[spriteIdx]].baseY + (sprites[this.visibleOrder[spriteIdx]].layer << 10) < list.items[list.order[itemIdx]].top + list.items[list.order[itemIdx]].height) {
            sprites[this.visibleOrder[spriteIdx]].draw(g);
            ++spriteIdx;
            continue;
         }

         list.items[list.order[itemIdx]].draw(g);
         ++itemIdx;
      }

      // One list ran out; the rest of the other is drawn in order.
      while(spriteIdx < visibleCount) {
         sprites[this.visibleOrder[spriteIdx]].draw(g);
         ++spriteIdx;
      }

      while(itemIdx < itemCount) {
         list.items[list.order[itemIdx]].draw(g);
         ++itemIdx;
      }

   }

   public static void requestRedraw() {
      needRedraw = true;
   }

   public final void render(Graphics g) {
      switch(state) {
      case 0:
         // The loading screen gets the current step so it can show progress.
         GameScreen.drawLoading(g, this.subState);
         break;
      case 1:
      case 6:
         // needRedraw asks for one full world draw. Paused and map-select frames stop before the
         // world is drawn again, so the picture behind their overlay is refreshed only on request.
         if (needRedraw) {
            this.drawWorld(g);
            needRedraw = false;
         }

         if (paused) {
            GameScreen.getInstance().paint(g);
            break;
         }

         if (showMapSelect) {
            GameScreen.getInstance().renderMapSelect(g);
            break;
         }

         // screen shake: undo the last offset, then pick a new one
         if (this.shakeFrames > 0) {
            cameraX -= this.shakeX;
            cameraY -= this.shakeY;
            // On odd frame counts a new random offset is chosen; on even ones the previous offset
            // is mirrored, so the view jolts back and forth. The old offset is removed first so
            // offsets never pile up in the camera.
            if ((this.shakeFrames & 1) == 1) {
               this.shakeX = RandomUtil.nextInt(-1, 1);
               this.shakeY = RandomUtil.nextInt(3, 4);
            } else {
               this.shakeX = -this.shakeX;
               this.shakeY = -this.shakeY;
            }

            cameraX += this.shakeX;
            cameraY += this.shakeY;
            --this.shakeFrames;
         }

         if (GameScreen.showStory) {
            GameScreen.getInstance().renderStory(g);
            break;
         }

         if (showStatAnimation) {
            GameScreen.getInstance().renderStatAnimation(g);
         } else {
            Draw.drawLayer(g, 0, 0, 240, 320, 0);
            this.drawWorld(g);
            // Each live popup is drawn at its world position minus the camera, moved by its speed
            // and aged one frame. hasPopups stays true only if some row is still live, so the scan
            // stops once every popup has expired.
            if (this.hasPopups) {
               this.hasPopups = false;

               for(int i = 0; i < this.popups.length; ++i) {
                  if (this.popups[i][0] > 0) {
                     Draw.drawFrame(g, this.popups[i][1], this.popups[i][2], this.popups[i][3] - cameraX, this.popups[i][4] - cameraY);
                     this.popups[i][3] += this.popups[i][5];
                     this.popups[i][4] += this.popups[i][6];
                     this.popups[i][0]--;
                     this.hasPopups = true;
                  }
               }
            }

            // A weatherTimer of -1 runs the weather without end; a positive value counts down and
            // frees particles at 0.
            if (this.weatherTimer > 0 || this.weatherTimer == -1) {
               switch(this.weatherType) {
               case 0:
                  // Streak weather: column 1 is x, 2 is y and 3 is the streak length.
                  g.setColor(16777215);

                  for(byte i = 0; i < this.particles.length; ++i) {
                     if (this.particles[i][0] == 0) {
                        this.particles[i][0] = (short) RandomUtil.nextInt(13, 17);
                        // x is picked over 0..559, past the 240 screen width. Values beyond 240
                        // start on the right edge, lowered by x - 240, so drops also come in
                        // along that edge.
                        this.particles[i][1] = (short) RandomUtil.nextInt(0, 560);
                        this.particles[i][2] = (short)(this.particles[i][1] - 240);
                        this.particles[i][2] = (short)(this.particles[i][2] < 0 ? 0 : this.particles[i][2]);
                        this.particles[i][1] -= this.particles[i][2];
                        // Lengths of 4 to 19; longer streaks also move faster.
                        this.particles[i][3] = (short) RandomUtil.nextInt(4, 20);
                     } else if (this.particles[i][2] <= 320 && this.particles[i][1] >= 0) {
                        if (this.particles[i][0] < 5) {
                           g.drawArc(this.particles[i][1] - (this.particles[i][3] >> this.particles[i][0]), this.particles[i][2] - (this.particles[i][3] >> this.particles[i][0] >> 1), this.particles[i][3] >> this.particles[i][0] << 1, this.particles[i][3] >> this.particles[i][0], 0, 360);
                        } else {
                           g.drawLine(this.particles[i][1], this.particles[i][2], this.particles[i][1] + (this.particles[i][3] * this.windSpeed >> 4), this.particles[i][2] - this.particles[i][3]);
                           this.particles[i][1] -= this.particles[i][3] * this.windSpeed >> 3;
                           this.particles[i][2] += this.particles[i][3] << 1;
                        }

                        this.particles[i][0]--;
                     } else {
                        // Leaving the screen forces a respawn on the next frame.
                        this.particles[i][0] = 0;
                     }
                  }
                  break;
               case 1:
                  // Flake weather: column 1 is size (4 to 7), 2 is x, 3 is y, and 4 counts frames
                  // between sideways jitters. Each flake lives 45 frames.
                  for(byte i = 0; i < this.particles.length; ++i) {
                     if (this.particles[i][0] == 0) {
                        this.particles[i][0] = 45;
                        this.particles[i][1] = (short) RandomUtil.nextInt(4, 8);
                        this.particles[i][2] = (short) RandomUtil.nextInt(-30, 270);
                        this.particles[i][3] = (short) RandomUtil.nextInt(-80, 0);
                        this.particles[i][4] = this.particles[i][1];
                     } else {
                        // Falls by its size each frame. Every fourth frame, x jitters by up to
                        // twice the size.
                        this.particles[i][3] += this.particles[i][1];
                        if (this.particles[i][4] > 2) {
                           this.particles[i][2] += RandomUtil.nextInt(-this.particles[i][1] << 1, this.particles[i][1] << 1);
                           this.particles[i][4] = 0;
                        } else {
                           this.particles[i][4]++;
                        }

                        g.setColor(5592575);
                        g.fillArc(this.particles[i][2] - (this.particles[i][1] >> 1), this.particles[i][3] - (this.particles[i][1] >> 1), this.particles[i][1], this.particles[i][1], 0, 360);
                        g.setColor(16777215);
                        // windSpeed is reused as the inner white disc's diameter, size-2-size/8;
                        // for example, size 7 gives 5. After this loop it holds the last flake's
                        // value.
                        this.windSpeed = this.particles[i][1] - 2 - (this.particles[i][1] >> 3);
                        g.fillArc(this.particles[i][2] - (this.windSpeed >> 1), this.particles[i][3] - (this.windSpeed >> 1), this.windSpeed, this.windSpeed, 0, 360);
                        this.particles[i][0]--;
                        // Leaving the bottom or either side respawns the flake on the next frame.
                        if (this.particles[i][3] > 320 || this.particles[i][2] < 0 || this.particles[i][2] > 240) {
                           this.particles[i][0] = 0;
                        }
                     }
                  }
                  break;
               case 2:
                  // Leaf weather: column 1 is size (1 to 4), 2 is x, 3 is y and 4 is the jitter
                  // counter, with lives of 300 to 499 frames.
                  for(byte i = 0; i < this.particles.length; ++i) {
                     if (this.particles[i][0] == 0) {
                        this.particles[i][0] = (short) RandomUtil.nextInt(300, 500);
                        this.particles[i][1] = (short) RandomUtil.nextInt(1, 5);
                        this.particles[i][2] = (short) RandomUtil.nextInt(0, 560);
                        // A start value below 240 is placed on the top edge at that x. Otherwise
                        // it enters on the right edge at y = value - 240; for example, 400 gives x
                        // 240 and y 160.
                        this.particles[i][3] = (short)(this.particles[i][2] < 240 ? 0 : this.particles[i][2] - 240);
                        this.particles[i][2] = (short)(this.particles[i][2] > 240 ? 240 : this.particles[i][2]);
                        this.particles[i][4] = this.particles[i][1];
                     } else {
                        if (this.particles[i][4] > 2) {
                           this.particles[i][2] += RandomUtil.nextInt(-(this.particles[i][1] * 6 >> 3), this.particles[i][1] * 6 >> 3);
                           this.particles[i][4] = 0;
                        } else {
                           this.particles[i][4]++;
                        }

                        // Drifts left by 3/8 of its size and down by half its size per frame, with
                        // sideways jitter every fourth frame.
                        this.particles[i][2] -= this.particles[i][1] * 3 >> 3;
                        this.particles[i][3] += this.particles[i][1] >> 1;
                        this.particles[i][0]--;
                        switch(RandomUtil.nextInt(0, 2)) {
                        case 0:
                           g.setColor(12679365);
                           break;
                        case 1:
                           g.setColor(7035029);
                           break;
                        case 2:
                           g.setColor(9004471);
                        }

                        // Two overlapping rectangles, one tall and one wide, form a small cross in
                        // one of three random colours.
                        g.fillRect(this.particles[i][2] + (this.particles[i][1] >> 2), this.particles[i][3], this.particles[i][1] >> 1, this.particles[i][1]);
                        g.fillRect(this.particles[i][2], this.particles[i][3] + (this.particles[i][1] >> 2), this.particles[i][1], this.particles[i][1] >> 1);
                        if (this.particles[i][2] < -20 || this.particles[i][3] > 335) {
                           this.particles[i][0] = 0;
                        }
                     }
                  }
               }

               // Only positive timers count down. Reaching zero drops the particles, and the
               // weather check then stays false until startWeather() runs again.
               if (this.weatherTimer > 0 && --this.weatherTimer == 0) {
                  this.particles = null;
               }
            }

            // The monster is drawn and animated only during play, not in cutscene state 6.
            if (state == 1 && this.monster != null) {
               this.monster.draw(g);
               this.monster.nextFrame();
            }
         }

         switch(state) {
         case 1:
            // showBar is cleared after each draw, so the bar shows only on frames where setBar()
            // was called. The fill is value*206/max pixels; for example, 50 of 100 gives 103.
            if (this.showBar) {
               this.showBar = false;
               g.setColor(0);
               g.drawRect(16, 272, 207, 4);
               g.setColor(4473924);
               g.fillRect(17, 273, 206, 3);
               g.setColor(15874591);
               g.fillRect(17, 273, this.barValue * 206 / this.barMax, 1);
               g.setColor(10299161);
               g.fillRect(17, 274, this.barValue * 206 / this.barMax, 2);
            }

            if (this.coinCount > 0) {
               // For the first 5 frames after a pickup (coinTimer 38 down to 34), frame 11 is
               // drawn; after that, frame 12.
               GameData.hud.draw(g, this.coinTimer > 33 ? 11 : 12, 240, 80);
               Draw.drawNumber(g, this.coinCount, 182, 47, 6, 24);
            }

            this.drawTopHud(g);
            this.drawBottomHud(g);
            break;
         case 6:
            Cutscene.getInstance().render(g);
         }

         if (showDialog) {
            DialogBox.getInstance().render(g);
         }

         if (showBanner) {
            Draw.drawLayer(g, this.bannerLayer, 0, 0, 240, 320);
         }

         if (this.showText) {
            this.drawTextBox(g);
         }

         // show the oldest queued message; the more are waiting, the faster it moves on
         if (this.curSlot != this.writeSlot) {
            GameScreen.getInstance().drawShape(g, 7, 60, 264, 120, 20);
            // Kinds 0 to 3, 6 and 7 draw only their fixed sprite list. Kind 4 shows item type
            // slots[1] and index slots[2], then a symbol and the count slots[3], placed after the
            // item name's width. Kind 5 shows the number in slots[1].
            switch(this.slots[this.curSlot][0]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
               Draw.drawSprite(g, spriteIndexes[this.slots[this.curSlot][0]], 0, 120, 274, 2);
               break;
            case 4:
               Draw.drawSprite(g, spriteIndexes[4], 0, 70, 274, 1);
               GameScreen.drawItemSprite(g, this.slots[this.curSlot][1], this.slots[this.curSlot][2], 106, 274, 1);
               Draw.drawSymbol(g, 3, 106 + ItemTable.names[this.slots[this.curSlot][1]][this.slots[this.curSlot][2]].length * Draw.GLYPH_SIZE, 274, 1, 6);
               Draw.drawNumber(g, this.slots[this.curSlot][3], 113 + ItemTable.names[this.slots[this.curSlot][1]][this.slots[this.curSlot][2]].length * Draw.GLYPH_SIZE, 274, 1, 6);
               break;
            case 5:
               Draw.drawSprite(g, spriteIndexes[5], 0, 70, 274, 1);
               Draw.drawNumber(g, this.slots[this.curSlot][1], 130, 274, 1, 6);
            }

            // Counts queued messages, wrapping around the 40 slots. For example, curSlot 38 and
            // writeSlot 2 give 2+40-38 = 4.
            if (this.writeSlot > this.curSlot) {
               this.slotDelta = this.writeSlot - this.curSlot;
            } else {
               this.slotDelta = this.writeSlot + this.slots.length - this.curSlot;
            }

            // The timer drops by the backlog, capped at 25, so a lone message stays 26 frames, and
            // with 5 waiting the current one stays 6 frames.
            this.slotTimer -= this.slotDelta > 25 ? 25 : this.slotDelta;
            if (this.slotTimer < 0) {
               this.curSlot = ++this.curSlot >= this.slots.length ? 0 : this.curSlot;
               this.slotTimer = 25;
            }
         }
         break;
      case 2:
         // Menu state: the world and both HUD bars are drawn once on request, with the menu
         // painted over them every frame.
         if (needRedraw) {
            this.drawWorld(g);
            this.drawTopHud(g);
            this.drawBottomHud(g);
            needRedraw = false;
         }

         GameScreen.getInstance().paint(g);
         break;
      case 3:
         if (needRedraw) {
            this.drawWorld(g);
            needRedraw = false;
         }

         if (this.showText) {
            this.drawTextBox(g);
         }
         break;
      case 4:
         if (needRedraw) {
            this.drawWorld(g);
            needRedraw = false;
         }
         break;
      case 5:
      default:
         break;
      case 7:
         if (needRedraw) {
            this.drawWorld(g);
            this.drawTopHud(g);
            this.drawBottomHud(g);
            needRedraw = false;
         }

         GameScreen.getInstance().render(g);
      }

      // Confirmation and alert boxes are drawn last, over every state.
      if (awaitingConfirm) {
         DialogBox.getInstance().renderConfirm(g);
      }

      if (showAlert) {
         AlertBox.getInstance().render(g);
      }

   }

   public final void update() {
      switch(state) {
      case 0:
         // level loading runs one step per frame
         switch(this.subState) {
         // First step: input on, weather stopped, level data cleared and shake cancelled before
         // anything new is loaded.
         case 0:
            Input.setEnabled(true);
            this.startWeather((byte)-1, 0);
            Transition.prepare();
            GameData.initLoad();
            this.gameData.clearLevel();
            Input.inputMode = 0;
            this.shakeFrames = 0;
            break;
         case 1:
            Input.getInstance().clear();
            break;
         case 2:
            GameData.loadLevelData(GameData.sceneId);
            this.gameData.loadResources();
            this.backgroundId = -1;
            break;
         case 3:
            this.gameData.loadLevelImages(GameData.sceneId);
            break;
         case 4:
            GameData.createSprites(GameData.sceneId);
            // All sprites start as visible, with spriteOrder as the identity. Both order arrays
            // are sized to the whole sprites array, so they stay large enough as sprites are
            // removed.
            visibleCount = spriteCount;
            this.spriteOrder = new short[sprites.length];
            this.visibleOrder = new short[sprites.length];

            for(short i = 0; i < spriteCount; ++i) {
               this.spriteOrder[i] = i;
            }

            GameData.initSprites();
            GameData.initTriggers();
            break;
         case 5:
            // The player is placed at the spawn point and the camera is centred on it before the
            // map view is built in step 7.
            PlayerData.player.setPosition(GameData.spawnX, GameData.spawnY);
            PlayerData.player.setDirection((byte)GameData.spawnDirection);
            PlayerData.player.setAction(PlayerData.player.actionFor(0));
            moveCamera(GameData.spawnX, GameData.spawnY);
            PlayerData.player.resetState();
            break;
         case 6:
            Cutscene.getInstance().load();
            break;
         case 7:
            Level.getInstance().buildMap();
            Level.getInstance().initView(cameraX, cameraY);
            break;
         case 8:
            if (PlayerData.getInstance().inventory == null) {
               PlayerData.getInstance().createInventory();
            }

            RenderList.getInstance().init();
            // The monster is loaded only once and then kept across later loads.
            if (this.monster == null) {
               this.monster = Npc.load("/u/mon");
               this.monster.setPosition(228, 317);
            }
            break;
         case 9:
            this.hasPopups = false;

            for(int i = 0; i < this.popups.length; ++i) {
               this.popups[i][0] = 0;
            }

            this.coinCount = 0;
            Input.getInstance().clear();
            PlayerData.status = 0;
            break;
         // Last step: input is switched off for the level intro, the level name is shown for 40
         // frames, and play starts in cutscene state 6. subState returns to 0 without the
         // increment below, ready for the next load.
         case 10:
            Input.setEnabled(false);
            Transition.start(GameData.stageId);
            DialogBox.getInstance().showMessage(GameData.levelName, 40);
            this.setState(6);
            Cutscene.getInstance().update();
            this.sortSprites();
            this.subState = 0;
            return;
         }

         // Steps 0 to 9 each advance one step, so a load spans 11 update() calls.
         ++this.subState;
         return;
      case 1:
         // Every sprite runs its logic and then its animation before the player update, and the
         // camera then follows the player's base point.
         for(int i = 0; i < spriteCount; ++i) {
            sprites[i].updateLogic();
            sprites[i].updateAnimation();
         }

         PlayerData.getInstance().update();
         moveCamera(PlayerData.player.baseX, PlayerData.player.baseY);
         if (Cutscene.active) {
            Cutscene.getInstance().update();
         }

         // collected coins are paid out once the popup has timed out
         if (this.coinTimer > 0) {
            --this.coinTimer;
         } else {
            // A bar shown this frame triples the payout; otherwise two thirds are paid, rounded
            // down. For example, 5 coins give 15 or 10/3 = 3 gold. Each frame with no pending
            // coins adds 0.
            PlayerData.addGold(this.barSetThisFrame ? this.coinCount * 3 : (this.coinCount << 1) / 3);
            this.coinCount = 0;
         }

         this.barSetThisFrame = false;
         // Render items and sprites are re-sorted after everything has moved, ready for
         // drawWorld().
         RenderList.getInstance().update();
         RenderList.getInstance().sort();
         this.sortSprites();
         return;
      case 2:
         GameScreen.getInstance().update();
         return;
      case 3:
         // Revive flow: the dialog runs until it clears awaitingConfirm, then the revive alert
         // replaces it.
         if (pendingPrompt) {
            DialogBox.getInstance().update();
            if (!awaitingConfirm) {
               pendingPrompt = false;
               AlertBox.getInstance().show(AlertBox.reviveMessage, 2);
               showAlert = true;
               return;
            }
            break;
         }

         if (showAlert) {
            if (!AlertBox.getInstance().isOpen()) {
               showAlert = false;
               // Result 3 with a dead player restores HP to stat 7. If the current save slot's
               // first value is 0, progress and player data are reset and the level reloads from
               // scratch. Otherwise slot 0 or 1 is loaded from its save before reloading. Any
               // other result, or a living player, returns to play.
               switch(AlertBox.getResult()) {
               case 3:
                  if (PlayerData.player.currentHp <= 0) {
                     PlayerData.player.currentHp = PlayerData.player.getStat((byte)7);
                     if (GameData.saveData[GameData.saveSlot][0] == 0) {
                        GameData.getInstance().resetProgress();
                        PlayerData.reset();
                        Input.getInstance().setScene(getInstance());
                        getInstance().setState(0);
                        return;
                     }

                     switch(GameData.saveSlot) {
                     case 0:
                        GameData.getInstance().loadSave("smz_1");
                        break;
                     case 1:
                        GameData.getInstance().loadSave("smz_2");
                     }

                     getInstance().setState(0);
                     return;
                  }

                  this.setState(1);
                  return;
               default:
                  this.setState(1);
                  return;
               }
            }
            break;
         }

         // Purchase prompt, started by startPurchase(). Once a dialog has raised awaitingConfirm,
         // the key press closes it. An earlier gold shortfall then opens the purchase alert, and
         // every other path returns to play.
         if (this.purchasing) {
            if (awaitingConfirm) {
               if (Input.isPressed(12304)) {
                  this.purchasing = false;
                  awaitingConfirm = false;
                  this.showText = false;
                  if (PlayerData.gold < this.purchaseCost) {
                     if (this.notEnough) {
                        AlertBox.getInstance().show(AlertBox.purchaseMessage, 2);
                        showAlert = true;
                        break;
                     }

                     this.setState(1);
                     break;
                  }

                  this.setState(1);
                  break;
               }
            } else {
               // The cancel key abandons the purchase and hides the text box.
               if (Input.isPressed(8192)) {
                  this.setState(1);
                  this.purchasing = false;
                  this.showText = false;
                  break;
               }

               // pollSelection() returns -1 until a choice is confirmed. Choice 0 buys only if
               // gold covers the cost: gold is deducted, the item is added and placed in the
               // render list, and its chest is marked opened. If gold is short, a notice is shown
               // and notEnough is set. Choice 1 shows the item's info instead.
               switch(this.pollSelection()) {
               case 0:
                  if (PlayerData.gold >= this.purchaseCost) {
                     PlayerData.addGold(-this.purchaseCost);
                     ItemTable.addItem(this.purchaseItem.type, this.purchaseItem);
                     RenderList.getInstance().add(this.purchaseItem, 6);
                     GameData.chestOpened[this.purchaseItem.index] = true;
                     this.setState(1);
                     this.purchasing = false;
                     return;
                  }

                  DialogBox.getInstance().show(5, "金钱不足!".toCharArray());
                  this.notEnough = true;
                  return;
               case 1:
                  DialogBox.getInstance().showItemInfo(this.purchaseItem.type);
                  this.notEnough = false;
                  break;
               }
            }

            return;
         }

         // Plain confirmation: the dialog runs until it clears awaitingConfirm, and play then
         // resumes.
         if (awaitingConfirm) {
            DialogBox.getInstance().update();
            if (!awaitingConfirm) {
               this.setState(1);
               return;
            }
         }
         break;
      case 4:
         // Confirming here hands input to the shop scene and marks the game as left.
         if (awaitingConfirm && Input.isPressed(12304)) {
            awaitingConfirm = false;
            Input.getInstance().setScene(ShopScene.getInstance());
            ShopScene.gameLeft = true;
            ShopScene.getInstance().ready = true;
            ShopScene.getInstance().setState(1);
            return;
         }
         break;
      case 6:
         // During cutscenes only actors and animations advance; sprite logic does not run.
         Cutscene.getInstance().update();
         if (awaitingConfirm) {
            DialogBox.getInstance().update();
         }

         Cutscene.getInstance().updateActors();
         RenderList.getInstance().sort();
         this.sortSprites();

         for(int i = 0; i < spriteCount; ++i) {
            sprites[i].updateAnimation();
         }
         return;
      case 7:
         GameScreen.getInstance().handleInput();
         break;
      default:
         break;
      }

   }

   public static void moveCamera(int targetX, int targetY) {
      // Horizontal dead zone: the target may sit 112 to 128 pixels from the view's left edge.
      // Outside it, the camera snaps so the target is at 112 or 128; for example, a target at
      // offset 100 moves cameraX to target-112. Vertically, an offset under 152 snaps to 152, and
      // one over 152 snaps to 168.
      if (targetX - cameraX < 112) {
         cameraX = targetX + 8 - 120;
      } else if (targetX - cameraX > 128) {
         cameraX = targetX - 8 - 120;
      }

      if (targetY - cameraY < 152) {
         cameraY = targetY + 8 - 160;
      } else if (targetY - cameraY > 152) {
         cameraY = targetY - 8 - 160;
      }

      // keep the view inside the level bounds
      cameraX = cameraX < 0 ? 0 : cameraX;
      // Clamps to the level width minus the 240-pixel screen, or to 0 when the level is narrower
      // than the screen. The next lines do the same for height with 320.
      cameraX = cameraX > Level.getInstance().width - 240 ? (Level.getInstance().width - 240 > 0 ? Level.getInstance().width - 240 : 0) : cameraX;
      cameraY = cameraY < 0 ? 0 : cameraY;
      cameraY = cameraY > Level.getInstance().height - 320 ? (Level.getInstance().height - 320 > 0 ? Level.getInstance().height - 320 : 0) : cameraY;
   }

   public final void setState(int newState) {
      switch(newState) {
      // Entering state 0 restarts loading from step 0 and picks a new loading tip.
      case 0:
         this.subState = 0;
         tipIndex = (byte)RandomUtil.nextInt(0, tips.length - 1);
         break;
      case 2:
         GameScreen.getInstance().refresh();
         break;
      case 6:
         // Entering a cutscene clears player status 1 or 3 to 0. Every path resets the input mode
         // before storing the state.
         switch(PlayerData.status) {
         case 1:
         case 3:
            PlayerData.setStatus((byte)0);
            Input.inputMode = 0;
            state = (byte)newState;
            return;
         default:
            Input.inputMode = 0;
            state = (byte)newState;
            return;
         }
      default:
         break;
      }

      Input.inputMode = 0;
      state = (byte)newState;
   }

   // Insertion-sorts sprites by depth, then collects the visible sprites and effects.
   private void sortSprites() {
      short i;
      // Insertion sort. Whenever neighbours are out of order, the later one is moved back to just
      // after the last entry with a key not greater than its own, so equal keys keep their order.
      // For example, keys [10,30,20] become [10,20,30]: 20 fails against 30, succeeds against 10,
      // and lands at position 1. Between frames the order is nearly sorted, so few moves are
      // needed.
      for(i = 0; i < spriteCount - 1; ++i) {
         if (sprites[this.spriteOrder[i]].baseY + (sprites[this.spriteOrder[i]].layer << 10) > sprites[this.spriteOrder[i + 1]].baseY + (sprites[this.spriteOrder[i + 1]].layer << 10)) {
            short moved = this.spriteOrder[i + 1];

            for(int j = i; j >= 0; --j) {
               if (sprites[moved].baseY + (sprites[moved].layer << 10) >= sprites[this.spriteOrder[j]].baseY + (sprites[this.spriteOrder[j]].layer << 10)) {
                  System.arraycopy(this.spriteOrder, j + 1, this.spriteOrder, j + 2, i - j);
                  this.spriteOrder[j + 1] = moved;
                  break;
               }

               if (j == 0) {
                  // The moved entry is smaller than everything before it, so the whole prefix
                  // shifts right and it goes first.
                  System.arraycopy(this.spriteOrder, j, this.spriteOrder, j + 1, i - j + 1);
                  this.spriteOrder[j] = moved;
               }
            }
         }
      }

      visibleCount = 0;

      // The visible list is rebuilt each time in depth order.
      for(i = 0; i < spriteCount; ++i) {
         if (sprites[this.spriteOrder[i]].isVisible()) {
            this.visibleOrder[visibleCount] = this.spriteOrder[i];
            ++visibleCount;
         }
      }

      visibleEffectCount = 0;

      // Visible effects are listed by effects index, in array order rather than by depth.
      for(i = 0; i < effectCount; ++i) {
         if (effects[i].isVisible()) {
            visibleEffects[visibleEffectCount] = i;
            ++visibleEffectCount;
         }
      }

   }

   public static int findTarget(Effect source) {
      // 30000 acts as the search radius: anything at that distance or beyond is never picked.
      int bestDistance = 30000;
      int target = -1;
      switch(source.type) {
      // Type 1 returns the effects index of the nearest alive effect that Effect.matchesType
      // accepts for type 1. Type 2 returns the player's id when the player is in range. Otherwise
      // the result is -1.
      case 1:
         for(int i = 0; i < effectCount; ++i) {
            int distance;
            if (Effect.matchesType((byte)1, effects[i].type) && effects[i].isAlive() && (distance = source.distanceTo(effects[i])) < bestDistance) {
               bestDistance = distance;
               target = i;
            }
         }
         break;
      case 2:
         if (source.distanceTo(PlayerData.player) < 30000) {
            target = PlayerData.player.id;
         }
      }

      return target;
   }

   public final void startWeather(byte type, int duration) {
      // Type -1 stops the weather at once. A duration of -1 runs until the next call, and a
      // positive duration runs that many rendered frames.
      if (type == -1) {
         this.weatherTimer = 0;
         this.particles = null;
      } else {
         this.weatherTimer = duration;
         this.weatherType = type;
         switch(type) {
         case 0:
            // Rows start zeroed, so every particle spawns on the first drawn frame.
            this.particles = new short[60][4];
            this.windSpeed = 6;
            break;
         case 1:
            this.particles = new short[60][5];
            break;
         case 2:
            this.particles = new short[60][5];
            this.windSpeed = 6;

            // Leaves are pre-seeded with life and then scattered by up to 30 pixels, so the first
            // frame already shows a spread field instead of a wave entering from the edges.
            for(int i = 0; i < this.particles.length; ++i) {
               this.particles[i][0] = (short) RandomUtil.nextInt(300, 500);
               this.particles[i][1] = (short) RandomUtil.nextInt(1, 5);
               this.particles[i][2] = (short) RandomUtil.nextInt(0, 560);
               this.particles[i][3] = (short)(this.particles[i][2] < 240 ? 0 : this.particles[i][2] - 240);
               this.particles[i][2] = (short)(this.particles[i][2] > 240 ? 240 : this.particles[i][2]);
               this.particles[i][3] += RandomUtil.nextInt(-30, 30);
               this.particles[i][2] += RandomUtil.nextInt(-30, 30);
               this.particles[i][4] = this.particles[i][1];
            }
         }
      }

   }

   public final void addPopup(int frames, int imageId, int frame, int x, int y, int speedX, int speedY) {
      this.hasPopups = true;

      for(int i = 0; i < this.popups.length; ++i) {
         // The first free row takes the popup.
         if (this.popups[i][0] <= 0) {
            this.popups[i][0] = frames;
            this.popups[i][1] = imageId;
            this.popups[i][2] = frame;
            this.popups[i][3] = x;
            this.popups[i][4] = y;
            this.popups[i][5] = speedX;
            this.popups[i][6] = speedY;
            break;
         }

         // all slots busy: grow the table and use the first new slot
         if (i == this.popups.length - 1) {
            int[][] grown = new int[this.popups.length + 5][7];

            for(int j = 0; j < this.popups.length; ++j) {
               // Existing rows are carried over by reference; the five new rows start zeroed.
               grown[j] = this.popups[j];
            }

            this.popups = grown;
            // i becomes the old length, the first new row. For example, with 10 full rows the
            // table grows to 15 and row 10 is used.
            ++i;
            this.popups[i][0] = frames;
            this.popups[i][1] = imageId;
            this.popups[i][2] = frame;
            this.popups[i][3] = x;
            this.popups[i][4] = y;
            this.popups[i][5] = speedX;
            this.popups[i][6] = speedY;
            break;
         }
      }

   }

   public final void setBar(int value, int max) {
      this.barValue = value;
      this.barMax = max;
      this.showBar = true;
      // This marks the frame for the tripled coin payout in update().
      this.barSetThisFrame = true;
   }

   /**
    * Each pickup restarts the 38-frame timer, so coins keep adding up until 38 play updates pass
    * without a pickup.
    */
   public final void gainCoin() {
      ++this.coinCount;
      this.coinTimer = 38;
   }

   private void drawTopHud(Graphics g) {
      // When the player is within 80 pixels of the top and 205 of the left, the bar slides up 6
      // pixels per frame to -48, off the player. Otherwise it slides back to 0.
      if (PlayerData.player.baseY - cameraY < 80 && PlayerData.player.baseX - cameraX < 205) {
         this.topHudOffset = (short)(this.topHudOffset - 6);
         this.topHudOffset = this.topHudOffset < -48 ? -48 : this.topHudOffset;
      } else {
         this.topHudOffset = (short)(this.topHudOffset + 6);
         this.topHudOffset = this.topHudOffset > 0 ? 0 : this.topHudOffset;
      }

      if (flashFrames > 0) {
         GameData.hud.draw(g, 1, 96, this.topHudOffset);
         --flashFrames;
      } else {
         GameData.hud.draw(g, 0, 96, this.topHudOffset);
      }

      Draw.setClipping(true);
      // The health fill is clipped to 129*hp/maxHp pixels; for example, 50 of 200 HP shows 32
      // pixels.
      Draw.setClip(52, this.topHudOffset, 129 * PlayerData.player.currentHp / PlayerData.player.getStat((byte)7), 16);
      GameData.hud.draw(g, 2, 96, this.topHudOffset);
      Draw.setClipping(false);
      Draw.setClipping(true);
      // The rage fill uses the same 129-pixel scale.
      Draw.setClip(52, this.topHudOffset, 129 * PlayerData.rage / PlayerData.maxRage(), 32);
      GameData.hud.draw(g, 32, 96, this.topHudOffset);
      Draw.setClipping(false);
   }

   private void drawBottomHud(Graphics g) {
      // While the rage animation runs, the gauge is skipped. Changing the facing restarts the
      // animation from frame 0.
      if (rageFrames > 0) {
         Animation anim = GameData.hud;
         int action = facingLeft ? 0 : 1;
         anim.x = 120;
         anim.y = 320;
         if (anim.action != action) {
            anim.frame = 0;
            anim.action = action;
         }

         anim.draw(g);
         anim.nextFrame();
         --rageFrames;
      } else {
         // The bar slides down 6 pixels per frame to 350 while the player is within 30 pixels of
         // the screen bottom, and back up to 320 otherwise.
         if (PlayerData.player.baseY - cameraY > 290) {
            bottomHudOffset = (short)(bottomHudOffset + 6);
            bottomHudOffset = bottomHudOffset > 350 ? 350 : bottomHudOffset;
         } else {
            bottomHudOffset = (short)(bottomHudOffset - 6);
            bottomHudOffset = bottomHudOffset < 320 ? 320 : bottomHudOffset;
         }

         GameData.hud.draw(g, facingLeft ? 4 : 3, 120, bottomHudOffset);
         // the gauge fills in three stages: 25/55, 45/55 and full
         if (PlayerData.charge < 25 * PlayerData.chargeMax / 55) {
            Draw.setClipping(true);
            // Stage one: a 25-pixel window over frame 5 moves its top from offset-17 at zero
            // charge up to offset-42 at the first threshold. For example, with chargeMax 55 and
            // charge 10, the top is at offset-27.
            Draw.setClip(0, bottomHudOffset - 42 + 25 - 25 * PlayerData.charge / (PlayerData.chargeMax * 25 / 55), 240, 25);
            GameData.hud.draw(g, 5, 120, bottomHudOffset);
            Draw.setClipping(false);
         } else if (PlayerData.charge < PlayerData.chargeMax * 45 / 55) {
            GameData.hud.draw(g, 5, 120, bottomHudOffset);
            Draw.setClipping(true);
            // Stage two: frame 5 is full, and frame 6 is revealed downward from offset-42 by up to
            // 20 pixels as charge goes from 25/55 to 45/55 of the maximum.
            Draw.setClip(0, bottomHudOffset - 42, 240, 20 * (PlayerData.charge - PlayerData.chargeMax * 25 / 55) / (PlayerData.chargeMax * 20 / 55));
            GameData.hud.draw(g, 6, 120, bottomHudOffset);
            Draw.setClipping(false);
         } else if (PlayerData.charge < PlayerData.chargeMax) {
            GameData.hud.draw(g, 5, 120, bottomHudOffset);
            GameData.hud.draw(g, 6, 120, bottomHudOffset);
            Draw.setClipping(true);
            // Stage three: a 10-pixel window over frame 7 moves up from offset-24 to offset-34 as
            // the charge nears full.
            Draw.setClip(0, bottomHudOffset - 34 + 10 - 10 * (PlayerData.charge - PlayerData.chargeMax * 45 / 55) / (PlayerData.chargeMax * 10 / 55), 240, 10);
            GameData.hud.draw(g, 7, 120, bottomHudOffset);
            Draw.setClipping(false);
         } else {
            GameData.hud.draw(g, 8, 120, bottomHudOffset);
         }

      }
   }

   public final void startPurchase(ItemSlot item) {
      this.purchasing = true;
      this.purchaseItem = item;
      this.purchaseCost = 0;

      // Each chest entry is {item type, item index, count}. It costs the item's table column 2
      // times 20 times the count; for example, a value of 15 with count 2 adds 600.
      for(int i = 0; i < GameData.chestContents[item.type].length; ++i) {
         this.purchaseCost += ItemTable.table[GameData.chestContents[item.type][i][0]][GameData.chestContents[item.type][i][1]][2] * 20 * GameData.chestContents[item.type][i][2];
      }

      this.setDialog("是否花费" + this.purchaseCost + "金钱开启神秘宝箱，获取强力隐藏装备", "是", "否");
      this.setState(3);
   }

   public final int pollSelection() {
      // Two keys select choice 0 or 1. A confirm key hides the box and returns the highlighted
      // choice; any other frame returns -1.
      if (Input.isPressed(8)) {
         this.selectedChoice = 0;
      } else if (Input.isPressed(4)) {
         this.selectedChoice = 1;
      } else if (Input.isPressed(4112)) {
         this.showText = false;
         return this.selectedChoice;
      }

      return -1;
   }

   public final void setDialog(String text, String yesLabel, String noLabel) {
      while (true) {
         try {
            char[] chars = text.toCharArray();
            int lineWidth = 0;
            int lineStart = 0;
            this.lineCount = 0;

            // wrap the text into lines of at most 152 pixels
            for(int i = 0; i < chars.length; ++i) {
               // A character that pushes the line past 152 pixels ends the previous line and
               // starts the next one, carrying its own width.
               if ((lineWidth += FontUtil.font.charWidth(chars[i])) > 152) {
                  this.textLines[this.lineCount] = new char[i - lineStart];

                  for(int j = 0; j < this.textLines[this.lineCount].length; ++j) {
                     this.textLines[this.lineCount][j] = chars[lineStart + j];
                  }

                  lineWidth = FontUtil.font.charWidth(chars[i]);
                  lineStart = i;
                  ++this.lineCount;
               }

               // The last character flushes the open line. Empty text leaves lineCount at 0 and
               // shows only the buttons.
               if (i == chars.length - 1) {
                  this.textLines[this.lineCount] = new char[i - lineStart + 1];

                  for(int j = 0; j < this.textLines[this.lineCount].length; ++j) {
                     this.textLines[this.lineCount][j] = chars[lineStart + j];
                  }

                  ++this.lineCount;
               }
            }

            // The highlight always starts on the first choice.
            this.choiceLabels[0] = yesLabel;
            this.choiceLabels[1] = noLabel;
            this.selectedChoice = 0;
            this.showText = true;
            return;
         } catch (Exception ex) {
            // fall back to a default prompt and lay it out again
            noLabel = "不同意";
            yesLabel = "同意";
            text = "支付三千银两,我就可以替你易容";
         }
      }
   }

   private void drawTextBox(Graphics g) {
      GameScreen.getInstance().drawShape(g, 7, 32, 58, 176, 204);
      GameScreen.getInstance().drawShape(g, 1, 40, 74, 160, 105);
      g.setColor(16777215);

      for(byte i = 0; i < this.lineCount; ++i) {
         // Lines are centred on x 120 with the top anchor, spaced by the font line height plus 2.
         g.drawChars(this.textLines[i], 0, this.textLines[i].length, 120, 76 + i * (FontUtil.lineHeight + 2), 17);
      }

      for(byte i = 0; i < 2; ++i) {
         // Two buttons 34 pixels apart; the selected one uses shape 5 and the other shape 6.
         GameScreen.getInstance().drawShape(g, i == this.selectedChoice ? 5 : 6, 40, 185 + i * 34, 160, 24);
         g.setColor(16777215);
         g.drawString(this.choiceLabels[i], 120, 197 - FontUtil.textOffset + i * 34, 17);
      }

   }

   // Ring buffer of messages; a new one is dropped when the buffer is full.
   public final void enqueueMessage(short[] message) {
      // Equal indexes give 40, an empty buffer. The buffer counts as full at 39, so one slot is
      // always left free and full stays distinct from empty.
      if (this.writeSlot > this.curSlot) {
         this.slotDelta = this.writeSlot - this.curSlot;
      } else {
         this.slotDelta = this.writeSlot + this.slots.length - this.curSlot;
      }

      if (this.slotDelta != this.slots.length - 1) {
         this.slots[this.writeSlot] = message;
         this.writeSlot = ++this.writeSlot >= this.slots.length ? 0 : this.writeSlot;
      }
   }

   public final void removeSprite(Sprite sprite) {
      // An effect is first removed from the packed effects array, keeping its order and nulling
      // the freed end slot.
      if (sprite.isEffect) {
         for(short i = 0; i < effectCount; ++i) {
            if (effects[i] == sprite) {
               System.arraycopy(effects, i + 1, effects, i, effectCount - i - 1);
               --effectCount;
               effects[effectCount] = null;
               break;
            }
         }
      }

      // Only the first match is removed. The sprite is destroyed and later sprites shift down one
      // index, so every stored index is stale; spriteOrder is reset to the identity and fully
      // re-sorted.
      for(short i = 0; i < spriteCount; ++i) {
         if (sprite == sprites[i]) {
            sprite.destroy();
            System.arraycopy(sprites, i + 1, sprites, i, spriteCount - i - 1);
            --spriteCount;
            sprites[spriteCount] = null;

            for(short j = 0; j < spriteCount; ++j) {
               this.spriteOrder[j] = j;
            }

            this.sortSprites();
            return;
         }
      }

   }
}
