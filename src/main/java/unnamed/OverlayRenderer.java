/*
 * Holds one shared full-screen overlay: readState loads a state byte and, for state 1, an int that
 * draw passes to Painter.fillRectColor over the whole screen.
 */
package unnamed;

public final class OverlayRenderer {
    private static OverlayRenderer instance;
    int state = 0;
    int value = -1073741824;

    private OverlayRenderer() {}

    public static OverlayRenderer getInstance() {
        if (instance == null) {
            instance = new OverlayRenderer();
        }
        return instance;
    }

    public void draw(Graphics g, int x, int y) {
        switch (state) {
        case 1:
            Painter.fillRectColor(g, value, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            break;
        }
    }

    public void readState(ChunkedByteStream in) {
        state = in.readByte();
        switch (state) {
        case 1:
            value = in.readInt();
            break;
        }
    }

    public void init() {
    }

    /**
     * Drawing stops, but value is kept until the next readState of state 1.
     */
    public void reset() {
        state = 0;
    }
}
