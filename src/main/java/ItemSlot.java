import javax.microedition.lcdui.Graphics;

/**
 * A map object: a chest, a save point or a dropped item. top + height is its bottom edge, the
 * depth it is drawn at between sprites.
 */
public final class ItemSlot {
   public static final int CHEST = 0;
   public static final int SAVE = 1;
   public static final int DROP = 2;
   public int kind;
   // chest type (GameData.chestContents), or the dropped item's kind
   public int type;
   // chest index (GameData.chestOpened), save entry (GameData.saveEntries), or the dropped item's id
   public int index;
   public int x;
   public int top;
   public int height = 24;
   // 6 once a chest is open
   public int state;

   public ItemSlot(int kind, int type, int index, int x, int y) {
      this.kind = kind;
      this.type = type;
      this.index = index;
      this.x = x;
      // y is the bottom edge. With height 24, y = 100 gives top 76.
      this.top = y - this.height;
   }

   public final void draw(Graphics g) {
      if (this.kind == DROP) {
         // A drop is drawn from its top; chests and save points are drawn at their bottom edge.
         GameScreen.tileSet.draw(g, ItemTable.table[this.type][this.index][0], this.x - GameScene.cameraX, this.top - GameScene.cameraY);
      } else {
         // Frame 2 is a save point, 1 an open chest, 0 a closed chest.
         GameData.objects.draw(g, this.kind == SAVE ? 2 : (this.state == 6 ? 1 : 0), this.x - GameScene.cameraX, this.top + this.height - GameScene.cameraY);
      }
   }
}
