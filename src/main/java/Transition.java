/*
 * Owns the one music Player. start first stops and closes any current track through prepare. It
 * then loads /m/<id>.wav from the jar, loops it forever, applies the stored volume and starts it.
 * A missing file leaves player null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The stage music: one looping track per stage, /m/<stage>.wav.
 */
public final class Transition {
   public static Player player;

   public static void prepare() {
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }

         // close runs even when stop threw.
         player.close();
         player = null;
      }
   }

   public static void start(int stageId) {
      prepare();
      try {
         InputStream in = Transition.class.getResourceAsStream("/m/" + stageId + ".wav");
         if (in == null) {
            return;
         }

         player = Manager.createPlayer(in, "audio/x-wav");
         player.setLoopCount(-1);
         player.realize();
         VolumeControl.applyVolume(VolumeControl.volumeStep);
         player.start();
      } catch (Throwable e) {
         // no sound device: the game plays on silently
         player = null;
      }
   }
}
