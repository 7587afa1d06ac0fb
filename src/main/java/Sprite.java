import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map. baseX, baseY is its foot point, which is also its depth key.
 */
public class Sprite {
   public int baseX;
   public int baseY;
   public int layer;
   public int id;
   public boolean isEffect;
   public Animation anim;
   public byte direction;
   public int action;
   public int frame;
   public boolean hidden;
   // where a script walks this actor to; -1 when it stands
   public int targetX = -1;
   public int targetY;

   public void draw(Graphics g) {
      if (this.anim != null) {
         // The animation is anchored at the foot point, offset by the camera.
         this.anim.draw(g, this.anim.actions[this.action][this.frame], this.baseX - GameScene.cameraX, this.baseY - GameScene.cameraY);
      }
   }

   public void updateLogic() {
   }

   public void updateAnimation() {
      if (this.anim != null) {
         // Loops through the current action's frames.
         this.frame = (this.frame + 1) % this.anim.actions[this.action].length;
      }
   }

   public boolean isVisible() {
      // In screen terms, x must be in -64..304 and y in -32..384. Sprites slightly off the 240x320
      // screen still count.
      return !this.hidden && this.baseX - GameScene.cameraX > -64 && this.baseX - GameScene.cameraX < 304 && this.baseY - GameScene.cameraY > -32 && this.baseY - GameScene.cameraY < 384;
   }

   public void destroy() {
      // Only hides: the sprite stays in place and keeps its state.
      this.hidden = true;
   }

   public final void setPosition(int x, int y) {
      this.baseX = x;
      this.baseY = y;
   }

   /**
    * Directions: 0 down, 1 left, 2 up, 3 right.
    */
   public final void setDirection(byte d) {
      this.direction = d;
   }

   public final void setAction(int a) {
      if (this.anim != null && a >= this.anim.actions.length) {
         // An action past the end wraps instead of indexing out of range.
         a %= this.anim.actions.length;
      }

      // Setting the same action again keeps the frame, so the animation does not restart.
      if (a != this.action) {
         this.action = a;
         this.frame = 0;
      }
   }

   /**
    * The action of a pose (0 stand, 1 walk, 2 attack, 3 hurt) for the current direction.
    */
   public final int actionFor(int pose) {
      // Four actions per pose, one for each direction. Walking left is 1*4+1 = 5.
      return pose * 4 + this.direction;
   }
}
