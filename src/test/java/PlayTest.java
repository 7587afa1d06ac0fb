/*
 * Plays the game through GameHarness presses and frames and checks combat, quick slots, death
 * handling, damage, levelling, target search and the message ring against fixed numbers from the
 * scene data. All of this state sits in static fields of GameScene, PlayerData and GameData, so
 * each test starts from newGame, and several drain the message ring first so that queued() starts
 * at zero. The ring is read by reflection with the same 40-slot modulo arithmetic the render code
 * uses, so the tests see exactly what will be drawn.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
   @BeforeClass
   public static void boot() throws Exception {
      GameHarness.boot();
   }

   // the message ring's private indices and slots, read as the render code reads them
   private static Object ring(String name) throws Exception {
      Field f = GameScene.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(GameScene.getInstance());
   }

   private static int queued() throws Exception {
      // The bytes are unboxed before subtracting and +40 keeps the result non-negative: writeSlot
      // 3 and curSlot 38 give (3 - 38 + 40) % 40 = 5 queued.
      return ((Byte) ring("writeSlot") - (Byte) ring("curSlot") + 40) % 40;
   }

   // the message queued last (back 0) or before it
   private static short[] queuedMessage(int back) throws Exception {
      // writeSlot is one past the newest entry; adding 39 instead of subtracting 1 avoids a
      // negative index, so writeSlot 0, back 0 reads slot 39.
      return ((short[][]) ring("slots"))[((Byte) ring("writeSlot") + 39 - back) % 40];
   }

   private static void drain() throws Exception {
      // Drawing removes messages over time; at most 400 frames are run before giving up.
      for (int i = 0; i < 400 && queued() > 0; ++i) {
         GameHarness.frames(1);
      }
   }

   private static boolean inWorld(Sprite s) {
      // Only slots below spriteCount are live, so a removed sprite left past the end is not found.
      for (int i = 0; i < GameScene.spriteCount; ++i) {
         if (GameScene.sprites[i] == s) {
            return true;
         }
      }

      return false;
   }

   private static void dieAndDecline() {
      PlayerData.player.currentHp = 0;
      GameHarness.frames(1);
      // State 3 with a pending prompt is the death message waiting for FIRE.
      assertEquals(3, GameScene.state);
      assertTrue(GameScene.awaitingConfirm && GameScene.pendingPrompt);
      GameHarness.press(GameHarness.FIRE);           // closes the death message
      assertTrue(AlertBox.getInstance().isOpen() && GameScene.showAlert);
      GameHarness.press(GameHarness.RIGHT_SOFT);     // declines the revive
      // Declining leaves result 3, and the game reloads through state 0 before play resumes as
      // state 1.
      assertEquals(3, AlertBox.getResult());
      assertEquals(0, GameScene.state);
      GameHarness.untilPlay();
      assertEquals(1, GameScene.state);
   }

   @Test
   public void fightAndKillPaysCoinsExpAndDrop() throws Exception {
      GameHarness.newGame(0);
      drain();
      Effect hero = PlayerData.player;
      Effect foe = GameScene.effects[1];
      // effects[1] is the first foe of scene 0, kind 0.
      assertEquals(0, foe.kind);
      int effects = GameScene.effectCount;
      int potions = PlayerData.countOf(6, 0);
      GameHarness.hold(GameHarness.DOWN, 12);
      GameHarness.hold(GameHarness.RIGHT, 10);       // into the foe's sight: it comes and strikes
      // Waits up to 200 frames for the foe's first hit to land.
      for (int i = 0; i < 200 && hero.currentHp == hero.getStat((byte) 7); ++i) {
         GameHarness.frames(1);
      }

      assertEquals("12 attack against 5 defence", hero.getStat((byte) 7) - 7, hero.currentHp);
      assertTrue(GameScene.flashFrames > 0);
      GameHarness.press(GameHarness.FIRE);
      // Hero attack 10 against foe defence 2 is 8 a hit, so 40 becomes 32 and four more hits reach
      // exactly 0.
      assertEquals("10 attack against 2 defence", 32, foe.currentHp);
      for (int i = 0; i < 4; ++i) {
         GameHarness.press(GameHarness.FIRE);
      }

      assertFalse(foe.isAlive());
      assertEquals(10, PlayerData.exp);
      // Before the drop message comes the kill message, kind 5 carrying the 10 exp gained.
      assertArrayEquals(new short[]{5, 10}, queuedMessage(1));
      assertArrayEquals("the drop, picked up", new short[]{4, 6, 0, 1}, queuedMessage(0));
      assertEquals(potions + 1, PlayerData.countOf(6, 0));
      GameHarness.frames(1);
      assertFalse(inWorld(foe));
      assertEquals(effects - 1, GameScene.effectCount);
      // Coins are paid after a delay: none after 36 more frames, then on the next frame (2 << 1) /
      // 3 = 4 / 3 = 1 gold in integer division.
      GameHarness.frames(36);
      assertEquals(0, PlayerData.gold);
      GameHarness.frames(1);
      assertEquals("two coins pay two thirds", (2 << 1) / 3, PlayerData.gold);
   }

   @Test
   public void quickSlotSkillHomesOnTheFoeAndPotionHeals() throws Exception {
      GameHarness.newGame(0);
      Effect hero = PlayerData.player;
      Effect foe = GameScene.effects[1];
      int effects = GameScene.effectCount;
      // Facing away means the shot has to turn toward the foe to hit.
      GameHarness.press(GameHarness.LEFT);           // faces away from the foe
      PlayerData.charge = PlayerData.chargeMax;
      GameHarness.press(GameHarness.keyNum(1));      // slot 0: skill 0, a full charge doubles it
      assertEquals(PlayerData.maxMana - GameData.skillInfo[0][0], PlayerData.mana);
      assertEquals(0, PlayerData.charge);
      // The shot is one extra effect while it flies and is removed on the frame after it hits.
      assertEquals(effects + 1, GameScene.effectCount);
      for (int i = 0; i < 40 && foe.currentHp == 40; ++i) {
         GameHarness.frames(1);
      }

      assertEquals("10 attack * 150% * 2", 40 - 30, foe.currentHp);
      GameHarness.frames(1);
      assertEquals("the shot is spent", effects, GameScene.effectCount);
      hero.currentHp = 20;
      int potions = PlayerData.countOf(6, 0);
      GameHarness.press(GameHarness.keyNum(3));      // slot 1: a potion
      // Healing adds field 3 of the potion's table row.
      assertEquals(20 + ItemTable.table[6][0][3], hero.currentHp);
      assertEquals(potions - 1, PlayerData.countOf(6, 0));
   }

   @Test
   public void deathWithASaveReloadsIt() throws Exception {
      GameHarness.newGame(0);
      Effect hero = PlayerData.player;
      // Five frames of RIGHT leave the hero 20 pixels right of the level start, which is the
      // position saved next.
      GameHarness.hold(GameHarness.RIGHT, 5);
      PlayerData.gold = 50;
      assertTrue(GameData.getInstance().save("smz_1"));
      // A 1 in saveData[0][0] marks that a save exists.
      assertEquals(1, GameData.saveData[0][0]);
      GameHarness.hold(GameHarness.DOWN, 5);
      PlayerData.gold = 999;
      dieAndDecline();
      assertEquals(GameData.levelInfo[0][1] + 20, hero.baseX);
      assertEquals(GameData.levelInfo[0][2], hero.baseY);
      // The gold and position in effect before death are dropped in favour of the saved values.
      assertEquals(50, PlayerData.gold);
      assertEquals(hero.getStat((byte) 7), hero.currentHp);
   }

   @Test
   public void deathWithNoSaveRestartsTheGame() throws Exception {
      GameHarness.newGame(1);
      // A zeroed save row counts as no save, so declining restarts from scene 0 with no gold.
      GameData.saveData[0] = new int[3];
      PlayerData.gold = 77;
      dieAndDecline();
      assertEquals(0, GameData.sceneId);
      assertEquals(GameData.levelInfo[0][1], PlayerData.player.baseX);
      assertEquals(0, PlayerData.gold);
      assertEquals(PlayerData.player.getStat((byte) 7), PlayerData.player.currentHp);
   }

   @Test
   public void damageIsAttackLessDefenceAtLeastOne() {
      // 20 - 6 = 14; 6 - 6 = 0 and 3 - 9 = -6 are both raised to the floor of 1.
      assertEquals(14, Effect.damage(20, 6));
      assertEquals(1, Effect.damage(6, 6));
      assertEquals(1, Effect.damage(3, 9));
   }

   @Test
   public void levelUpAtNextExp() throws Exception {
      GameHarness.newGame(0);
      drain();
      // The first level needs 100 exp, so 99 stays at level 1 and one more levels up with exp back
      // to 0.
      PlayerData.addExp(99);
      assertEquals(1, PlayerData.playerLevel);
      PlayerData.player.currentHp = 10;
      PlayerData.addExp(1);
      assertEquals(2, PlayerData.playerLevel);
      assertEquals(0, PlayerData.exp);
      assertArrayEquals("the level-up message", new short[]{0}, queuedMessage(0));
      // Levelling up restores HP, here from 10 to 120.
      assertEquals(120, PlayerData.player.currentHp);
      assertEquals(200, PlayerData.getNextExp());
      // 550 covers 200 for level 3 and 300 for level 4, leaving 550 - 200 - 300 = 50.
      PlayerData.addExp(550);                        // two levels at once
      assertEquals(4, PlayerData.playerLevel);
      assertEquals(50, PlayerData.exp);
   }

   @Test
   public void findTargetSidesAndRange() throws Exception {
      GameHarness.newGame(0);
      // effects: 0 the hero (72, 96), 1 a foe (240, 120), 2 a foe (264, 240), 3 neutral (120, 216)
      Effect shot = new Effect(Effect.PROJECTILE, (byte) 1, null);
      shot.setPosition(120, 216);
      shot.range = 240;
      // Side 1 aims at foes only; range 240 reaches both foes and the nearer one wins.
      assertEquals("the nearer foe; the neutral one under it is no target", 2, GameScene.findTarget(shot));
      GameScene.effects[2].currentHp = 0;
      assertEquals(1, GameScene.findTarget(shot));
      shot.range = 100;
      assertEquals("30000 is out of range", -1, GameScene.findTarget(shot));
      Effect foe = GameScene.effects[1];
      // A foe looks only for the hero, who is out of reach until the foe is moved to (100, 100)
      // near (72, 96).
      assertEquals(-1, GameScene.findTarget(foe));
      foe.setPosition(100, 100);
      assertEquals(PlayerData.player.id, GameScene.findTarget(foe));
      Effect neutral = GameScene.effects[3];
      neutral.range = 500;
      // A neutral effect finds nothing even with range 500.
      assertEquals(-1, GameScene.findTarget(neutral));
   }

   @Test
   public void messageRingHolds39AndDrawingMovesItOn() throws Exception {
      GameHarness.newGame(0);
      drain();

      short[] last = null;
      // 45 messages go in but only the first 39 fit; the one kept last is i = 38.
      for (int i = 0; i < 45; ++i) {
         short[] m = new short[]{5, (short) i};
         GameScene.getInstance().enqueueMessage(m);
         last = i == 38 ? m : last;
      }

      assertEquals("a full ring drops new ones", 39, queued());
      assertSame(last, queuedMessage(0));
      GameHarness.frames(2);
      assertEquals("drawing moves the oldest on", 38, queued());
      for (int i = 0; i < 400 && queued() > 1; ++i) {
         GameHarness.frames(1);
      }

      // Once one message is left it stays 25 frames and leaves on the 26th.
      GameHarness.frames(25);
      assertEquals(1, queued());
      GameHarness.frames(1);
      assertEquals("one message waits 26 frames", 0, queued());
   }
}
