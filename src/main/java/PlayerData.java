/**
 * The hero's progress: level, gold, experience, mana, rage and charge, the bag (slotTable, one
 * list per item kind), the equipped items, quick slots, body upgrades and skills.
 * An item record is {kind, id, count, enhance level, socket count, socketed gem ids...}.
 */
public final class PlayerData {
   public static final int BAG_SIZE = 24;
   // the quick slot keys 1, 3, 7 and 9
   private static final int[] SLOT_KEYS = new int[]{32, 64, 128, 256};
   private static PlayerData instance;
   public short[][][] inventory;
   public static Effect player;
   public static int gold;
   public static int exp;
   public static int playerLevel = 1;
   public static int mana;
   public static int maxMana = 100;
   public static int rage;
   public static int charge;
   public static int chargeMax = 110;
   public static byte status;
   private static int statusTimer;
   private static int frameCount;
   public static short[][] skillSlots = new short[4][2];
   public static short[][] equipped = new short[7][];
   public static short[][][] slotTable;
   // per row, triples for each tier: {shown tier, HP and defence bonus in percent, next cost}
   public static final short[][] upgradeCost = new short[][]{
      {1, 0, 300, 2, 150, 900, 3, 350, 0},
      {1, 0, 400, 2, 150, 1200, 3, 350, 0},
      {1, 0, 500, 2, 150, 1500, 3, 350, 0},
      {1, 0, 600, 2, 150, 1800, 3, 350, 0},
      {1, 0, 700, 2, 150, 2100, 3, 350, 0}
   };
   public static int[] upgradeLevel = new int[5];
   public static int[] skillLevel = new int[5];

   public static PlayerData getInstance() {
      if (instance == null) {
         instance = new PlayerData();
      }

      return instance;
   }

   /**
    * The bag's owner: buy, equip, hasItem, removeItem and useItem act on its bag.
    */
   public static PlayerData inventory() {
      return getInstance();
   }

   public final void createInventory() {
      this.inventory = new short[7][BAG_SIZE][];

      for (int k = 0; k < 7; ++k) {
         for (int i = 0; i < BAG_SIZE; ++i) {
            // An all-zero record is a free slot: buy looks for count 0.
            this.inventory[k][i] = new short[5];
         }

         // Equipped records start as zeros too, and kind 0 means nothing worn.
         equipped[k] = new short[5];
      }

      // slotTable is the same arrays as inventory. The static helpers work through slotTable.
      slotTable = this.inventory;
   }

   /**
    * A new game's hero.
    */
   public static void reset() {
      getInstance().createInventory();
      gold = 0;
      exp = 0;
      playerLevel = 1;
      rage = 0;
      charge = 0;
      status = 0;
      skillSlots = new short[4][2];
      upgradeLevel = new int[5];
      skillLevel = new int[]{1, 1, 1, 1, 1};
      // Kind 8 in a quick slot is a skill (see useSlot). Slot 0 gets skill 0.
      setSlot(0, 8, 0);
      getInstance().buy(ItemTable.itemIdOf(1, 0, 1));
      getInstance().buy(ItemTable.itemIdOf(6, 0, 3));
      // Slot 1 gets potion 0, after three were bought above.
      setSlot(1, 6, 0);
      if (player == null) {
         // The hero is created once and kept across new games.
         player = new Effect(Effect.HERO, (byte) 1, Animation.load("/u/hero"));
      }

      // Stats are refreshed before filling HP, so max HP reflects the reset level and gear.
      player.refreshStats();
      player.currentHp = player.getStat((byte) 7);
      mana = maxMana;
   }

   public static void setStatus(byte s) {
      status = s;
      // A status lasts 6 frames, then update sets it back to 0.
      statusTimer = s == 0 ? 0 : 6;
   }

   public static void addGold(int amount) {
      gold += amount;
   }

   public static void addExp(int amount) {
      exp += amount;
      GameScene.getInstance().enqueueMessage(new short[]{5, (short) amount});

      // Levels up as many times as the experience allows. At level 1, gaining 250 reaches level 2
      // with 150 left, short of the 200 needed next. Each level-up refills HP.
      while (exp >= getNextExp()) {
         exp -= getNextExp();
         ++playerLevel;
         GameScene.getInstance().enqueueMessage(new short[]{0});
         player.refreshStats();
         player.currentHp = player.getStat((byte) 7);
      }
   }

