/*
 * Reads a gzip stream of screen records and keeps each record's raw bytes in a slot. The slot is
 * found through an id packed from the record's first two bytes. loadScreen builds a Screen2 from a
 * slot the first time it is asked for, then drops the bytes and keeps the screen. Slot 0 holds an
 * empty screen under id -1 with a single ActionMenu. flashWidget places one widget of a screen at
 * a given point and paints that screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ScreenArchive extends Resource {

    /**
     * A shared id holder; nothing in this class reads or writes it.
     */
    public static int currentId = -1;
    private Screen2[] screens;
    private byte[][] data;
    private IntHashMap index;
    private int count;

    public ScreenArchive(String filename) {
        count = 0;
        name = filename;
        nameHash = name.hashCode();
    }

    /**
     * Aligns the widget's width and height against x, y and the anchor flags, and writes the
     * result into cells 1 and 2. It clears the current script so paint does not set the pause
     * flag, then paints the whole screen. Returns the widget height, or 0 when the screen or
     * widget is missing.
     */
    public static final int flashWidget(Graphics g, int screenId, int widgetIndex, int x, int y, int anchor) {
        int height = 0;
        Screen2 screen = ScriptManager.scripts.loadScreen(screenId);
        if (screen != null && widgetIndex < screen.childCount) {
            Widget widget = screen.children[widgetIndex];
            if (widget != null) {
                int alignedX = Geometry.alignOffsetByFlags(x, widget.thirdArg(), anchor);
                int alignedY = Geometry.alignOffsetByFlagsAlt(y, widget.fourthArg(), anchor);
                widget.setCell(1, alignedX);
                widget.setCell(2, alignedY);
                ScriptManager.setCurrent((Script) null);
                screen.paint(g);
                height = widget.fourthArg();
            }
        }

        return height;
    }

    public Screen2 loadScreen(int id) {
        Screen2 screen = null;
        int slot = index.get(id);
        // 1234567890 is returned for ids the archive does not hold
        if (slot != 1234567890) {
            // Built only once per slot; later calls return the cached screen.
            if (screens[slot] == null) {
                screens[slot] = new Screen2();
                ByteArrayInputStream bytes = new ByteArrayInputStream(data[slot]);
                DataInputStream in = new DataInputStream(bytes);

                try {
                    screens[slot].load3(in);
                    in.close();
                    bytes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The record's bytes are freed once parsed, so a slot is parsed at most once.
                data[slot] = null;
                screens[slot].initAll();
                // Binding resolution can call loadScreen for other screens, which builds them on
                // demand.
                screens[slot].refreshAll();
            }

            screen = screens[slot];
        }

        return screen;
    }

    public void unregister() {
        ResourceManager.getInstance().loadImmediate(this);
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void readFrom(DataInputStream stream) throws IOException {
        DataInputStream in = GzipInflater.inflateStream(stream);
        in.readUTF();
        in.readShort();
        if (index != null) {
            index.clear();
            index = null;
        }

        // One extra slot is reserved for the built-in screen at index 0, so stored records occupy
        // 1..N.
        screens = new Screen2[in.readShort() + 1];
        count = screens.length;
        index = new IntHashMap(count);
        data = new byte[count][];
        // slot 0 is an empty screen for layer id -1
        screens[0] = new Screen2();
        screens[0].children = new Widget[1];
        screens[0].addChild(new ActionMenu());
        screens[0].layerId = -1;
        index.put(-1, 0);

        for (int i = 1; i < screens.length; ++i) {
            data[i] = new byte[in.readInt()];
            in.readFully(data[i]);
            // The index key comes from the record's first two bytes; the whole record, those bytes
            // included, is kept for load3.
            index.put(DataUtil.pack2(data[i][0], data[i][1]), i);
        }

    }
}
