/**
 * An animation that keeps its own place on the screen.
 */
public final class Npc extends Animation {
   public static Npc load(String path) {
      Npc npc = new Npc();
      npc.read(path);
      return npc;
   }

   /**
    * Writes the inherited x and y fields directly.
    */
   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
