/*
 * Holds the game's static tables and the mutable world state that GameScene, Cutscene and
 * PlayerData share, and carries out the steps of entering a level. reset or loadSave set the
 * progress, loadLevelData picks the spawn, loadResources and loadLevelImages fetch animations,
 * createSprites fills GameScene.sprites, and initTriggers arms the scene's triggers. travel and a
 * loaded save both leave a one-shot spawn that the next loadLevelData takes instead of the level's
 * default. Each save is one record per store, with a fixed field order that save writes and
 * loadSave reads back, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The game's tables and the current level: level loading steps, sprites and triggers, saving and
 * loading (record stores smz_1 and smz_2), save points, quests, shops and the world map.
 * Glyph arrays are ids of the glyph set that Draw draws.
 */
public final class GameData {
   private static GameData instance;
   public static Animation hud;
   public static Animation infoPanel;
   public static Animation objects;
   public static Animation projectile;
   /**
    * Fighter animations indexed by look (column 11 of enemyTypes), loaded lazily by
    * loadLevelImages and shared by every fighter with that look.
    */
   private static Animation[] fighters = new Animation[4];
   private static final String[] FIGHTER_FILES = new String[]{"/u/hero", "/u/mob", "/u/boss", "/u/npc"};
   public static int sceneId;
   public static int saveSlot;
   public static int stageId;
   public static String levelName = "";
   public static int spawnX;
   public static int spawnY;
   public static int spawnDirection;
   // a spawn point set by travel or a loaded save, used instead of the level's own once
   private static boolean hasSpawn;
   public static int selectedX;
   public static int selectedY;
   public static int selectedScene;
   // per save slot: {used, scene, level}
   public static int[][] saveData = new int[2][3];
   /**
    * Per quest: -1 marks it finished, and Cutscene's QUEST command never overwrites that value.
    */
   public static short[] questState = new short[4];
   public static boolean[] savePointUsed = new boolean[2];
   public static boolean[] chestOpened = new boolean[2];
   /**
    * The current scene's trigger rows. triggerInside holds whether the hero stood inside at the
    * last check; triggerDone holds whether a once-only trigger has fired.
    */
   private static short[][] triggers = new short[0][];
   private static boolean[] triggerInside = new boolean[0];
   private static boolean[] triggerDone = new boolean[0];

