/*
 * Drives the character menu through GameHarness key presses on a fresh new game in scene 0. The
 * tests check the results in PlayerData and GameData, the drawn strings, rectangles and UI frames,
 * and the rendered pixels. The private helpers chain presses: page opens a menu page from play,
 * and itemOption reaches an action on the first item of a bag list. Every test starts with 0 gold,
 * so each price check is plain subtraction. The quest-list check reads a private GameScreen field
 * through reflection.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The character menu (left soft key in play), its pages and the tables behind them.
 */
public class MenuTest {
   private static final int R = GameHarness.RIGHT;
   private static final int L = GameHarness.LEFT;
   private static final int D = GameHarness.DOWN;
   private static final int F = GameHarness.FIRE;
   private static final int RS = GameHarness.RIGHT_SOFT;

   @Before
   public void play() throws Exception {
      // Each test gets a new game in slot 1, played to the end of the level intro.
      GameHarness.newGame(0);
      PlayerData.gold = 0;
   }

   private static void keys(int... codes) {
      for (int i = 0; i < codes.length; ++i) {
         GameHarness.press(codes[i]);
      }
   }

   private static void times(int n, int key) {
      for (int i = 0; i < n; ++i) {
         GameHarness.press(key);
      }
   }

   // from play: the menu, then page `page` (1..7) chosen with right and entered with fire
   private static void page(int page) {
      keys(GameHarness.LEFT_SOFT);
      // Page n is reached by n - 1 right presses from the first page.
      times(page - 1, R);
      keys(F);
   }

   // page 2: the bag list of slot `slot` (kinds 1..6), its first item, and option `option`
   private static void itemOption(int slot, int option) {
      page(2);
      times(slot, R);
      // The first fire opens the list and the second picks its first item. option down presses
      // then choose the action.
      keys(F, F);
      times(option, D);
      keys(F);
   }

   private static short[] bag(int kind, int i) {
      // The index-3 entry of a record is its enhance level and the index-4 entry is its socket
      // count, and each socket adds one entry after index 4.
      return PlayerData.slotTable[kind][i];
   }

   private static int stat(int s) {
      return PlayerData.player.getStat((byte) s);
   }

   @Test
   public void equipsFromTheBagButNotAboveTheHerosLevel() {
      PlayerData.inventory().buy(ItemTable.itemIdOf(1, 2, 1));
      itemOption(0, 0);
      assertTrue("the done message waits", GameScene.awaitingConfirm);
      assertArrayEquals(new short[]{1, 0, 1, 0, 0}, PlayerData.equipped[1]);
      // Attack is 10 from the hero plus 8 from the equipped item.
      assertEquals(10 + 8, stat(8));
      keys(F, F, F);                                  // close; the level-6 sword now first; equip
      assertTrue(GameScene.awaitingConfirm);
      // The higher-level sword is refused, so the first item stays equipped.
      assertEquals(0, PlayerData.equipped[1][1]);
      assertEquals(2, bag(1, 0)[1]);
   }

   @Test
   public void potionHealsOnlyBelowFullHp() {
      itemOption(5, 0);
      assertEquals("refused at full HP", 3, PlayerData.countOf(6, 0));
      keys(F);
      PlayerData.player.currentHp = 10;
      keys(F, F);
      // Starting from 10 HP, the potion heals 50 points and uses one of the 3 potions.
      assertEquals(60, PlayerData.player.currentHp);
      assertEquals(2, PlayerData.countOf(6, 0));
   }

   @Test
   public void enhanceTakesGoldUpToLevelThree() {
      PlayerData.gold = 1000;
      itemOption(0, 1);
      for (int i = 0; i < 3; ++i) {
         keys(F, F, F, D, F);                         // pay, close, the item, enhance
      }
      assertEquals(3, bag(1, 0)[3]);
      // The three enhances cost 100, 200 and 300, leaving 400. A fourth attempt only shows the cap
      // message.
      assertEquals(1000 - 100 - 200 - 300, PlayerData.gold);
      assertTrue("capped at 3", GameScene.awaitingConfirm);
   }

