import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the Input canvas, makes the title scene current and starts the frame loop.
 */
public class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;

   protected void startApp() {
      instance = this;
      Input input = Input.getInstance();
      Display.getDisplay(this).setCurrent(input);
      input.setScene(ShopScene.getInstance());
      // The loop starts only after a scene is set, because step calls the scene's update with no
      // null check.
      input.start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      Input.getInstance().stop();
      Transition.prepare();
   }

   public static void exit() {
      // Runs destroyApp before notifyDestroyed so the frame loop is told to stop first.
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
