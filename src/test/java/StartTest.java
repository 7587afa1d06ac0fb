/*
 * Drives a booted game through GameHarness key presses and frames from the title into play, then
 * checks the static state it leaves behind. It also checks Input's per-step key state and
 * RandomUtil's number, angle and table helpers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
   @BeforeClass
   public static void boot() throws Exception {
      GameHarness.boot();
   }

   @Test
   public void startThroughTitleIntoPlay() {
      // With ready false, setState(0) opens the sound choice, and an all-zero summary leaves slot
      // 1 empty, so the third FIRE starts a game.
      Input.getInstance().setScene(ShopScene.getInstance());
      ShopScene.getInstance().ready = false;
      ShopScene.getInstance().setState(0);
      GameData.saveData[0] = new int[3];
      GameHarness.press(GameHarness.FIRE);          // sound on
      GameHarness.press(GameHarness.FIRE);          // new game
      GameHarness.press(GameHarness.FIRE);          // slot 1, empty
      assertEquals(0, GameScene.state);
      // GameScene.state goes 0 at the start, then 6 after 11 frames, then 1 once untilPlay
      // returns.
      GameHarness.frames(11);
      assertEquals(6, GameScene.state);
      GameHarness.untilPlay();
      assertEquals(1, GameScene.state);
      Effect hero = PlayerData.player;
      assertEquals(GameData.levelInfo[0][1], hero.baseX);
      assertEquals(GameData.levelInfo[0][2], hero.baseY);
      // Five steps of RIGHT move the hero 20; forty steps of UP reach the top wall row, where
      // baseY stays 24 and cameraY stays 0.
      GameHarness.hold(GameHarness.RIGHT, 5);
      assertEquals(GameData.levelInfo[0][1] + 20, hero.baseX);
      GameHarness.hold(GameHarness.UP, 40);
      assertEquals("the top wall row stops the hero", 24, hero.baseY);
      assertEquals(0, GameScene.cameraY);
   }

   @Test
   public void tapBetweenFramesCountsOnceAndHeldKeysStay() {
      Input input = Input.getInstance();
      input.setScene(new Scene() {
         public void update() {
         }

         public void render(javax.microedition.lcdui.Graphics g) {
         }
      });
      // A tap between two steps still counts as pressed and held for one step; the next step sees
      // the release, so changedKeys is 16 both times.
      input.keyPressed(GameHarness.FIRE);
      input.keyReleased(GameHarness.FIRE);
      input.step();
      assertTrue(Input.isPressed(16));
      assertTrue(Input.isHeld(16));
      assertEquals(16, Input.changedKeys);
      input.step();
      assertFalse(Input.isPressed(16));
      assertFalse(Input.isHeld(16));
      assertEquals(16, Input.changedKeys);
      // Held across two steps, LEFT is held but not pressed, and changedKeys is 0.
      input.keyPressed(GameHarness.LEFT);
      input.step();
      input.step();
      assertTrue(Input.isHeld(2));
      assertFalse(Input.isPressed(2));
      assertEquals(0, Input.changedKeys);
      // Releasing LEFT leaves no key down for later tests.
      input.keyReleased(GameHarness.LEFT);
      assertEquals(4096 | 8192 | 16, Input.keyBit(-6) | Input.keyBit(-7) | Input.keyBit(53));
      assertEquals(32 | 64 | 128 | 256 | 512, Input.keyBit(49) | Input.keyBit(51) | Input.keyBit(55) | Input.keyBit(57) | Input.keyBit(48));
   }

   @Test
   public void nextIntReachesBothEnds() {
      boolean low = false;
      boolean high = false;

      // 2000 draws from 3..5 must hit both inclusive ends; an equal low and high gives that value.
      for (int i = 0; i < 2000; ++i) {
         int v = RandomUtil.nextInt(3, 5);
         assertTrue(v >= 3 && v <= 5);
         low |= v == 3;
         high |= v == 5;
      }

      assertTrue(low && high);
      assertEquals(7, RandomUtil.nextInt(7, 7));
   }

   @Test
   public void angleSectorsGrowClockwiseFromTheRight() {
      assertEquals(0, RandomUtil.angle(10, 0));
      assertEquals(90, RandomUtil.angle(0, 10));
      assertEquals(180, RandomUtil.angle(-10, 0));
      assertEquals(270, RandomUtil.angle(0, -10));
      assertEquals(45, RandomUtil.angle(10, 10));
      assertEquals(315, RandomUtil.angle(10, -10));
      // (-30, 10) lies at about 161.6 degrees, so checking 162 within one degree allows for
      // rounding.
      assertTrue(Math.abs(RandomUtil.angle(-30, 10) - 162) <= 1);
   }

   @Test
   public void readTableReadsRowsOfShorts() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The traced layout is a row count of 2, then each row's length and its shorts: 3, 1, -2,
      // 300 is row 0, and 0 leaves row 1 empty.
      out.writeShort(2);
      out.writeShort(3);
      out.writeShort(1);
      out.writeShort(-2);
      out.writeShort(300);
      out.writeShort(0);
      short[][] t = RandomUtil.readTable(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(2, t.length);
      assertArrayEquals(new short[]{1, -2, 300}, t[0]);
      assertEquals(0, t[1].length);
   }
}
