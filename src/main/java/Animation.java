import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, and actions (frame sequences). The file at a path holds two tables
 * (RandomUtil.readTable): the frames {x, y, width, height, anchorX, anchorY} and the actions; the
 * image is path + ".png".
 */
public class Animation {
   protected Image image;
   protected short[][] frames;
   protected short[][] actions;
   public int x;
   public int y;
   public int action;
   public int frame;

   public static Animation load(String path) {
      Animation animation = new Animation();
      animation.read(path);
      return animation;
   }

   protected final void read(String path) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         this.frames = RandomUtil.readTable(in);
         this.actions = RandomUtil.readTable(in);
         in.close();
      } catch (Exception e) {
         // A missing or unreadable file leaves no frames, so nothing draws, and one action of one
         // frame, so draw() and nextFrame() stay in range.
         this.frames = new short[0][];
         this.actions = new short[][]{new short[1]};
      }

      this.image = RandomUtil.loadImage(path);
   }

   public final void draw(Graphics g, int index, int x, int y) {
      this.drawTransformed(g, index, x, y, 0);
   }

   /**
    * Draws a frame with a MIDP Sprite transform, inside the software clip when it is on.
    */
   public final void drawTransformed(Graphics g, int index, int x, int y, int transform) {
      // An out-of-range frame index, or no image, draws nothing.
      if (this.image == null || index < 0 || index >= this.frames.length) {
         return;
      }

      short[] f = this.frames[index];
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      if (Draw.clipping) {
         g.clipRect(Draw.clipX, Draw.clipY, Draw.clipWidth, Draw.clipHeight);
      }

      // The frame's anchor offset is subtracted so x, y lands on the anchor point; 20 is TOP|LEFT.
      g.drawRegion(this.image, f[0], f[1], f[2], f[3], transform, x - f[4], y - f[5], 20);
      // clipRect only narrows the clip, so the caller's clip is put back afterwards.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void draw(Graphics g) {
      this.draw(g, this.actions[this.action][this.frame], this.x, this.y);
   }

   public final void nextFrame() {
      // Wraps to frame 0 after the last frame of the current action.
      this.frame = (this.frame + 1) % this.actions[this.action].length;
   }
}