   public static int getNextExp() {
      return 100 * playerLevel;
   }

   public static int maxRage() {
      return 100;
   }

   public static void setSlot(int slot, int kind, int id) {
      skillSlots[slot][0] = (short) kind;
      skillSlots[slot][1] = (short) id;
   }

   public static int countOf(int kind, int id) {
      int n = 0;

      for (int i = 0; i < BAG_SIZE; ++i) {
         if (slotTable[kind][i][0] == kind && slotTable[kind][i][1] == id) {
            n += slotTable[kind][i][2];
         }
      }

      return n;
   }

   /**
    * Adds a packed item (ItemTable.itemIdOf) to the bag: equipment one record a piece, the rest in
    * one stack. A full bag keeps what it has.
    */
   public final void buy(int itemId) {
      int kind = itemId >> 16;
      int id = itemId >> 8 & 255;
      int count = itemId & 255;
      short[][] bag = slotTable[kind];

      for (int i = 0; i < BAG_SIZE && count > 0; ++i) {
         // Only kinds above 4 (gems, potions) stack. take keeps free slots at the end, so an
         // existing stack is always met before a free slot.
         if (kind > 4 && bag[i][0] == kind && bag[i][1] == id) {
            bag[i][2] = (short) (bag[i][2] + count);
            return;
         }

         if (bag[i][2] == 0) {
            bag[i] = new short[]{(short) kind, (short) id, (short) (kind > 4 ? count : 1), 0, 0};
            // Equipment takes one slot per piece: a count of 3 fills three records. Whatever finds
            // no free slot is lost.
            count = kind > 4 ? 0 : count - 1;
         }
      }
   }

   /**
    * Moves a bag record onto the hero; what was worn goes back into the bag.
    */
   public final void equip(short[] item) {
      int kind = item[0];
      short[] worn = equipped[kind];
      // Taking the new item out first frees a slot, so the worn item always has a place to go.
      this.take(item);
      equipped[kind] = item;
      if (worn[0] != 0) {
         for (int i = 0; i < BAG_SIZE; ++i) {
            if (slotTable[kind][i][2] == 0) {
               slotTable[kind][i] = worn;
               break;
            }
         }
      }

      player.refreshStats();
   }

   public final boolean hasItem(int kind, int id, int count) {
      return countOf(kind, id) >= count;
   }

   public final void removeItem(int kind, int id, int count) {
      // Removes from the last record backwards.
      for (int i = BAG_SIZE - 1; i >= 0 && count > 0; --i) {
         short[] item = slotTable[kind][i];
         if (item[0] == kind && item[1] == id && item[2] > 0) {
            int n = item[2] < count ? item[2] : count;
            item[2] = (short) (item[2] - n);
            count -= n;
            if (item[2] == 0) {
               // An emptied record leaves the bag, and the records after it move up.
               this.take(item);
            }
         }
      }
   }

   /**
    * A potion heals by its use value, up to the hero's max HP.
    */
   public final void useItem(int kind, int id) {
      if (countOf(kind, id) <= 0) {
         return;
      }

      int hp = player.currentHp + ItemTable.table[kind][id][3];
      // Healing is capped at max HP (stat 7).
      player.currentHp = hp > player.getStat((byte) 7) ? player.getStat((byte) 7) : hp;
      this.removeItem(kind, id, 1);
   }

   // takes a record out of its bag list and closes the gap
   private void take(short[] item) {
      short[][] bag = slotTable[item[0]];

      for (int i = 0; i < BAG_SIZE; ++i) {
         // Matches by identity, so the caller must pass the bag's own record array.
         if (bag[i] == item) {
            System.arraycopy(bag, i + 1, bag, i, BAG_SIZE - i - 1);
            // The last slot gets a fresh empty record rather than a shared one.
            bag[BAG_SIZE - 1] = new short[5];
            return;
         }
      }
   }

