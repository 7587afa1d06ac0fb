/**
 * The map objects of the level, kept in order of their bottom edge so GameScene can draw them
 * between the sprites. update() lets the hero pick up drops, open chests and use save points.
 */
public final class RenderList {
   private static RenderList instance;
   /**
    * Up to 32 objects. order holds indices into items, sorted by bottom edge.
    */
   public ItemSlot[] items = new ItemSlot[32];
   public short[] order = new short[32];
   public int count;

   public static RenderList getInstance() {
      if (instance == null) {
         instance = new RenderList();
      }

      return instance;
   }

   /**
    * Fills the list with the current level's chests and save points.
    */
   public final void init() {
      this.count = 0;
      short[][] objects = GameData.levelObjects[GameData.sceneId];

      for (int i = 0; i < objects.length; ++i) {
         ItemSlot item = new ItemSlot(objects[i][0], objects[i][1], objects[i][2], objects[i][3], objects[i][4]);
         // An opened chest gets state 6. It then draws open, and update() never offers it again.
         this.add(item, item.kind == ItemSlot.CHEST && GameData.chestOpened[item.index] ? 6 : 0);
      }

      // add() only appends in index order, so depth order exists only after this sort.
      this.sort();
   }

   public final void update() {
      Effect hero = PlayerData.player;

      for (int i = 0; i < this.count; ++i) {
         ItemSlot item = this.items[i];
         // The hero reaches an item within 27 pixels of its x and of its bottom edge.
         if (Math.abs(item.x - hero.baseX) >= 28 || Math.abs(item.top + item.height - hero.baseY) >= 28) {
            continue;
         }

         switch (item.kind) {
         case ItemSlot.DROP:
            PlayerData.inventory().buy(ItemTable.itemIdOf(item.type, item.index, 1));
            GameScene.getInstance().enqueueMessage(new short[]{4, (short) item.type, (short) item.index, 1});
            GameScene.getInstance().addPopup(20, 0, ItemTable.table[item.type][item.index][0], item.x, item.top, 0, -2);
            // remove() shifts the later items down, so the loop must stop here. At most one drop
            // is taken per frame.
            this.remove(i);
            return;
         case ItemSlot.CHEST:
            if (item.state != 6 && Input.isPressed(16)) {
               // Returns so only one interaction happens per frame.
               GameScene.getInstance().startPurchase(item);
               return;
            }
            break;
         case ItemSlot.SAVE:
            // a save point is not used while a script runs
            if (Input.isPressed(16) && !Cutscene.active) {
               // Health and rage are refilled and the flag is set before save() runs.
               hero.currentHp = hero.getStat((byte) 7);
               PlayerData.rage = PlayerData.maxRage();
               GameData.savePointUsed[item.index] = true;
               GameData.getInstance().save(GameData.saveSlot == 0 ? "smz_1" : "smz_2");
               Cutscene.getInstance().start(GameData.SCRIPT_SAVE_POINT);
               return;
            }
         }
      }
   }

   /**
    * Insertion sort of order by each item's bottom edge.
    */
   public final void sort() {
      for (int i = 1; i < this.count; ++i) {
         short moved = this.order[i];
         int j = i - 1;

         // The strict > keeps items with equal bottoms in their current order.
         while (j >= 0 && this.items[this.order[j]].top + this.items[this.order[j]].height > this.items[moved].top + this.items[moved].height) {
            this.order[j + 1] = this.order[j];
            --j;
         }

         this.order[j + 1] = moved;
      }
   }

   /**
    * Sets an item's state (6 shows a chest open) and puts it in the list if it is not there.
    */
   public final void add(ItemSlot item, int mode) {
      // The state is set even when the item is already listed. A repeat call only changes its
      // state.
      item.state = mode;

      for (int i = 0; i < this.count; ++i) {
         if (this.items[i] == item) {
            return;
         }
      }

      // When all 32 places are used, the item is dropped without notice.
      if (this.count < this.items.length) {
         this.items[this.count] = item;
         this.order[this.count] = (short) this.count;
         ++this.count;
      }
   }

   private void remove(int index) {
      // Removal shifts the later items down, so every index in order is stale. order is rebuilt as
      // 0..count-1 and then re-sorted.
      System.arraycopy(this.items, index + 1, this.items, index, this.count - index - 1);
      --this.count;
      this.items[this.count] = null;

      for (short i = 0; i < this.count; ++i) {
         this.order[i] = i;
      }

      this.sort();
   }
}
