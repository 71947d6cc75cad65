/*
 * Contract for one screen state: drawing, per-frame update, reset, and teardown.
 */
package unnamed;

public interface Scene {
   public void render(Graphics g);

   public void update();

   public void reset();

   public void cleanup() ;
}