   @Test
   public void socketsGrowTheRecordAndTakeGems() {
      PlayerData.gold = 5000;
      PlayerData.inventory().buy(ItemTable.itemIdOf(5, 0, 5));
      itemOption(0, 3);
      assertTrue("no socket yet", GameScene.awaitingConfirm);
      keys(F, GameHarness.UP, F);                      // close; add a socket
      for (int i = 1; i <= 6; ++i) {
         keys(F);
         assertEquals(5 + i, bag(1, 0).length);
         assertEquals(i, bag(1, 0)[4]);
         keys(F, F, D, D, F);
      }
      // Socket n costs 50 times n, so six sockets cost 50 × 21 = 1050.
      assertEquals(5000 - 50 * 21, PlayerData.gold);
      assertTrue("capped at 6", GameScene.awaitingConfirm);
      keys(F, D, F);                                   // close; set a gem: jade only
      assertTrue("jade is not socketable", GameScene.awaitingConfirm);
      PlayerData.inventory().buy(ItemTable.itemIdOf(5, 2, 1));
      keys(F, F, F);                                   // close; the picker; the gem
      assertEquals(2, bag(1, 0)[5]);
      assertEquals(0, PlayerData.countOf(5, 2));
      // The socketed gem (5, 2) is used up, and the 5 jades are untouched.
      assertEquals(5, PlayerData.countOf(5, 0));
      keys(F, F, F);                                   // close; the item; equip
      assertEquals(18 + 0, stat(8));
      // The gem adds 4 to defence (stat 11) and nothing to attack.
      assertEquals(5 + 4, stat(11));
   }

   @Test
   public void itemGoesOnAQuickSlot() {
      itemOption(5, 1);
      keys(R, R, F);
      assertArrayEquals(new short[]{6, 0}, PlayerData.skillSlots[2]);
      keys(F);
      assertFalse(GameScene.awaitingConfirm);
   }

   @Test
   public void enhanceSocketGemAndQuickSlotPromptsShowTheirChoices() {
      // The record has been enhanced once, so the prompt shows the level-2 price of 200. It has
      // one socket, so a second one costs 50 × 2.
      PlayerData.slotTable[1][0] = new short[]{1, 0, 1, 1, 1, 0};  // enhanced once, one empty socket
      PlayerData.inventory().buy(ItemTable.itemIdOf(5, 1, 2));
      PlayerData.inventory().buy(ItemTable.itemIdOf(5, 2, 3));
      itemOption(0, 1);
      assertTrue("enhance level 2 costs 200", drawnAt("200@154,"));
      keys(RS, D, D, F);
      assertTrue("a second socket costs 100", drawnAt("100@154,"));
      keys(RS, D, D, D, F, R);
      Vector gems = GameHarness.drawn();
      // The gem cells are 32 pixels apart, and the frame at x 89 surrounds the second one.
      assertTrue("two gems, the second framed", gems.contains("2@63,136") && gems.contains("3@95,136") && gems.contains("rect@89,130,29,29"));
      keys(RS, D, D, D, D, F, R, R);
      // The quick-slot frame is another 32 pixels to the right of the gem frame.
      assertTrue("quick slot 3 framed", drawnAt("rect@121,130,29,29"));
   }