   // per scene: {stage, spawn x, spawn y, spawn direction, HP drain, intro script}
   public static final short[][] levelInfo = new short[][]{{0, 72, 96, 0, 0, 0}, {1, 48, 168, 3, 1, 3}, {2, 48, 168, 3, 1, 6}};
   // 24-pixel tiles: '#' is a wall
   public static final String[][] levelMaps = new String[][]{
      {"################", "#..............#", "#..............#", "#....##........#", "#....##........#", "#..............#", "#..............#", "#..............#",
       "#..........##..#", "#..........##..#", "#..............#", "#..............#", "#..............#", "################"},
      {"####################", "#..................#", "#..................#", "#.......###........#", "#..................#", "#..................#", "#..................#", "#..................#",
       "#.............##...#", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "####################"},
      {"####################", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#",
       "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "#..................#", "####################"}
   };
   // enemy and actor types: {HP, attack, defence, speed, exp, coins, drop kind, drop id, sight, boss, side, look}
   public static final short[][] enemyTypes = new short[][]{
      {40, 12, 2, 2, 10, 2, 6, 0, 160, 0, 2, 1},
      {90, 20, 6, 2, 25, 4, 5, 1, 180, 0, 2, 1},
      {600, 30, 10, 3, 300, 10, 1, 2, 260, 1, 2, 2},
      {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}
   };
   // per scene: {type, x, y}
   public static final short[][][] levelSprites = new short[][][]{
      {{0, 240, 120}, {0, 264, 240}, {3, 120, 216}},
      {{0, 200, 100}, {1, 300, 200}, {0, 360, 120}, {3, 96, 300}, {3, 420, 300}},
      {{1, 200, 150}, {2, 400, 220}, {3, 120, 240}}
   };
   // per scene: {ItemSlot kind, chest type or 0, chest index or save entry, x, y}
   public static final short[][][] levelObjects = new short[][][]{
      {},
      {{ItemSlot.CHEST, 0, 0, 240, 312}, {ItemSlot.SAVE, 0, 0, 168, 96}},
      {{ItemSlot.SAVE, 0, 1, 96, 96}, {ItemSlot.CHEST, 1, 1, 300, 96}}
   };
   // per scene: {x, y, width, height, script, needs fire, once}
   public static final short[][][] levelTriggers = new short[][][]{
      {{96, 192, 48, 48, 1, 1, 0}, {336, 144, 24, 48, 2, 0, 1}},
      {{72, 276, 48, 48, 4, 1, 0}, {396, 276, 48, 48, 5, 1, 0}, {432, 144, 24, 48, 7, 0, 1}},
      {{300, 24, 24, 336, 8, 0, 1}}
   };
   /**
    * Index of the last script, the one that opens map selection.
    */
   public static final int SCRIPT_SAVE_POINT = 9;
   // the scripts, {op, args...} as Cutscene reads them; DIALOG shows a loading tip
   public static final short[][][] scripts = new short[][][]{
      {{Cutscene.WEATHER, 0, 200}, {Cutscene.DIALOG, 0}, {Cutscene.QUEST, 1, 1}, {Cutscene.MARKER, 0, 1, 360, 168}, {Cutscene.END}},
      {{Cutscene.DIALOG, 5}, {Cutscene.SHOP, 0, 0}, {Cutscene.END}},
      {{Cutscene.TRAVEL, 1, 48, 168}},
      {{Cutscene.STORY, 0, 0}, {Cutscene.WEATHER, 1, -1}, {Cutscene.QUEST, 2, 1}, {Cutscene.END}},
      {{Cutscene.DIALOG, 3}, {Cutscene.SHOP, 1, 1}, {Cutscene.END}},
      {{Cutscene.DIALOG, 2}, {Cutscene.STAT_ANIMATION, 0, 0}, {Cutscene.QUEST, 1, -1}, {Cutscene.END}},
      {{Cutscene.BANNER, 1, 30}, {Cutscene.BACKGROUND, 1}, {Cutscene.WAIT, 20}, {Cutscene.BACKGROUND, -1}, {Cutscene.MOVE, 3, 160, 200}, {Cutscene.DIALOG, 9}, {Cutscene.END}},
      {{Cutscene.TRAVEL, 2, 48, 168}},
      {{Cutscene.PLAY}, {Cutscene.SHAKE, 20}, {Cutscene.BOSS_BAR, 0}, {Cutscene.QUEST, 3, -1}, {Cutscene.QUEST, 2, -1}, {Cutscene.END_GAME}},
      {{Cutscene.MAP_SELECT}, {Cutscene.END}}
   };
   // save points: {scene, x, y}
   public static final short[][] saveEntries = new short[][]{{1, 168, 112}, {2, 96, 112}};
   // per chest type: {kind, id, count}
   public static final short[][][] chestContents = new short[][][]{{{1, 1, 1}, {6, 0, 3}, {5, 0, 40}}, {{2, 1, 1}, {5, 1, 2}}};
   // the world map: per scene {x, y, width, height, flag}
   public static final short[][] sceneRects = new short[][]{{100, 150, 18, 16, 0}, {124, 150, 22, 18, 0}, {152, 146, 22, 18, -1}};
   // shops: 0 sells for gold, 1 for jade; {kind, id}
   public static final short[][][] itemGrid = new short[][][]{
      {{1, 0}, {1, 1}, {2, 0}, {3, 0}, {4, 0}, {6, 0}, {6, 1}, {5, 1}, {5, 2}, {5, 3}},
      {{1, 2}, {2, 1}, {3, 1}, {4, 1}}
   };
   // skills: {mana, damage percent, projectiles, speed, life, icon tile, cooldown, upgrade cost factor}
   public static final short[][] skillInfo = new short[][]{
      {10, 150, 1, 8, 40, 16, 0, 50}, {20, 120, 3, 8, 40, 17, 0, 80}, {15, 200, 1, 6, 60, 18, 0, 100}, {25, 100, 5, 8, 30, 19, 0, 120}, {30, 300, 1, 10, 50, 20, 0, 150}
   };
   public static final short[][] skillNames = new short[][]{{230, 231}, {232, 233}, {234, 235}, {236, 237}, {238, 239}};
   public static final short[][] skillGlyphs = new short[][]{{240, 241, 242}, {243, 244, 245}, {246, 247, 248}, {249, 250, 251}, {252, 253, 254}};
   // body upgrade rows: name, description, name, description...
   public static final short[][] upgradeTexts = new short[][]{{260, 261}, {262, 263, 264}, {265, 266}, {267, 268, 269}, {270, 271}, {272, 273, 274}, {275, 276}, {277, 278, 279}, {280, 281}, {282, 283, 284}};
   // quests: names and descriptions; entry 0 is never listed
   public static final short[][] questNames = new short[][]{{}, {290, 291}, {292, 293}, {294, 295}};
   public static final short[][] questTexts = new short[][]{{}, {296, 297, 298}, {299, 300, 301}, {302, 303, 304}};
   // scene names
   public static final short[][] sceneNames = new short[][]{{310, 311}, {312, 313}, {314, 315}};

   public static GameData getInstance() {
      if (instance == null) {
         instance = new GameData();
      }

      return instance;
   }

   /**
    * A new game's progress, and the two slots' summaries read from their record stores.
    */
   public static void reset() {
      // Clears progress first, then rebuilds each slot's summary. A slot whose store is missing or
      // unreadable keeps {0, 0, 0}, meaning unused.
      getInstance().resetProgress();

      for (int slot = 0; slot < 2; ++slot) {
         saveData[slot] = new int[3];
         // readRecord answers null for a missing store; reading then fails, and the empty catch
         // leaves the zeroed summary.
         byte[] data = readRecord(slot == 0 ? "smz_1" : "smz_2");
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The scene and the level are the first and fourth shorts, as save writes them; x and
            // y are skipped.
            int scene = in.readShort();
            in.readShort();
            in.readShort();
            saveData[slot] = new int[]{1, scene, in.readShort()};
         } catch (Exception e) {
         }
      }
   }

