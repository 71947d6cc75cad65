package unnamed;

/**
 * Marker for what ScreenManager shows as its view: the game's SurfaceView (GameView) and the
 * J2ME-style screens built on Listener.
 */
public interface Callback {
}
