/*
 * Models each combatant as a Sprite with a stats array and HP, driven each frame through
 * updateLogic. Enemies of side 2 chase the hero within their sight range and strike on contact
 * with a cooldown, while projectiles home on whatever GameScene.findTarget returns. Blows go
 * through hit, which gives the hero rage and a flash, and makes a fallen enemy pay coins,
 * experience and a drop before it is marked removed. Stats come from PlayerData for the hero and
 * from GameData.enemyTypes for enemies; refreshStats caps HP at stat 7, the maximum HP.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A fighter: the hero, an enemy, a neutral actor or a projectile. type is its side: 1 the hero's,
 * 2 the enemies', 0 neither.
 */
public class Effect extends Sprite {
   public static final int HERO = -1;
   public static final int PROJECTILE = -2;
   public byte type;
   public int currentHp;
   // the enemy template in GameData.enemyTypes, or HERO, or PROJECTILE
   public int kind;
   public int[] stats = new int[13];
   // how far this fighter sees; distanceTo answers 30000 beyond it
   public int range = 200;
   public int cooldown;
   public int life;
   public int damage;
   public boolean removed;

   public Effect(int kind, byte type, Animation anim) {
      this.kind = kind;
      this.type = type;
      this.anim = anim;
      this.isEffect = true;
      this.refreshStats();
      // Starts at full HP. A PROJECTILE stays at 0 HP here, since neither branch of refreshStats
      // fills its stats.
      this.currentHp = this.stats[7];
   }

   /**
    * Whether a fighter of this type is a foe of the given side.
    */
   public static boolean matchesType(byte side, byte type) {
      // Side 0 has no foes, and no side is its own foe: (1, 2) and (2, 1) are true, while (0,
      // anything) is false.
      return side == 1 ? type == 2 : side == 2 && type == 1;
   }

   /**
    * At least 1 damage always lands. Attack 12 against defence 20 gives 1; against defence 2 it
    * gives 10.
    */
   public static int damage(int attack, int defence) {
      int d = attack - defence;
      return d < 1 ? 1 : d;
   }

   public final boolean isAlive() {
      return this.currentHp > 0 && !this.removed;
   }

   public final int distanceTo(Sprite other) {
      int d = Math.abs(other.baseX - this.baseX) + Math.abs(other.baseY - this.baseY);
      // Manhattan distance; 30000 stands for out of sight, which updateLogic tests with d < 30000.
      return d > this.range ? 30000 : d;
   }

   public final int getStat(byte index) {
      return this.stats[index];
   }

   public final void refreshStats() {
      // The hero's stats are summed by PlayerData. An enemy copies HP, attack, defence and sight
      // from its template, and its other stats stay 0.
      if (this.kind == HERO) {
         PlayerData.sumStats(this.stats);
      } else if (this.kind >= 0) {
         this.stats[7] = GameData.enemyTypes[this.kind][0];
         this.stats[8] = GameData.enemyTypes[this.kind][1];
         this.stats[11] = GameData.enemyTypes[this.kind][2];
         this.range = GameData.enemyTypes[this.kind][8];
      }

      // Only lowers HP when it exceeds the maximum; it never raises HP.
      if (this.currentHp > this.stats[7]) {
         this.currentHp = this.stats[7];
      }
   }

   public final void resetState() {
      this.cooldown = 0;
      this.removed = false;
      this.hidden = false;
      this.refreshStats();
      // Refills HP only for a fighter that had fallen; a wounded one keeps its HP.
      if (this.currentHp <= 0) {
         this.currentHp = this.stats[7];
      }
   }

   public final void drawPose(Graphics g, int action, int frame, int x, int y) {
      if (this.anim != null) {
         // Action and frame indices past the end wrap around by modulo.
         short[] frames = this.anim.actions[action % this.anim.actions.length];
         this.anim.draw(g, frames[frame % frames.length], x, y);
      }
   }

