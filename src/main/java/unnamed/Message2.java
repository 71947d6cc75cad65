package unnamed;

/**
 * Marker for the objects a dialog hands its messages to: the text-entry screens (Screen) and the
 * script host (main.ScriptRunner). Listener.onMessageObject receives one.
 */
public interface Message2 {
}
