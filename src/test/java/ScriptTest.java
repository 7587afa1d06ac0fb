/*
 * Checks scripted scene content through the harness: chests and their prices, save points with
 * travel between them, exits, intro commands and weather, NPC shops in gold and jade, story pages,
 * stat animation, banners and actor moves, the boss ending, map-object draw order and trigger
 * rules. Each test places the hero with at() on a trigger area from the scene data and presses
 * keys as a player would, then reads the static game state. enter() reloads a scene through state
 * 0 while keeping quest and save progress, which newGame does not. Private fields are read by
 * reflection through get.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class ScriptTest {
   private static final int FIRE = GameHarness.FIRE;

   @BeforeClass
   public static void boot() throws Exception {
      GameHarness.boot();
   }

   private static Object get(Object o, String name) throws Exception {
      // getDeclaredField searches only o's own class, so the field must be declared there and not
      // inherited.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   // loads a scene through state 0 with the progress kept, up to the intro's first wait
   private static void enter(int scene) {
      GameData.sceneId = scene;
      GameScene.getInstance().setState(0);
      // Eleven frames are enough for the load to reach the intro's first waiting command, as the
      // intro test sees state 6 afterward.
      GameHarness.frames(11);
   }

   private static void at(int x, int y) {
      PlayerData.player.setPosition(x, y);
   }

   @Test
   public void chestBoughtGoesIntoTheBagAndStaysOpen() throws Exception {
      GameHarness.newGame(1);
      PlayerData.gold = 2000;
      at(240, 300);
      GameHarness.press(FIRE);
      assertEquals(3, GameScene.state);
      // UP picks yes in the chest prompt.
      GameHarness.press(GameHarness.UP);
      GameHarness.press(FIRE);
      assertEquals(1, GameScene.state);
      // 30 * 20 + 2 * 20 * 3 + 1 * 20 * 40 = 600 + 120 + 800 = 1520 is taken, leaving 480.
      assertEquals(2000 - 30 * 20 - 2 * 20 * 3 - 1 * 20 * 40, PlayerData.gold);
      assertEquals(1, PlayerData.countOf(1, 1));
      assertEquals(6, PlayerData.countOf(6, 0));
      assertEquals("jade for the jade shop", 40, PlayerData.countOf(5, 0));
      assertTrue(GameData.chestOpened[0]);
      // Render state 6 is the chest drawn open in RenderList.
      assertEquals(6, RenderList.getInstance().items[0].state);
      GameHarness.press(FIRE);
      assertEquals("an open chest is not offered again", 1, GameScene.state);
   }

   @Test
   public void chestRefusedForMoneyShowsTheMessageThenThePurchaseAlert() throws Exception {
      GameHarness.newGame(1);
      PlayerData.gold = 0;
      at(240, 300);
      GameHarness.press(FIRE);
      // DOWN picks no, which shows the contents and returns to play without any alert.
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(FIRE);                      // the contents
      assertTrue(GameScene.awaitingConfirm);
      GameHarness.press(FIRE);
      assertEquals(1, GameScene.state);
      assertFalse(AlertBox.getInstance().isOpen());
      GameHarness.press(FIRE);
      GameHarness.press(GameHarness.UP);
      GameHarness.press(FIRE);                      // yes, without the money
      assertTrue(GameScene.awaitingConfirm);
      assertFalse(AlertBox.getInstance().isOpen());
      GameHarness.press(FIRE);
      assertTrue(AlertBox.getInstance().isOpen());
      // Declining the alert changes neither gold nor the chest's opened flag.
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertFalse(AlertBox.getInstance().isOpen());
      assertEquals(1, GameScene.state);
      assertEquals(0, PlayerData.gold);
      assertFalse(GameData.chestOpened[0]);
   }

   @Test
   public void savePointHealsSavesAndTravelsToAnotherUsedSavePoint() throws Exception {
      GameHarness.newGame(2);
      at(96, 100);
      // Using scene 2's save point marks savePointUsed[1].
      GameHarness.press(FIRE);
      assertTrue(GameData.savePointUsed[1]);
      GameHarness.untilPlay();
      enter(1);
      GameHarness.untilPlay();
      Effect hero = PlayerData.player;
      at(168, 100);
      hero.currentHp = 1;
      PlayerData.rage = 0;
      // Scene 1's save point heals to getStat(7), fills rage to 100, marks savePointUsed[0] and
      // writes saveData[0][1].
      GameHarness.press(FIRE);
      assertEquals(hero.getStat((byte) 7), hero.currentHp);
      assertEquals(100, PlayerData.rage);
      assertTrue(GameData.savePointUsed[0]);
      assertEquals(1, GameData.saveData[0][1]);
      GameHarness.frames(1);
      assertTrue(GameScene.showMapSelect);
      // The list holds both used points; DOWN and FIRE pick the one in scene 2, which loads it and
      // places the hero at (96, 112).
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(FIRE);
      assertEquals(0, GameScene.state);
      GameHarness.untilPlay();
      assertEquals(2, GameData.sceneId);
      assertEquals(96, hero.baseX);
      assertEquals(112, hero.baseY);
   }

   @Test
   public void mapSelectWithNoSavePointOfTheSceneListsEntryZeroFirst() throws Exception {
      GameHarness.newGame(0);
      // Only the other scene's point is used, yet the list still begins with entry 0.
      GameData.savePointUsed = new boolean[]{false, true};
      Cutscene.getInstance().start(GameData.SCRIPT_SAVE_POINT);
      GameHarness.frames(1);
      assertTrue(GameScene.showMapSelect);
      assertArrayEquals(new short[]{0, 1}, (short[]) get(GameScreen.getInstance(), "currentEntry"));
   }

   @Test
   public void exitLoadsTheNextLevel() throws Exception {
      GameHarness.newGame(0);
      at(320, 160);
      // Five frames of RIGHT from (320, 160) reach the exit, which starts a load through state 0
      // into scene 1 at (48, 168).
      GameHarness.hold(GameHarness.RIGHT, 5);
      assertEquals(0, GameScene.state);
      GameHarness.untilPlay();
      assertEquals(1, GameData.sceneId);
      assertEquals(48, PlayerData.player.baseX);
      assertEquals(168, PlayerData.player.baseY);
   }

   @Test
   public void introRunsCommandsUntilOneWaits() throws Exception {
      GameHarness.newGame(0);
      // Clearing progress makes the intro run again instead of being skipped.
      GameData.getInstance().resetProgress();
      enter(0);
      assertEquals(6, GameScene.state);
      // Above 150 means the intro started timed weather; after 200 more frames the particles are
      // gone.
      assertTrue((Integer) get(GameScene.getInstance(), "weatherTimer") > 150);
      assertNotNull(get(GameScene.getInstance(), "particles"));
      assertTrue("the dialog waits", GameScene.awaitingConfirm);
      assertEquals(0, GameData.questState[1]);
      GameHarness.press(FIRE);
      GameHarness.frames(1);
      assertEquals(1, GameData.questState[1]);
      // Closing the dialog runs the next commands: quest 1 becomes 1 and marker 0 is set.
      assertArrayEquals(new short[]{0, 1, 360, 168}, GameScene.markers[0]);
      assertEquals(1, GameScene.state);
      GameHarness.frames(200);
      assertNull("timed weather ends", get(GameScene.getInstance(), "particles"));
      // A finished quest, -1, is not moved back by running the intro again.
      GameData.questState[1] = -1;
      enter(0);
      GameHarness.untilPlay();
      assertEquals("a finished quest stays finished", -1, GameData.questState[1]);
   }

   @Test
   public void npcShopsSellForGoldAndJade() throws Exception {
      GameHarness.newGame(0);
      PlayerData.gold = 500;
      at(110, 220);
      GameHarness.press(FIRE);
      GameHarness.press(FIRE);
      GameHarness.frames(1);
      assertTrue(GameScene.paused);
      GameHarness.press(FIRE);                      // weapon 0, 200 gold each
      // RIGHT raises the quantity to two, so 2 * 200 = 400 comes off 500, leaving 100, and the
      // count goes from 1 to 3.
      GameHarness.press(GameHarness.RIGHT);         // two of them
      GameHarness.press(FIRE);
      assertEquals(100, PlayerData.gold);
      assertEquals(3, PlayerData.countOf(1, 0));
      assertTrue("the purchase is confirmed", GameScene.awaitingConfirm);
      GameHarness.press(FIRE);
      assertTrue("the new gold drawn cleanly", GameHarness.pageDrawnWhole());
      GameHarness.press(FIRE);
      GameHarness.press(FIRE);                      // one more, short of gold
      assertTrue(GameScene.awaitingConfirm);
      GameHarness.press(FIRE);
      assertTrue("the gold purchase alert follows", AlertBox.getInstance().isOpen());
      // The first RIGHT_SOFT declines the alert and the second closes the shop.
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.frames(1);
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertFalse(GameScene.paused);
      GameHarness.frames(1);
      assertEquals(1, GameScene.state);
      assertEquals(100, PlayerData.gold);

      GameHarness.newGame(1);
      // Buys 40 jade straight into the bag.
      PlayerData.inventory().buy(ItemTable.itemIdOf(5, 0, 40));
      at(96, 300);
      GameHarness.press(FIRE);
      GameHarness.press(FIRE);
      GameHarness.frames(1);
      // The drawn log records text with its position, here the price 80 at (172, 222).
      assertTrue("weapon 2 at 80 jade", GameHarness.drawn().contains("80@172,222"));
      GameHarness.press(FIRE);                      // weapon 2: short of jade
      // 40 jade is short of 80, so no weapon 2 is added.
      GameHarness.press(FIRE);
      assertEquals(0, PlayerData.countOf(1, 2));
      GameHarness.press(FIRE);
      GameHarness.press(GameHarness.RIGHT);         // armour 1 for 40 jade
      GameHarness.press(FIRE);
      // Armour 1 costs exactly the 40 jade held, leaving none.
      GameHarness.press(FIRE);
      assertEquals(0, PlayerData.countOf(5, 0));
      assertEquals(1, PlayerData.countOf(2, 1));
      GameHarness.untilPlay();
      assertEquals(1, GameScene.state);
      GameHarness.press(GameHarness.LEFT_SOFT);     // the menu's shop: list 0 in gold
      for (int i = 0; i < 4; ++i) {
         GameHarness.press(GameHarness.RIGHT);
      }
      GameHarness.press(FIRE);
      assertTrue(GameHarness.drawn().contains("200@172,222"));
   }

   @Test
   public void storyPageThenEndlessWeather() throws Exception {
      GameHarness.newGame(0);
      // Scene 1 entered with progress kept starts with a story page that closes by itself within
      // 300 frames.
      enter(1);
      assertTrue(GameScreen.showStory);
      for (int i = 0; i < 300 && GameScreen.showStory; ++i) {
         GameHarness.frames(1);
      }

      assertFalse(GameScreen.showStory);
      GameHarness.frames(1);
      assertEquals(1, GameScene.state);
      assertEquals(1, GameData.questState[2]);
      GameHarness.frames(100);
      // A weatherTimer of -1 with particles still present is weather that does not end.
      assertEquals(-1, get(GameScene.getInstance(), "weatherTimer"));
      assertNotNull(get(GameScene.getInstance(), "particles"));
   }

   @Test
   public void statAnimationRunsThenTheScriptGoesOn() throws Exception {
      GameHarness.newGame(1);
      at(420, 290);
      // At (420, 290) two FIRE presses start the script that shows the stat animation.
      GameHarness.press(FIRE);
      GameHarness.press(FIRE);
      GameHarness.frames(1);
      assertTrue(GameScene.showStatAnimation);
      // The animation lasts more than 300 frames but ends within 330, then sets quest 1 to -1 and
      // returns to play.
      GameHarness.frames(300);
      assertTrue(GameScene.showStatAnimation);
      GameHarness.frames(30);
      assertFalse(GameScene.showStatAnimation);
      assertEquals(-1, GameData.questState[1]);
      assertEquals(1, GameScene.state);
      GameHarness.press(FIRE);                      // again, from the first bar
      GameHarness.press(FIRE);
      GameHarness.frames(330);
      assertFalse(GameScene.showStatAnimation);
      assertEquals(1, GameScene.state);
   }

   @Test
   public void bannerBackgroundAndActorMove() throws Exception {
      GameHarness.newGame(0);
      enter(2);
      GameScene scene = GameScene.getInstance();
      // Entering scene 2 shows a banner on layer 1 for 30 frames, then background 1 for 20 more
      // before it is cleared to -1.
      assertTrue(GameScene.showBanner);
      assertEquals(1, scene.bannerLayer);
      GameHarness.frames(30);
      assertFalse(GameScene.showBanner);
      assertEquals(1, scene.backgroundId);
      GameHarness.frames(20);
      assertEquals(-1, scene.backgroundId);
      Sprite npc = GameScene.sprites[3];
      // A non-negative targetX means sprite 3 has a move in progress; it reaches (160, 200) within
      // 30 frames and a dialog follows.
      assertTrue(npc.targetX >= 0);
      GameHarness.frames(30);
      assertEquals(160, npc.baseX);
      assertEquals(200, npc.baseY);
      assertTrue(GameScene.awaitingConfirm);
      GameHarness.untilPlay();
   }

   @Test
   public void killingTheBossEndsTheGameAtTheTitle() throws Exception {
      GameHarness.newGame(2);
      // Level 300 gives stats high enough for the boss to fall in one hit.
      PlayerData.playerLevel = 300;
      PlayerData.player.refreshStats();
      at(290, 220);
      GameHarness.hold(GameHarness.RIGHT, 3);
      // Walking into the area starts a cutscene and a screen shake without leaving play.
      assertEquals(1, GameScene.state);
      assertTrue(Cutscene.active);
      assertTrue(GameScene.getInstance().shakeFrames > 0);
      GameHarness.frames(1);
      // The script sets barValue to 600 on the next frame.
      assertEquals(600, get(GameScene.getInstance(), "barValue"));
      at(96, 100);
      GameHarness.press(FIRE);
      assertFalse("the save point waits for the script", GameScene.showMapSelect);
      Effect boss = GameScene.effects[2];
      at(boss.baseX - 20, boss.baseY);
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.press(FIRE);
      assertFalse(boss.isAlive());
      assertEquals(-1, GameData.questState[3]);
      // The boss's death finishes quest 3 and moves to state 4; closing its dialog makes Input's
      // scene ShopScene.getInstance().
      assertEquals(4, GameScene.state);
      assertTrue(GameScene.awaitingConfirm);
      GameHarness.press(FIRE);
      assertSame(ShopScene.getInstance(), get(Input.getInstance(), "scene"));
   }

   @Test
   public void mapObjectsDrawBetweenSpritesByTheirBottomEdge() throws Exception {
      GameHarness.newGame(1);
      Sprite[] s = GameScene.sprites;
      // Sprites 2, 3 and 5 are hidden so only the five listed images can be drawn.
      s[2].hidden = s[3].hidden = s[5].hidden = true;
      at(168, 200);
      s[1].setPosition(180, 60);
      s[4].setPosition(200, 330);
      GameHarness.frames(1);
      // a foe above the save point (bottom 96), the hero, the chest (bottom 312), an actor below
      final Object[] expected = new Object[]{s[1].anim.image, GameData.objects.image, s[0].anim.image, GameData.objects.image, s[4].anim.image};
      final Vector drawn = new Vector();
      // Image type 1 is BufferedImage.TYPE_INT_RGB; a real Graphics2D is needed to build the
      // wrapper, but drawRegion is overridden to record instead of paint.
      java.awt.Graphics2D awt = new java.awt.image.BufferedImage(240, 320, 1).createGraphics();
      awt.setClip(0, 0, 240, 320);
      GameScene.getInstance().render(new J2SEDisplayGraphics(awt, (MutableImage) Image.createImage(240, 320)) {
         public void drawRegion(Image src, int x0, int y0, int w, int h, int t, int x, int y, int a) {
            // Only the expected images are recorded, so tiles and other draws do not disturb the
            // order.
            if (Arrays.asList(expected).contains(src)) {
               drawn.addElement(src);
            }
         }
      });
      assertArrayEquals(expected, drawn.toArray());
   }

   @Test
   public void fireTriggersNeedFireInsideAndEnterTriggersRunOnce() throws Exception {
      GameHarness.newGame(0);
      at(150, 216);
      // FIRE at (150, 216) is outside the fire trigger and does nothing; three frames of LEFT walk
      // inside without firing it, and FIRE there starts the script in state 6 each time.
      GameHarness.press(FIRE);
      assertEquals("fire outside", 1, GameScene.state);
      GameHarness.hold(GameHarness.LEFT, 3);
      assertEquals("walking in", 1, GameScene.state);
      GameHarness.press(FIRE);
      assertEquals(6, GameScene.state);
      GameHarness.untilPlay();
      GameHarness.press(FIRE);
      assertEquals("again", 6, GameScene.state);

      GameHarness.newGame(2);
      PlayerData.playerLevel = 300;
      PlayerData.player.refreshStats();
      at(290, 100);
      // This area starts its script on entry; leaving and waiting 25 frames lets the shake end,
      // and entering again does not restart it.
      GameHarness.hold(GameHarness.RIGHT, 3);
      assertTrue(Cutscene.active);
      GameHarness.hold(GameHarness.LEFT, 3);
      GameHarness.frames(25);
      assertEquals(0, GameScene.getInstance().shakeFrames);
      GameHarness.hold(GameHarness.RIGHT, 3);
      assertEquals("entered again", 0, GameScene.getInstance().shakeFrames);
   }
}