   /**
    * Takes a blow. A foe of the hero that falls pays its coins, experience and drop.
    */
   public final void hit(int amount) {
      // Dead or removed fighters ignore further blows, so a fallen foe pays out only once.
      if (!this.isAlive()) {
         return;
      }

      this.currentHp -= amount;
      if (this.kind == HERO) {
         GameScene.flashFrames = 4;
         PlayerData.setStatus((byte) 3);
         // Rage rises by 2 per blow, capped at PlayerData.maxRage(). This branch does not remove
         // the hero at 0 HP.
         PlayerData.rage = PlayerData.rage + 2 > PlayerData.maxRage() ? PlayerData.maxRage() : PlayerData.rage + 2;
      } else if (this.currentHp <= 0 && this.kind >= 0) {
         // Only enemies with a template are rewarded. gainCoin runs t[5] times, and a drop appears
         // only for a positive kind; type 0, for example, gives 2 coins, 10 experience and a kind
         // 6 drop.
         this.currentHp = 0;
         this.removed = true;
         short[] t = GameData.enemyTypes[this.kind];
         for (int i = 0; i < t[5]; ++i) {
            GameScene.getInstance().gainCoin();
         }

         PlayerData.addExp(t[4]);
         if (t[6] > 0) {
            RenderList.getInstance().add(new ItemSlot(ItemSlot.DROP, t[6], t[7], this.baseX, this.baseY), 0);
         }
      }
   }

   public void updateLogic() {
      if (this.kind == PROJECTILE) {
         this.updateProjectile();
      } else if (this.kind >= 0 && this.type == 2 && this.isAlive()) {
         Effect hero = PlayerData.player;
         int d = this.distanceTo(hero);
         if (this.cooldown > 0) {
            --this.cooldown;
         }

         // Within 24 pixels the enemy attacks once every 20 frames. Otherwise it walks at its
         // template speed while the hero is in sight, and idles when the hero is not.
         if (d < 24 && hero.isAlive()) {
            this.setAction(this.actionFor(2));
            if (this.cooldown == 0) {
               hero.hit(damage(this.stats[8], hero.getStat((byte) 11)));
               this.cooldown = 20;
            }
         } else if (d < 30000) {
            this.moveToward(hero.baseX, hero.baseY, GameData.enemyTypes[this.kind][3]);
         } else {
            this.setAction(this.actionFor(0));
         }
      }
   }

   /**
    * Homes on the nearest foe that findTarget names, and strikes it on contact.
    */
   private void updateProjectile() {
      if (--this.life <= 0) {
         this.removed = true;
         return;
      }

      int t = GameScene.findTarget(this);
      if (t < 0) {
         // With no target it flies straight 8 pixels a frame in its facing: direction 1 is left, 3
         // right, 0 down (y grows) and 2 up.
         this.moveToward(this.baseX + (this.direction == 1 ? -8 : (this.direction == 3 ? 8 : 0)), this.baseY + (this.direction == 0 ? 8 : (this.direction == 2 ? -8 : 0)), 8);
         return;
      }

      Effect target = GameScene.effects[t];
      // Contact means within 16 pixels of Manhattan distance; the projectile is spent on its first
      // hit.
      if (Math.abs(target.baseX - this.baseX) + Math.abs(target.baseY - this.baseY) < 16) {
         target.hit(this.damage);
         this.removed = true;
      } else {
         this.moveToward(target.baseX, target.baseY, 8);
      }
   }

   /**
    * Steps up to speed pixels toward a point, turning to face it, and stops at walls.
    */
   public final void moveToward(int x, int y, int speed) {
      int dx = x - this.baseX;
      int dy = y - this.baseY;
      // Each axis is clamped to speed on its own, so a diagonal step can cover up to speed on both
      // axes. For example, speed 3 toward (+10, -1) moves by +3 and -1 and faces right (3).
      int stepX = dx > speed ? speed : (dx < -speed ? -speed : dx);
      int stepY = dy > speed ? speed : (dy < -speed ? -speed : dy);
      this.direction = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 1 : 3) : (dy < 0 ? 2 : 0));
      // X and Y are tested separately, so a fighter can slide along a wall. Projectiles skip the
      // wall test, and the walk action is set even when both axes were blocked.
      if (this.kind == PROJECTILE || !Level.getInstance().isBlocked(this.baseX + stepX, this.baseY)) {
         this.baseX += stepX;
      }

      if (this.kind == PROJECTILE || !Level.getInstance().isBlocked(this.baseX, this.baseY + stepY)) {
         this.baseY += stepY;
      }

      this.setAction(this.actionFor(1));
   }
}