   public final void resetProgress() {
      sceneId = 0;
      hasSpawn = false;
      questState = new short[questNames.length];
      // save writes these flags without a length. loadSave reads back saveEntries.length and
      // chestContents.length of them, so changing those tables changes the record layout.
      savePointUsed = new boolean[saveEntries.length];
      chestOpened = new boolean[chestContents.length];
      GameScene.markers = new short[5][4];
   }

   public static void initLoad() {
      // Lowers every pause, overlay, dialog and script flag, so a level starts with nothing modal
      // in progress.
      GameScene.paused = false;
      GameScene.showStatAnimation = false;
      GameScene.showMapSelect = false;
      GameScene.showBanner = false;
      GameScene.showDialog = false;
      GameScene.awaitingConfirm = false;
      GameScreen.showStory = false;
      Cutscene.active = false;
   }

   public final void clearLevel() {
      // Only zeroes the counts; the arrays keep their old entries until new ones overwrite them.
      GameScene.spriteCount = 0;
      GameScene.effectCount = 0;
      GameScene.visibleCount = 0;
      GameScene.visibleEffectCount = 0;
      RenderList.getInstance().count = 0;
   }

   public static void loadLevelData(int scene) {
      short[] info = levelInfo[scene];
      stageId = info[0];
      // Scene 0 gets the name "1".
      levelName = String.valueOf(scene + 1);
      // A pending spawn from travel or loadSave wins over the level's default once. The flag is
      // cleared below, so the next load uses the default again. The facing always comes from the
      // level.
      if (!hasSpawn) {
         spawnX = info[1];
         spawnY = info[2];
      }

      spawnDirection = info[3];
      hasSpawn = false;
   }

