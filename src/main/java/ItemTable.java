/**
 * The item rows, table[kind][id]: {tile, required level, price, use value, socketable gem, stat
 * count, then stat type and value pairs}. Kinds: 1 weapons, 2 armour, 3 helmets, 4 boots, 5 gems
 * (id 0 is jade, the shop currency), 6 potions.
 */
public final class ItemTable {
   public static final short[][][] table = new short[][][]{
      {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}},
      {{0, 1, 10, 0, 0, 1, 8, 8, 0, 0}, {1, 3, 30, 0, 0, 1, 8, 18, 0, 0}, {2, 6, 80, 0, 0, 2, 8, 35, 7, 30}},
      {{3, 1, 10, 0, 0, 1, 11, 5, 0, 0}, {4, 4, 40, 0, 0, 2, 11, 12, 7, 20}},
      {{5, 1, 8, 0, 0, 1, 7, 20, 0, 0}, {6, 5, 40, 0, 0, 2, 7, 50, 11, 5}},
      {{7, 1, 8, 0, 0, 1, 11, 3, 0, 0}, {8, 5, 40, 0, 0, 2, 11, 8, 8, 5}},
      {{9, 1, 1, 0, 0, 0, 0, 0, 0, 0}, {10, 1, 20, 0, 1, 1, 8, 5, 0, 0}, {11, 1, 20, 0, 1, 1, 11, 4, 0, 0}, {12, 1, 20, 0, 1, 1, 7, 25, 0, 0}},
      {{13, 1, 2, 50, 0, 0, 0, 0, 0, 0}, {14, 3, 6, 200, 0, 0, 0, 0, 0, 0}}
   };
   // item names in glyph ids of the glyph set
   public static final short[][][] names = new short[][][]{
      {{}},
      {{200, 201}, {202, 201}, {203, 204, 201}},
      {{205, 206}, {207, 206}},
      {{208, 209}, {210, 209}},
      {{211, 212}, {213, 212}},
      {{214, 215}, {216, 217}, {218, 217}, {219, 217}},
      {{220, 221, 222}, {223, 221, 222}}
   };
   private static final int[] TIER_COLORS = new int[]{16777215, 65280, 3381759, 16750848};

   public static int colorOf(int kind, int id) {
      // The tier is the required level / 3, wrapping past the last colour: level 1 gives tier 0,
      // level 6 tier 2, level 12 tier 0 again.
      return TIER_COLORS[table[kind][id][1] / 3 % TIER_COLORS.length];
   }

   /**
    * The gold to raise an item to the given enhance level.
    */
   public static int enhanceCost(int kind, int id, int level) {
      // Price times 10 times level: a 30-gold item at level 2 costs 600.
      return table[kind][id][2] * 10 * level;
   }

   /**
    * The gold to open the given socket count.
    */
   public static int gemCost(int kind, int id, int sockets) {
      // Price times 5 times sockets: a 30-gold item with 2 sockets costs 300.
      return table[kind][id][2] * 5 * sockets;
   }

   /**
    * A stat value with its enhance bonus, 30% of the value per level.
    */
   public static int statValue(int type, int value, int enhance) {
      // Integer maths rounds down: value 18 at enhance 2 gives 18 + 108 / 10 = 28. The type is not
      // used.
      return value + value * enhance * 3 / 10;
   }

   /**
    * Packs kind, id and count into the one number PlayerData.buy takes.
    */
   public static int itemIdOf(int kind, int id, int count) {
      // id and count get 8 bits each, so both must stay under 256 or they spill into the next
      // field. Kind 6, id 0, count 3 packs to 393219.
      return kind << 16 | id << 8 | count;
   }

   /**
    * Puts the contents of a chest of the given type into the bag.
    */
   public static void addItem(int type, ItemSlot item) {
      for (int i = 0; i < GameData.chestContents[type].length; ++i) {
         // Each chestContents row is {kind, id, count}.
         PlayerData.inventory().buy(itemIdOf(GameData.chestContents[type][i][0], GameData.chestContents[type][i][1], GameData.chestContents[type][i][2]));
      }
   }
}