   private static boolean drawnAt(String prefix) {
      // A prefix match is used because only the start of the entry is known.
      Vector drawn = GameHarness.drawn();
      for (int i = 0; i < drawn.size(); ++i) {
         if (((String) drawn.elementAt(i)).startsWith(prefix)) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void sellPaysFiveTimesThePriceForEachPiece() {
      itemOption(5, 2);
      keys(R, F);
      // Two potions at price 2, paid five times over, give 20 gold, and one potion is left.
      assertEquals(2 * 5 * 2, PlayerData.gold);
      assertEquals(1, PlayerData.countOf(6, 0));
   }

   @Test
   public void bodyUpgradeRaisesTheRowUntilItsTop() {
      PlayerData.gold = 1200;
      page(3);
      keys(F, F);
      assertEquals(1, PlayerData.upgradeLevel[0]);
      // The first tier costs 300 and the second 900, which takes all 1200 gold.
      assertEquals(900, PlayerData.gold);
      keys(F, F, F, F);
      assertEquals(2, PlayerData.upgradeLevel[0]);
      assertEquals(0, PlayerData.gold);
      keys(F);
      assertTrue("the top tier refuses", GameScene.awaitingConfirm);
      keys(F, GameHarness.UP);                        // leaves the page upwards
      // At tier 2, HP gains 350/500 of 100, that is 70, and defence gains 5 × 350 / 500 = 3 with
      // integer division.
      assertEquals(100 + 100 * 350 / 500, stat(7));
      assertEquals(5 + 5 * 350 / 500, stat(11));
   }

   @Test
   public void skillUpgradeAppliesWhenTheDialogCloses() {
      PlayerData.gold = 500;
      page(4);
      keys(F, F);
      assertEquals(450, PlayerData.gold);
      assertEquals(1, PlayerData.skillLevel[0]);
      keys(F);
      // After 50 gold is paid the level reads 1, and closing the dialog raises it to 2.
      assertEquals(2, PlayerData.skillLevel[0]);
      // The bonus is 10 × 25 / 100 = 2 in integer division, so attack is 12.
      assertEquals(10 + 10 * 25 / 100, stat(8));
      PlayerData.skillLevel[1] = 5;
      keys(D, F);
      assertTrue("level 5 is the top", GameScene.awaitingConfirm);
      keys(F);
      assertEquals(450, PlayerData.gold);
   }

   @Test
   public void skillGoesOnAQuickSlotFromTheUpgradePrompt() {
      page(4);
      keys(D, F, D, F, R, R, F);
      // Quick slot 3 holds the entry for the second skill row, 8, and its level, while the skill
      // level stays 1.
      assertEquals(8, PlayerData.skillSlots[2][0]);
      assertEquals(1, PlayerData.skillSlots[2][1]);
      assertEquals(1, PlayerData.skillLevel[1]);
   }

   @Test
   public void shopSellsAQuantityAtTwentyTimesThePrice() {
      PlayerData.gold = 1000;
      page(5);
      times(5, R);
      keys(F, R, R, F);
      // Two right presses from 1 make the quantity 3. At price 2, paid twenty times over, that
      // costs 120 gold, and the 3 potions become 6.
      assertEquals(1000 - 3 * 2 * 20, PlayerData.gold);
      assertEquals(6, PlayerData.countOf(6, 0));
   }

   // a gold-short message waits; fire shows the purchase alert, right soft declines and closes it
   private static void declined() {
      assertTrue(GameScene.awaitingConfirm);
      keys(F);
      assertTrue(AlertBox.getInstance().isOpen() && GameScene.showAlert);
      keys(RS);
      assertFalse(AlertBox.getInstance().isOpen() || GameScene.showAlert);
   }

   private static void toPlay() {
      // Backs out with right soft until play, for at most 20 presses.
      for (int i = 0; i < 20 && GameScene.state != 1; ++i) {
         GameHarness.press(RS);
      }
   }

   @Test
   public void goldShortShowsTheMessageThenTheAlertAndThePageComesBack() {
      itemOption(0, 1);
      keys(F);
      declined();
      keys(F);
      assertTrue("enhance again", GameScene.awaitingConfirm);
      toPlay();
      page(3);
      keys(F, F);
      declined();
      keys(F, F);
      assertTrue("upgrade again", GameScene.awaitingConfirm);
      toPlay();
      page(4);
      keys(F, F);
      declined();
      keys(F, F);
      assertTrue("skill again", GameScene.awaitingConfirm);
      toPlay();
      PlayerData.gold = 1000;
      page(5);
      keys(F, L, F);                                   // quantity wraps from 1 to 100
      declined();
      keys(F, F);
      assertEquals(1000 - 10 * 20, PlayerData.gold);
      // None of the declined actions changed the tier, the skill level or the enhance level.
      assertArrayEquals(new int[]{0, 1, 0}, new int[]{PlayerData.upgradeLevel[0], PlayerData.skillLevel[0], bag(1, 0)[3]});
   }

   @Test
   public void questListPutsActiveQuestsBeforeFinishedOnesAndMayBeEmpty() throws Exception {
      GameData.questState = new short[]{0, -1, 98, 99};
      page(6);
      // the list order is only in GameScreen's private list: the quest names are glyph text
      java.lang.reflect.Field list = GameScreen.class.getDeclaredField("currentEntry");
      list.setAccessible(true);
      // Index 2 is listed before index 1, and indices 0 and 3 are left out.
      assertArrayEquals(new short[]{2, 1}, (short[]) list.get(GameScreen.getInstance()));
      GameData.questState = new short[4];
      // An all-zero quest state gives an empty list.
      keys(RS, L, R, F);                               // the empty list previewed, then entered
      assertEquals(0, ((short[]) list.get(GameScreen.getInstance())).length);
   }

   // the top-left corner of the first scene's rectangle on the world map page
   private static int[] sceneRect() {
      Image image = Image.createImage(240, 320);
      int[] px = new int[240 * 320];
      GameScreen.needRedraw = true;
      GameScreen.getInstance().paint(image.getGraphics());
      image.getRGB(px, 0, 240, 0, 0, 240, 320);
      for (int i = 0; i < px.length; ++i) {
         // The first pixel of that colour, scanning row by row, is the rectangle's top-left
         // corner.
         if ((px[i] & 0xffffff) == 16310416) {
            return new int[]{i % 240, i / 240};
         }
      }
      return null;
   }

   @Test
   public void worldMapCentresOnTheHeroAndScrollsWithHeldKeys() {
      keys(GameHarness.LEFT_SOFT, L, F);
      int[] at = sceneRect();
      // The map scale is 3/64 with the hero at (120, 176). For example, a baseX of 640 gives 30,
      // so x is 90.
      assertEquals(120 - (PlayerData.player.baseX * 3 >> 6), at[0]);
      assertEquals(176 - (PlayerData.player.baseY * 3 >> 6), at[1]);
      GameHarness.hold(R, 3);
      GameHarness.hold(D, 2);
      // Holding right for three frames moves the map 18 pixels, and holding down for two frames
      // moves it 12, which is 6 per frame.
      assertArrayEquals(new int[]{at[0] - 18, at[1] - 12}, sceneRect());
      keys(RS, RS);
      assertEquals(1, GameScene.state);
   }

   @Test
   public void questMarkerStaysInItsOwnScene() {
      GameData.sceneId = 1;                            // the marker was set in scene 0
      GameScene.getInstance().setState(0);
      GameHarness.untilPlay();
      keys(GameHarness.LEFT_SOFT, L, F);
      int[] at = sceneRect();
      // The marker at map point (360, 168) scales to (16, 7) and is drawn as UI frame 50, offset
      // by -2 and -8.
      assertTrue(drawnAt("ui50@" + (at[0] + (360 * 3 >> 6) - 2) + "," + (at[1] + (168 * 3 >> 6) - 8)));
   }

   @Test
   public void pagesLeaveNoRemnantsOfTheLastOne() throws Exception {
      keys(GameHarness.LEFT_SOFT, R, R);
      assertTrue(GameHarness.pageDrawnWhole());
   }

   @Test
   public void statsAddLevelEquipmentEnhanceSocketsUpgradesAndSkills() {
      PlayerData.playerLevel = 3;
      PlayerData.equipped[1] = new short[]{1, 2, 1, 2, 1, 3};  // attack 35, HP 30, a 25 HP gem
      PlayerData.equipped[2] = new short[]{2, 0, 1, 1, 0};     // defence 5
      PlayerData.upgradeLevel[1] = 1;
      PlayerData.skillLevel[2] = 5;
      PlayerData.player.refreshStats();
      // 140 + 30 + 18 + 25 + 42 = 255, where 140 × 150 / 500 = 42.
      assertEquals(140 + 30 + 18 + 25 + 140 * 150 / 500, stat(7));
      // 16 + 35 + 21 + 16 = 88, where 16 × 4 × 25 / 100 = 16.
      assertEquals(16 + 35 + 21 + 16 * 4 * 25 / 100, stat(8));
      // 9 + 5 + 1 + 2 = 17, where 9 × 150 / 500 = 2 in integer division.
      assertEquals(9 + 5 + 1 + 9 * 150 / 500, stat(11));
   }

   @Test
   public void bagListCountsUpToTheLastFilledRecord() {
      // The list reaches record 2 past the empty record 1, and selling one of its two items pays 6
      // × 5.
      PlayerData.slotTable[6][2] = new short[]{6, 1, 2, 0, 0};  // record 1 left empty
      page(2);
      times(5, R);
      keys(F, R, R, R, R, F, D, D, F, F);                // the farthest cell, sell one
      assertEquals(6 * 5, PlayerData.gold);
      assertEquals(1, PlayerData.countOf(6, 1));
   }

   @Test
   public void bagListScrollsWithTheCursor() {
      for (int i = 0; i < 16; ++i) {
         PlayerData.slotTable[6][i] = new short[]{6, 0, (short) (i + 1), 0, 0};
      }
      page(2);
      times(5, R);
      keys(F, D, D);                                   // the third row: records 13 to 16
      Vector drawn = GameHarness.drawn();
      // With four records to a row, the third row starts at record 13, and the rows are 24 pixels
      // apart.
      assertTrue("record 13 on the second visible row", drawn.contains("13@36,202"));
      assertTrue("the cursor beside it", drawn.contains("ui14@45,226"));
      keys(GameHarness.UP, GameHarness.UP);
      // Going up twice scrolls back, so record 1 is on the top visible row at y 178.
      assertTrue(GameHarness.drawn().contains("1@36,178"));
   }
}