   public final void loadResources() {
      // Loaded once per run: a non-null hud stands for all the shared animations, and infoPanel
      // shares the hud animation.
      if (hud == null) {
         hud = Animation.load("/u/hud");
         infoPanel = hud;
         objects = Animation.load("/u/obj");
         projectile = Animation.load("/u/fx");
      }
   }

   public final void loadLevelImages(int scene) {
      for (int i = 0; i < levelSprites[scene].length; ++i) {
         // Only the looks the scene actually places are loaded. Scene 0, for example, places types
         // 0 and 3, so it needs looks 1 and 3.
         int look = enemyTypes[levelSprites[scene][i][0]][11];
         if (fighters[look] == null) {
            fighters[look] = Animation.load(FIGHTER_FILES[look]);
         }
      }
   }

   /**
    * The hero first, then the level's enemies and actors in table order.
    */
   public static void createSprites(int scene) {
      // A fresh 64-entry array each time. The hero is added first, so it is always effects[0] with
      // id 0; initSprites skips it by starting at 1.
      GameScene.sprites = new Sprite[64];
      GameScene.spriteCount = 0;
      GameScene.effectCount = 0;
      addSprite(PlayerData.player);

      for (int i = 0; i < levelSprites[scene].length; ++i) {
         short[] s = levelSprites[scene][i];
         // Side comes from column 10 and look from column 11, so a type's row alone decides
         // whether it is hostile (2) or neutral (0).
         Effect e = new Effect(s[0], (byte) enemyTypes[s[0]][10], fighters[enemyTypes[s[0]][11]]);
         e.setPosition(s[1], s[2]);
         addSprite(e);
      }
   }

   public static void addSprite(Sprite s) {
      // Beyond the array's 64 entries, further sprites are dropped without notice.
      if (GameScene.spriteCount >= GameScene.sprites.length) {
         return;
      }

      short[] order = GameScene.getInstance().spriteOrder;
      // spriteOrder is seeded only when its length matches the sprite array, with each new sprite
      // at its own index.
      if (order != null && order.length == GameScene.sprites.length) {
         order[GameScene.spriteCount] = (short) GameScene.spriteCount;
      }

      GameScene.sprites[GameScene.spriteCount++] = s;
      if (s.isEffect) {
         // An Effect's id is its index in GameScene.effects.
         s.id = GameScene.effectCount;
         GameScene.effects[GameScene.effectCount++] = (Effect) s;
      }
   }

   /**
    * Takes fallen foes and spent projectiles out of the world.
    */
   public static void removeDead() {
      for (int i = GameScene.effectCount - 1; i >= 0; --i) {
         if (GameScene.effects[i].removed) {
            GameScene.getInstance().removeSprite(GameScene.effects[i]);
         }
      }
   }

   public static void initSprites() {
      // Index 0 is the hero and is skipped. Each other fighter has its cooldown cleared and, if it
      // had fallen, gets full HP again.
      for (int i = 1; i < GameScene.effectCount; ++i) {
         GameScene.effects[i].resetState();
      }
   }

   public static void initTriggers() {
      // The flags are rebuilt on each call, so once-only triggers can fire again after the scene
      // is set up anew.
      triggers = levelTriggers[sceneId];
      triggerInside = new boolean[triggers.length];
      triggerDone = new boolean[triggers.length];
   }

