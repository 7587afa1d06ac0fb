/*
 * Sets the current music Player's level to volume times step, capped at 100. With no player, no
 * volume control or an exception, nothing changes. For example, volume 5 and step 12 give 60.
 */
import javax.microedition.media.Player;

/**
 * The music volume, 0..8; each step is volumeStep percent of the player's level.
 */
public final class VolumeControl {
   public static int volume = 5;
   public static int volumeStep = 12;

   public static void applyVolume(int step) {
      Player player = Transition.player;
      if (player == null) {
         return;
      }

      try {
         javax.microedition.media.control.VolumeControl control = (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume * step > 100 ? 100 : volume * step);
         }
      } catch (Exception e) {
      }
   }
}