   /**
    * The hero's stats: level, then equipment with enhance and sockets, body upgrades (HP and
    * defence) and skill levels (attack, 25% of the base a level).
    */
   public static void sumStats(int[] s) {
      // Level 5 gives HP 180, attack 22, defence 13.
      int hp = 100 + 20 * (playerLevel - 1);
      int attack = 10 + 3 * (playerLevel - 1);
      int defence = 5 + 2 * (playerLevel - 1);
      s[7] = hp;
      s[8] = attack;
      s[11] = defence;

      for (int k = 1; k < 7; ++k) {
         short[] item = equipped[k];
         if (item == null || item[0] == 0) {
            continue;
         }

         short[] row = ItemTable.table[item[0]][item[1]];
         for (int i = 0; i < row[5]; ++i) {
            s[row[6 + i * 2]] += ItemTable.statValue(row[6 + i * 2], row[7 + i * 2], item[3]);
         }

         // Sockets start at item[5]; gem id 0 is an empty socket. A gem adds its first stat pair
         // without enhance.
         for (int i = 0; i < item[4]; ++i) {
            if (item[5 + i] != 0) {
               s[ItemTable.table[5][item[5 + i]][6]] += ItemTable.table[5][item[5 + i]][7];
            }
         }
      }

      for (int i = 0; i < 5; ++i) {
         // Upgrades scale the level base, not gear. Tier 1 of row 0 holds 150, so 150 / 500 adds
         // 30 HP to a base of 100. upgradeLevel must stay 0 to 2 for each row's three triples.
         s[7] += hp * upgradeCost[i][upgradeLevel[i] * 3 + 1] / 500;
         s[11] += defence * upgradeCost[i][upgradeLevel[i] * 3 + 1] / 500;
         // Skill level 3 on base attack 10 adds 10 * 2 * 25 / 100 = 5 per skill.
         s[8] += attack * (skillLevel[i] - 1) * 25 / 100;
      }
   }

   /**
    * The hero's frame in play: menus, death, walking, attacking, quick slots, regeneration and
    * the level's triggers.
    */
   public final void update() {
      GameData.removeDead();
      Effect p = player;
      GameScene scene = GameScene.getInstance();
      // Death skips the rest of the frame, with HP clamped at 0.
      if (p.currentHp <= 0) {
         p.currentHp = 0;
         DialogBox.getInstance().show(5, "\u4f60\u5df2\u9635\u4ea1!".toCharArray());
         scene.setState(3);
         GameScene.pendingPrompt = true;
         return;
      }

      // The soft keys leave play for states 2 and 7 before any movement runs.
      if (Input.isPressed(4096)) {
         scene.setState(2);
         return;
      }

      if (Input.isPressed(8192)) {
         GameScreen.getInstance().reset();
         scene.setState(7);
         return;
      }

      ++frameCount;
      if (statusTimer > 0 && --statusTimer == 0) {
         status = 0;
      }

      // Right wins over left and down over up, at 4 pixels a frame.
      int dx = Input.isHeld(1) ? 4 : (Input.isHeld(2) ? -4 : 0);
      int dy = Input.isHeld(4) ? 4 : (Input.isHeld(8) ? -4 : 0);
      if (dx != 0 || dy != 0) {
         p.setDirection((byte) (dx > 0 ? 3 : (dx < 0 ? 1 : (dy > 0 ? 0 : 2))));
         GameScene.facingLeft = dx != 0 ? dx < 0 : GameScene.facingLeft;
         // The axes are tested one at a time so the hero slides along a wall. Only the base point
         // is tested.
         if (!Level.getInstance().isBlocked(p.baseX + dx, p.baseY)) {
            p.baseX += dx;
         }

         if (!Level.getInstance().isBlocked(p.baseX, p.baseY + dy)) {
            p.baseY += dy;
         }
      }

      // Status 1 plays action 2, status 3 plays action 3. Otherwise the hero walks or stands.
      p.setAction(p.actionFor(status == 1 ? 2 : (status == 3 ? 3 : (dx != 0 || dy != 0 ? 1 : 0))));
      if (Input.isPressed(16)) {
         this.attack(p);
      }

      for (int i = 0; i < SLOT_KEYS.length; ++i) {
         if (Input.isPressed(SLOT_KEYS[i])) {
            this.useSlot(i);
         }
      }

      if (Input.isPressed(512)) {
         this.rageSkill(p);
      }

      // One mana every 8 frames, up to maxMana.
      if (frameCount % 8 == 0 && mana < maxMana) {
         ++mana;
      }

      // Levels flagged 1 in levelInfo drain 1 HP every 30 frames, but never below 1.
      if (GameData.levelInfo[GameData.sceneId][4] == 1 && frameCount % 30 == 0 && p.currentHp > 1) {
         --p.currentHp;
      }

      GameData.checkTriggers(p);
   }