   /**
    * Starts the script of a trigger the hero walks into, or presses fire in when it asks for that.
    */
   public static void checkTriggers(Sprite hero) {
      for (int i = 0; i < triggers.length; ++i) {
         short[] t = triggers[i];
         boolean inside = hero.baseX >= t[0] && hero.baseX < t[0] + t[2] && hero.baseY >= t[1] && hero.baseY < t[1] + t[3];
         // A fire trigger (column 5 = 1) fires on each fire press inside it; an enter trigger
         // fires only when the hero crosses into it. Scene 0's second row, 24 by 48 at (336, 144),
         // fires once on entry and is then done.
         boolean fire = inside && !triggerDone[i] && (t[5] == 1 ? Input.isPressed(16) : !triggerInside[i]);
         // Inside is recorded even when the trigger does not fire, so standing in an enter trigger
         // does not start it again each frame.
         triggerInside[i] = inside;
         if (fire) {
            triggerDone[i] = t[6] == 1;
            Cutscene.getInstance().start(t[4]);
            // At most one script starts per check; triggers later in the list keep last check's
            // inside flag this time.
            return;
         }
      }
   }

   /**
    * Loads a scene with the hero at the given point.
    */
   public static void travel(int scene, int x, int y) {
      sceneId = scene;
      spawnX = x;
      spawnY = y;
      // GameScene goes to state 0, and the spawn is picked up by the next loadLevelData.
      hasSpawn = true;
      GameScene.getInstance().setState(0);
   }

