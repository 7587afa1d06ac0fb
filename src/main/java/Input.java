/*
 * Turns key events into bit masks, runs the frame loop on its own thread and shows each frame from
 * an off-screen 240x320 image. keyPressed and keyReleased update the private key fields from the
 * event thread. step copies them into the static heldKeys, pressedKeys and changedKeys that scenes
 * read through isPressed and isHeld, then updates the scene and renders it into the buffer; paint
 * only copies the buffer to the screen. setScene, clear and setEnabled(false) wipe all key state,
 * so a new scene never sees keys left over from the last one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.SmsPay;

/**
 * The game's canvas: key state, the current scene and the frame loop. Key bits: right 1, left 2,
 * down 4, up 8, fire 16, keys 1/3/7/9/0 32/64/128/256/512, left soft 4096, right soft 8192.
 */
public final class Input extends Canvas implements Runnable, SmsPay {
   private static Input instance;
   public static int heldKeys;
   public static int changedKeys;
   public static int pressedKeys;
   public static int inputMode;
   private static boolean enabled = true;
   // keys down now, and keys pressed since the last frame (so a quick tap still counts once)
   private int downKeys;
   private int latchedKeys;
   private Scene scene;
   private Thread thread;
   private boolean running;
   private final Image buffer = Image.createImage(240, 320);
   private final Graphics bufferGraphics = this.buffer.getGraphics();

   private Input() {
      this.setFullScreenMode(true);
   }

   public static Input getInstance() {
      if (instance == null) {
         instance = new Input();
      }

      return instance;
   }

   public static boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   public static void setEnabled(boolean b) {
      enabled = b;
      if (!b) {
         getInstance().clear();
      }
   }

   public final void setScene(Scene next) {
      this.scene = next;
      this.clear();
   }

   public final void clear() {
      this.downKeys = 0;
      this.latchedKeys = 0;
      heldKeys = 0;
      changedKeys = 0;
      pressedKeys = 0;
   }

   public final void updateSmsPay(int result) {
      AlertBox.getInstance().payResult(result);
   }

   /**
    * Number keys and the device's arrow codes share bits, so 2 and the up arrow both give 8; the
    * negative codes are device soft and arrow keys, and unknown codes give 0 so they change
    * nothing.
    */
   public static int keyBit(int keyCode) {
      switch (keyCode) {
      case KEY_NUM1:
         return 32;
      case KEY_NUM3:
         return 64;
      case KEY_NUM7:
         return 128;
      case KEY_NUM9:
         return 256;
      case KEY_NUM0:
         return 512;
      case KEY_NUM2:
         return 8;
      case KEY_NUM4:
         return 2;
      case KEY_NUM6:
         return 1;
      case KEY_NUM8:
         return 4;
      case KEY_NUM5:
         return 16;
      case -6:
      case -21:
         return 4096;
      case -7:
      case -22:
         return 8192;
      case -1:
         return 8;
      case -2:
         return 4;
      case -3:
         return 2;
      case -4:
         return 1;
      case -5:
         return 16;
      default:
         return 0;
      }
   }

   protected final void keyPressed(int keyCode) {
      if (enabled) {
         int bit = keyBit(keyCode);
         this.downKeys |= bit;
         this.latchedKeys |= bit;
      }
   }

   protected final void keyReleased(int keyCode) {
      // Only the down bit is cleared, so a press latched earlier in this frame still reaches step.
      this.downKeys &= ~keyBit(keyCode);
   }

   /**
    * One frame: a key pressed since the last frame is held and pressed in this one, even when it
    * was already released.
    */
   public final void step() {
      int previous = heldKeys;
      // A key pressed and released between frames has downKeys 0 and latchedKeys 16, so held and
      // pressed are both 16 for that one frame.
      heldKeys = this.downKeys | this.latchedKeys;
      pressedKeys = this.latchedKeys;
      // XOR marks keys that went down or up: previous 8 and now 24 give 16.
      changedKeys = heldKeys ^ previous;
      // Cleared after copying, so a key still down counts as pressed only in the frame after its
      // press.
      this.latchedKeys = 0;
      // The alert box updates before the scene in the same frame and reads the same key state.
      if (AlertBox.getInstance().isOpen()) {
         AlertBox.getInstance().update();
      }

      this.scene.update();
      // The clip is reset so a clip left by the last render cannot cut off this frame.
      this.bufferGraphics.setClip(0, 0, 240, 320);
      this.scene.render(this.bufferGraphics);
   }

   protected final void paint(Graphics g) {
      // Anchor 20 is TOP | LEFT, so the buffer fills the screen from the corner.
      g.drawImage(this.buffer, 0, 0, 20);
   }

   public final void start() {
      this.running = true;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void stop() {
      this.running = false;
   }

   public final void run() {
      while (this.running) {
         long start = System.currentTimeMillis();
         try {
            this.step();
         } catch (Exception e) {
            // An exception thrown by a scene is printed and the loop goes on to the next frame.
            e.printStackTrace();
         }

         this.repaint();
         this.serviceRepaints();
         long spent = System.currentTimeMillis() - start;
         try {
            // Frames are paced to 60 ms: a 25 ms frame sleeps 35 ms, and a frame of 60 ms or more
            // still sleeps 1 ms.
            Thread.sleep(spent < 60 ? 60 - spent : 1);
         } catch (InterruptedException e) {
         }
      }
   }
}