   // a blow at the foes within 40 pixels in front of the hero
   private void attack(Effect p) {
      setStatus((byte) 1);

      for (int i = 0; i < GameScene.effectCount; ++i) {
         Effect e = GameScene.effects[i];
         int dx = e.baseX - p.baseX;
         int dy = e.baseY - p.baseY;
         // Direction 1 faces left, 3 right, 2 up, 0 down. Reach is measured as dx + dy under 40.
         boolean ahead = p.direction == 1 ? dx <= 0 : (p.direction == 3 ? dx >= 0 : (p.direction == 2 ? dy <= 0 : dy >= 0));
         if (Effect.matchesType(p.type, e.type) && e.isAlive() && ahead && Math.abs(dx) + Math.abs(dy) < 40) {
            e.hit(Effect.damage(p.getStat((byte) 8), e.getStat((byte) 11)));
            // Charge and rage grow once per foe hit, so one blow on three foes adds 30 charge.
            charge = charge + 10 > chargeMax ? chargeMax : charge + 10;
            rage = rage + 5 > maxRage() ? maxRage() : rage + 5;
         }
      }
   }

   /**
    * A skill spends mana and launches homing projectiles; a full charge doubles their damage and
    * is spent. An item slot uses the item.
    */
   private void useSlot(int slot) {
      int kind = skillSlots[slot][0];
      int id = skillSlots[slot][1];
      if (kind == 8) {
         short[] skill = GameData.skillInfo[id];
         if (mana < skill[0]) {
            GameScene.getInstance().enqueueMessage(new short[]{1});
            return;
         }

         mana -= skill[0];
         // Attack 20 with skill power 150 at skill level 2 gives 20 * 150 * 2 / 100 = 60.
         int damage = player.getStat((byte) 8) * skill[1] * skillLevel[id] / 100;
         if (charge >= chargeMax) {
            damage <<= 1;
            charge = 0;
            GameScene.getInstance().shakeFrames = 10;
         }

         setStatus((byte) 2);

         for (int i = 0; i < skill[2]; ++i) {
            Effect shot = new Effect(Effect.PROJECTILE, (byte) 1, GameData.projectile);
            // Shots are spread 8 pixels apart around the hero: three shots sit at -8, 0 and 8.
            shot.setPosition(player.baseX + (i - skill[2] / 2) * 8, player.baseY - 8);
            shot.setDirection(player.direction);
            shot.life = skill[4];
            shot.damage = damage;
            shot.range = 240;
            GameData.addSprite(shot);
         }
      } else if (kind != 0) {
         this.useItem(kind, id);
      }
   }

   // key 0: a full rage bar strikes every foe in view
   private void rageSkill(Effect p) {
      if (rage < maxRage()) {
         GameScene.getInstance().enqueueMessage(new short[]{2});
         return;
      }

      rage = 0;
      GameScene.rageFrames = 12;
      GameScene.getInstance().shakeFrames = 15;

      for (int i = 0; i < GameScene.effectCount; ++i) {
         Effect e = GameScene.effects[i];
         if (Effect.matchesType(p.type, e.type) && e.isAlive() && e.isVisible()) {
            // Triple attack, and only foes in view are struck.
            e.hit(Effect.damage(p.getStat((byte) 8) * 3, e.getStat((byte) 11)));
         }
      }
   }
}
