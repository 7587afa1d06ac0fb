/*
 * Plays the title pages and the in-game system menu through GameHarness key presses. It checks new
 * game, save, continue, the overwrite question, volume, help scrolling and broken or missing
 * records. Private fields such as ShopScene's page and Input's current scene are read by
 * reflection. Saves live in record stores smz_1 and smz_2 for save slots 0 and 1. Several tests
 * begin with clearSaves so that slots left by an earlier test cannot change the result.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleSaveTest {
   private static final int UP = GameHarness.UP;
   private static final int DOWN = GameHarness.DOWN;
   private static final int LEFT = GameHarness.LEFT;
   private static final int RIGHT = GameHarness.RIGHT;
   private static final int FIRE = GameHarness.FIRE;
   /**
    * The right soft key acts as back: it opens the system menu in play and leaves the volume and
    * help pages.
    */
   private static final int BACK = GameHarness.RIGHT_SOFT;

   @BeforeClass
   public static void boot() throws Exception {
      GameHarness.boot();
      GameScreen.getInstance();                     // made by the title's first frame; it reads the slot summaries
   }

   // a private field of the program, read as the player would see its effect on screen
   private static Object get(Object owner, String name) throws Exception {
      java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   /**
    * The tests show these title pages: 0 sound choice, 1 button list, 2 slot list, 3 overwrite
    * question, 4 volume and 5 help.
    */
   private static int page() throws Exception {
      return ((Integer) get(ShopScene.getInstance(), "state")).intValue();
   }

   /**
    * This is the scene Input hands frames to; tests compare it with assertSame to tell the title
    * from the game.
    */
   private static Object scene() throws Exception {
      return get(Input.getInstance(), "scene");
   }

   private static void keys(int key, int n) {
      for (int i = 0; i < n; ++i) {
         GameHarness.press(key);
      }
   }

   // both save slots empty, the title's summaries read again
   private static void clearSaves() {
      // Store names count from 1, so smz_1 holds save slot 0; a failed delete, as for a store that
      // was never made, is ignored.
      for (int i = 1; i <= 2; ++i) {
         try {
            RecordStore.deleteRecordStore("smz_" + i);
         } catch (Exception e) {
         }
      }

      GameData.reset();
   }

   // the title as the game starts it, with sound on: the button list
   private static void title() throws Exception {
      Input.getInstance().setScene(ShopScene.getInstance());
      // setState(3) with ready false still lands on page 0, and its first entry is what sets
      // volume 5 in the volume test.
      ShopScene.getInstance().ready = false;
      ShopScene.getInstance().setState(3);
      assertEquals("before the sound choice every page leads to it", 0, page());
      GameHarness.press(FIRE);
      assertEquals(1, page());
   }

   private static String progress() {
      // This one string holds all the state a save should carry, so it can be compared before
      // saving and after continuing.
      Effect hero = PlayerData.player;
      return GameData.sceneId + " " + hero.baseX + "," + hero.baseY + " lv" + PlayerData.playerLevel + " exp" + PlayerData.exp + " gold" + PlayerData.gold + " hp" + hero.currentHp
         + " rage" + PlayerData.rage + " charge" + PlayerData.charge + Arrays.deepToString(PlayerData.slotTable) + Arrays.deepToString(PlayerData.equipped)
         + Arrays.deepToString(PlayerData.skillSlots) + Arrays.toString(PlayerData.upgradeLevel) + Arrays.toString(PlayerData.skillLevel)
         + Arrays.toString(GameData.questState) + Arrays.deepToString(GameScene.markers) + Arrays.toString(GameData.savePointUsed) + Arrays.toString(GameData.chestOpened);
   }

   @Test
   public void newGameStartsInTheChosenSlot() throws Exception {
      clearSaves();
      // Gold and scene are set first so that the asserts show the new game resetting both to 0.
      PlayerData.gold = 999;
      GameData.sceneId = 2;
      title();
      GameHarness.press(FIRE);                      // new game
      assertEquals(2, page());
      // DOWN picks the second slot, which is stored as saveSlot 1, so saving goes to smz_2.
      GameHarness.press(DOWN);                      // slot 2, empty
      GameHarness.press(FIRE);
      assertSame(GameScene.getInstance(), scene());
      assertEquals(1, GameData.saveSlot);
      assertEquals(0, GameData.sceneId);
      assertEquals(0, PlayerData.gold);
      assertEquals(0, GameScene.state);
      GameHarness.untilPlay();
      assertEquals(1, GameScene.state);
      assertEquals(GameData.levelInfo[0][1], PlayerData.player.baseX);
   }

   @Test
   public void saveThenContinueRestoresTheGame() throws Exception {
      clearSaves();
      GameHarness.newGame(2);
      GameData.saveSlot = 1;
      GameHarness.hold(RIGHT, 6);
      GameHarness.hold(DOWN, 3);
      PlayerData.playerLevel = 4;
      PlayerData.exp = 123;
      PlayerData.gold = 4567;
      PlayerData.rage = 40;
      PlayerData.charge = 30;
      PlayerData.inventory().buy(ItemTable.itemIdOf(1, 2, 1));
      PlayerData.inventory().buy(ItemTable.itemIdOf(5, 1, 2));
      PlayerData.inventory().buy(ItemTable.itemIdOf(2, 1, 1));
      // Each change below touches a different part of progress(), so a field the save drops shows
      // up as a mismatch.
      PlayerData.slotTable[2][0][3] = 2;
      short[] sword = new short[]{1, 2, 1, 3, 2, 1, 0};
      PlayerData.slotTable[1][1] = sword;
      PlayerData.inventory().equip(sword);
      PlayerData.setSlot(2, 6, 1);
      PlayerData.upgradeLevel[1] = 2;
      PlayerData.skillLevel[3] = 4;
      GameData.questState[2] = 1;
      GameScene.markers[1] = new short[]{2, 1, 96, 112};
      GameData.savePointUsed[1] = true;
      GameData.chestOpened[0] = true;
      PlayerData.player.currentHp = 77;
      String saved = progress();
      GameHarness.press(BACK);                      // system menu
      assertEquals(7, GameScene.state);
      GameHarness.press(DOWN);                      // save
      GameHarness.press(FIRE);
      // After yes, a dialog shows the save result and waits for a key; the slot summary becomes
      // {1, 2, 4}, ending with the level 4 set above.
      GameHarness.press(FIRE);                      // yes
      assertTrue(GameScene.awaitingConfirm);
      assertEquals("\u5b58\u6863\u6210\u529f!", new String((char[]) get(DialogBox.getInstance(), "text")));
      assertArrayEquals(new int[]{1, 2, 4}, GameData.saveData[1]);
      GameHarness.press(FIRE);
      // Progress and player are wiped so that matching the snapshot after continue proves the
      // record store was read.
      GameData.getInstance().resetProgress();
      PlayerData.reset();
      title();
      GameHarness.press(DOWN);                      // continue
      GameHarness.press(FIRE);
      GameHarness.press(DOWN);                      // slot 2
      GameHarness.press(FIRE);
      assertSame(GameScene.getInstance(), scene());
      GameHarness.untilPlay();
      assertEquals(1, GameScene.state);
      assertEquals(saved, progress());
      assertEquals(1, GameData.saveSlot);
      assertEquals(77, PlayerData.player.currentHp);
   }

   @Test
   public void anOccupiedSlotAsksBeforeItIsOverwritten() throws Exception {
      // A non-zero summary alone marks slot 1 as used; no record is written for it.
      GameData.saveData[0] = new int[]{1, 2, 3};
      PlayerData.gold = 55;
      title();
      GameHarness.press(FIRE);                      // new game
      GameHarness.press(FIRE);                      // slot 1, used
      assertEquals(3, page());
      // FIRE on the preselected no returns to the slot list without starting, so gold stays 55;
      // the next FIRE asks again and UP moves to yes.
      GameHarness.press(FIRE);                      // "no" is chosen first
      assertEquals(2, page());
      assertSame(ShopScene.getInstance(), scene());
      assertEquals(55, PlayerData.gold);
      GameHarness.press(FIRE);
      GameHarness.press(UP);                        // yes
      GameHarness.press(FIRE);
      assertSame(GameScene.getInstance(), scene());
      assertEquals(0, GameData.saveSlot);
      assertEquals(0, PlayerData.gold);
      // Slot 1's summary is emptied again for the tests that follow.
      GameData.saveData[0] = new int[3];
   }

   @Test
   public void saveIsRefusedInSceneZero() throws Exception {
      clearSaves();
      GameHarness.newGame(0);
      GameHarness.press(BACK);
      GameHarness.press(DOWN);                      // save
      GameHarness.press(FIRE);
      // In scene 0 the save entry only shows a refusal dialog: GameScreen stays at state 0 and
      // nothing is written to smz_1.
      assertTrue(GameScene.awaitingConfirm);
      assertEquals("\u5f53\u524d\u573a\u666f\u4e0d\u80fd\u5b58\u6863!", new String((char[]) get(DialogBox.getInstance(), "text")));
      assertEquals(0, ((Integer) get(GameScreen.getInstance(), "state")).intValue());
      GameHarness.press(FIRE);
      assertFalse(GameScene.awaitingConfirm);
      assertEquals(0, GameData.saveData[0][0]);
      assertFalse(GameData.getInstance().loadSave("smz_1"));
   }

   @Test
   public void systemMenuReturnsToTheTitle() throws Exception {
      GameHarness.newGame(1);
      GameHarness.press(BACK);
      GameHarness.press(UP);                        // return, the last entry
      GameHarness.press(FIRE);
      // Answering no keeps the game scene with GameScreen at state 0; answering yes, the first
      // answer, goes to the title, which shows its button list after one frame with no sprites
      // left.
      GameHarness.press(DOWN);                      // no
      GameHarness.press(FIRE);
      assertEquals(0, ((Integer) get(GameScreen.getInstance(), "state")).intValue());
      assertSame(GameScene.getInstance(), scene());
      GameHarness.press(FIRE);
      GameHarness.press(FIRE);                      // yes, chosen first
      assertSame(ShopScene.getInstance(), scene());
      GameHarness.frames(1);
      assertEquals(1, page());
      assertEquals("the level is released", 0, GameScene.spriteCount);
   }

   @Test
   public void volumeStepsStayWithinZeroToEight() throws Exception {
      // Choosing sound off gives volume 0; title() then turns sound on at 5.
      Input.getInstance().setScene(ShopScene.getInstance());
      ShopScene.getInstance().ready = false;
      ShopScene.getInstance().setState(0);
      GameHarness.press(DOWN);                      // sound off
      GameHarness.press(FIRE);
      assertEquals(0, VolumeControl.volume);
      title();
      assertEquals(5, VolumeControl.volume);
      keys(DOWN, 2);
      GameHarness.press(FIRE);
      assertEquals(4, page());
      // Volume clamps at both ends: 5 + 5 stops at 8, 8 - 9 stops at 0, and one RIGHT then gives
      // 1.
      keys(RIGHT, 5);
      assertEquals(8, VolumeControl.volume);
      keys(LEFT, 9);
      assertEquals(0, VolumeControl.volume);
      GameHarness.press(RIGHT);
      assertEquals(1, VolumeControl.volume);
      GameHarness.press(BACK);
      assertEquals(1, page());
   }

   @Test
   public void helpScrollStopsAtBothEnds() throws Exception {
      // last is the highest top row help can scroll to; UP at row 0 and DOWN three past last both
      // stay in range, on the title and from the in-game menu's fourth entry.
      int last = GameScreen.getInstance().helpText.length - 5;
      title();
      keys(DOWN, 3);
      GameHarness.press(FIRE);
      assertEquals(5, page());
      GameHarness.press(UP);
      assertEquals(0, get(ShopScene.getInstance(), "row"));
      keys(DOWN, last + 3);
      assertEquals(last, get(ShopScene.getInstance(), "row"));
      GameHarness.press(BACK);
      assertEquals(1, page());
      GameHarness.newGame(1);
      GameHarness.press(BACK);
      keys(DOWN, 3);                                // help
      GameHarness.press(FIRE);
      GameHarness.press(UP);
      assertEquals(0, get(GameScreen.getInstance(), "row"));
      keys(DOWN, last + 3);
      assertEquals(last, get(GameScreen.getInstance(), "row"));
   }

   @Test
   public void continueOnAnEmptySlotDoesNotStart() throws Exception {
      clearSaves();
      title();
      GameHarness.press(DOWN);                      // continue
      GameHarness.press(FIRE);
      // FIRE on an empty slot under continue keeps the slot list and the title scene.
      GameHarness.press(FIRE);                      // slot 1, empty
      assertEquals(2, page());
      assertSame(ShopScene.getInstance(), scene());
   }

   // keeps the first n bytes of smz_2's record (n < 0: all but the last -n)
   private static void cut(int n) throws Exception {
      RecordStore store = RecordStore.openRecordStore("smz_2", false);
      byte[] record = store.getRecord(1);
      // For a 100-byte record, n = -1 keeps 99 bytes and n = 5 keeps the first 5.
      store.setRecord(1, record, 0, n < 0 ? record.length + n : n);
      store.closeRecordStore();
   }

   @Test
   public void missingOrBrokenRecordLeavesTheGameAndResetReadsSummaries() throws Exception {
      clearSaves();
      GameHarness.newGame(2);
      PlayerData.playerLevel = 6;
      // save writes smz_2 directly; clearing saveData[1] and calling reset shows that the summary
      // {1, 2, 6} comes back from the store.
      assertTrue(GameData.getInstance().save("smz_2"));
      GameData.saveData[1] = new int[3];
      GameData.reset();
      assertArrayEquals(new int[]{0, 0, 0}, GameData.saveData[0]);
      assertArrayEquals(new int[]{1, 2, 6}, GameData.saveData[1]);
      // Gold changes after the save so that any load that took effect would alter progress().
      PlayerData.gold = 31;
      String before = progress();
      assertFalse(GameData.getInstance().loadSave("smz_1"));
      // A missing store and a record one byte short both make loadSave return false and leave
      // progress as it was.
      cut(-1);                                      // the last byte cut off
      assertFalse(GameData.getInstance().loadSave("smz_2"));
      assertEquals(before, progress());
      // With only 5 bytes left, reset reports slot 2 as empty, and clearSaves then deletes both
      // stores.
      cut(5);
      GameData.reset();
      assertArrayEquals("a broken record is no save", new int[]{0, 0, 0}, GameData.saveData[1]);
      clearSaves();
   }
}
