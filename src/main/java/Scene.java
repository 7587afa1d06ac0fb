import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game: the Input canvas updates and renders the current scene every frame.
 */
public interface Scene {
   /**
    * Logic for one frame. Drawing belongs in render().
    */
   void update();

   void render(Graphics g);
}