   private static byte[] readRecord(String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         // Each store holds a single record with id 1, as save writes it. Any failure, such as a
         // missing store, answers null.
         return store.getRecord(1);
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }
   }

   private static void writeItem(DataOutputStream out, short[] item) throws IOException {
      // Shorts with a length prefix, the layout readItem reads back, so arrays of any length,
      // including empty ones, round-trip.
      out.writeShort(item.length);

      for (int i = 0; i < item.length; ++i) {
         out.writeShort(item[i]);
      }
   }

   private static short[] readItem(DataInputStream in) throws IOException {
      short[] item = new short[in.readShort()];

      for (int i = 0; i < item.length; ++i) {
         item[i] = in.readShort();
      }

      return item;
   }

   /**
    * Writes the game's progress as the one record of the named store.
    */
   public final boolean save(String name) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         Effect hero = PlayerData.player;
         // Field order: scene, x, y and level as shorts; six ints (exp, gold, HP, mana, rage,
         // charge); for indices 1 to 6 the equipped item and BAG_SIZE bag items; upgrade and skill
         // levels interleaved; four skill slots; quests; markers; then the save point and chest
         // flags.
         out.writeShort(sceneId);
         out.writeShort(hero.baseX);
         out.writeShort(hero.baseY);
         out.writeShort(PlayerData.playerLevel);
         out.writeInt(PlayerData.exp);
         out.writeInt(PlayerData.gold);
         out.writeInt(hero.currentHp);
         out.writeInt(PlayerData.mana);
         out.writeInt(PlayerData.rage);
         out.writeInt(PlayerData.charge);

         // Index 0 of equipped and slotTable is not saved; loadSave rebuilds it as empty 5-short
         // items.
         for (int k = 1; k < 7; ++k) {
            writeItem(out, PlayerData.equipped[k]);

            for (int i = 0; i < PlayerData.BAG_SIZE; ++i) {
               writeItem(out, PlayerData.slotTable[k][i]);
            }
         }

         for (int i = 0; i < 5; ++i) {
            out.writeShort(PlayerData.upgradeLevel[i]);
            out.writeShort(PlayerData.skillLevel[i]);
         }

         for (int i = 0; i < 4; ++i) {
            writeItem(out, PlayerData.skillSlots[i]);
         }

         writeItem(out, questState);

         for (int i = 0; i < GameScene.markers.length; ++i) {
            writeItem(out, GameScene.markers[i]);
         }

         for (int i = 0; i < savePointUsed.length; ++i) {
            out.writeBoolean(savePointUsed[i]);
         }

         for (int i = 0; i < chestOpened.length; ++i) {
            out.writeBoolean(chestOpened[i]);
         }

         byte[] data = bytes.toByteArray();
         try {
            // Deleting first leaves the new store with one record, id 1, where readRecord looks.
            // The exception is ignored when no store exists yet.
            RecordStore.deleteRecordStore(name);
         } catch (Exception e) {
         }

         RecordStore store = RecordStore.openRecordStore(name, true);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
         // Any name other than smz_1 updates slot 1's summary.
         saveData[name.equals("smz_1") ? 0 : 1] = new int[]{1, sceneId, PlayerData.playerLevel};
         return true;
      } catch (Exception e) {
         // Any I/O or record-store exception answers false.
         return false;
      }
   }

   /**
    * Reads the named store's record back into the game; the hero comes back where it was saved.
    * A missing or broken record leaves the game as it was and answers false.
    */
   public final boolean loadSave(String name) {
      try {
         // Everything is parsed into locals before any assignment, so a short or missing record
         // throws before game state changes.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(name)));
         int scene = in.readShort();
         int x = in.readShort();
         int y = in.readShort();
         int level = in.readShort();
         int[] values = new int[6];

         for (int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }

         short[][] equipped = new short[7][];
         short[][][] bag = new short[7][PlayerData.BAG_SIZE][];
         // Index 0 is not in the record; it is filled with empty 5-short items.
         equipped[0] = new short[5];
         bag[0] = new short[PlayerData.BAG_SIZE][];

         for (int i = 0; i < PlayerData.BAG_SIZE; ++i) {
            bag[0][i] = new short[5];
         }

         for (int k = 1; k < 7; ++k) {
            equipped[k] = readItem(in);

            for (int i = 0; i < PlayerData.BAG_SIZE; ++i) {
               bag[k][i] = readItem(in);
            }
         }

         int[] upgrades = new int[5];
         int[] skills = new int[5];

         for (int i = 0; i < 5; ++i) {
            upgrades[i] = in.readShort();
            skills[i] = in.readShort();
         }

         short[][] quick = new short[4][];

         for (int i = 0; i < 4; ++i) {
            quick[i] = readItem(in);
         }

         short[] quests = readItem(in);
         short[][] markers = new short[GameScene.markers.length][];

         for (int i = 0; i < markers.length; ++i) {
            markers[i] = readItem(in);
         }

         boolean[] used = new boolean[saveEntries.length];

         for (int i = 0; i < used.length; ++i) {
            used[i] = in.readBoolean();
         }

         boolean[] opened = new boolean[chestContents.length];

         for (int i = 0; i < opened.length; ++i) {
            opened[i] = in.readBoolean();
         }

         // PlayerData.reset runs before the saved values are applied, so fields the record does
         // not hold take their new-game values.
         PlayerData.reset();
         PlayerData.getInstance().inventory = bag;
         // inventory and slotTable are the same bag array.
         PlayerData.slotTable = bag;
         PlayerData.equipped = equipped;
         PlayerData.playerLevel = level;
         PlayerData.exp = values[0];
         PlayerData.gold = values[1];
         PlayerData.mana = values[3];
         PlayerData.rage = values[4];
         PlayerData.charge = values[5];
         PlayerData.upgradeLevel = upgrades;
         PlayerData.skillLevel = skills;
         PlayerData.skillSlots = quick;
         PlayerData.player.refreshStats();
         // HP is set after refreshStats, so the saved value is used as it is rather than capped by
         // that call.
         PlayerData.player.currentHp = values[2];
         questState = quests;
         GameScene.markers = markers;
         savePointUsed = used;
         chestOpened = opened;
         sceneId = scene;
         spawnX = x;
         spawnY = y;
         // A one-shot spawn like travel's: the next loadLevelData places the hero at the saved
         // spot.
         hasSpawn = true;
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
