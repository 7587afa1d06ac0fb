import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Shared helpers for random numbers, a fast angle estimate, short tables from a stream and PNG
 * loading.
 */
public final class RandomUtil {
   private static final Random random = new Random();

   /**
    * A random number from lo to hi, both ends included.
    */
   public static int nextInt(int lo, int hi) {
      // Reversed or equal bounds give lo rather than throwing.
      if (hi <= lo) {
         return lo;
      }

      // The unsigned shift clears the sign bit, so the remainder is never negative: lo=3, hi=5
      // gives 3 plus a value in 0..2.
      return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
   }

   /**
    * The direction of (dx, dy) in degrees 0..359, with y growing downward: 0 is right, 90 down,
    * 180 left and 270 up.
    */
   public static int angle(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }

      int ax = Math.abs(dx);
      int ay = Math.abs(dy);
      // atan of the smaller over the larger side, 0..45 degrees
      double z = ax > ay ? (double) ay / ax : (double) ax / ay;
      // z * (PI/4 + 0.273 * (1 - z)) estimates atan(z) for z in 0..1, and +0.5 rounds. z=1 gives
      // 45, z=0 gives 0.
      int a = (int) (Math.toDegrees(z * (Math.PI / 4.0D + 0.273D * (1.0D - z))) + 0.5D);
      // When the vertical side is longer, the estimate was measured from the y axis.
      a = ax > ay ? a : 90 - a;
      // Mirrors into the other quadrants: dx=-1, dy=-1 gives 45, then 135, then 225.
      if (dx < 0) {
         a = 180 - a;
      }

      if (dy < 0) {
         a = 360 - a;
      }

      // Folds 360 back to 0. This happens when dy < 0 and the estimate rounds to 0.
      return a % 360;
   }

   /**
    * A table: a short row count, then each row as a short length and that many shorts.
    */
   public static short[][] readTable(DataInputStream in) throws IOException {
      // Counts are signed shorts, so a negative count makes the allocation throw.
      short[][] table = new short[in.readShort()][];

      for (int i = 0; i < table.length; ++i) {
         table[i] = new short[in.readShort()];

         for (int j = 0; j < table[i].length; ++j) {
            table[i][j] = in.readShort();
         }
      }

      return table;
   }

   /**
    * Loads path + ".png"; a missing image gives null.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path + ".png");
      } catch (Exception e) {
         return null;
      }
   }
}
