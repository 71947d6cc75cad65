/*
 * Listener that passes its text to onText on construction and ignores input, commands, showing and
 * keys, returning 0.
 */
package unnamed;

public class TitledScreen extends Listener {
   public TitledScreen(String text) {
      this.onText(text);
   }

   public int handleInput(MessageHandler handler) {
      return 0;
   }

   public int handleCommand(String command) {
      return 0;
   }

   public void onShow() {
   }

   public void onKey(int key, MessageHandler handler) {
   }
}
