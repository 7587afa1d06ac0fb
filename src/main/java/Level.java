/*
 * Builds the current level's tile map from the string rows for GameData.sceneId, one 24-pixel tile
 * per character, with '#' marking a wall. isBlocked answers in pixels for collision, and draw
 * fills only the tiles around the view set by setView or initView.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The current level's tile map: 24-pixel tiles built from GameData.levelMaps, drawn as plain
 * floor and wall colours around the camera.
 */
public final class Level {
   public static final int TILE = 24;
   private static Level instance;
   private String[] rows;
   public int width;
   public int height;
   private int viewX;
   private int viewY;

   public static Level getInstance() {
      if (instance == null) {
         instance = new Level();
      }

      return instance;
   }

   public final void buildMap() {
      this.rows = GameData.levelMaps[GameData.sceneId];
      // Width comes from the first row, so 10 characters give 240 pixels.
      this.width = this.rows[0].length() * TILE;
      this.height = this.rows.length * TILE;
   }

   public final void release() {
      this.rows = null;
   }

   public final void initView(int x, int y) {
      this.setView(x, y);
   }

   public final void setView(int x, int y) {
      this.viewX = x;
      this.viewY = y;
   }

   /**
    * Outside the map counts as a wall.
    */
   public final boolean isBlocked(int x, int y) {
      if (this.rows == null || x < 0 || y < 0 || x >= this.width || y >= this.height) {
         return true;
      }

      // Pixel coordinates map to tiles by division: x 50 and y 30 fall in column 2 of row 1.
      return this.rows[y / TILE].charAt(x / TILE) == '#';
   }

   public final void draw(Graphics g, int x, int y) {
      if (this.rows == null) {
         return;
      }

      // The loops run up to the tile holding the far edge of the view, so tiles only partly on
      // screen are drawn.
      for (int r = this.viewY / TILE; r <= (this.viewY + 320) / TILE && r < this.rows.length; ++r) {
         for (int c = this.viewX / TILE; c <= (this.viewX + 240) / TILE && c < this.rows[r].length(); ++c) {
            // Floor tiles alternate two colours by the parity of r + c.
            g.setColor(this.rows[r].charAt(c) == '#' ? 5592405 : ((r + c & 1) == 0 ? 4670531 : 4407361));
            g.fillRect(x + c * TILE - this.viewX, y + r * TILE - this.viewY, TILE, TILE);
         }
      }
   }
}
