package unnamed;

import main.GameMain;
import main.ScriptRunner;

public final class ChannelManager {
    private static ChannelManager instance;
    /**
     * Last id returned by nextId; starting at -1 makes the first id 0.
     */
    private int lastId = -1;
    private int routedCount = 0;
    /**
     * Holds at most five names after each cacheName call, because inserting a sixth evicts one
     * entry.
     */
    public IntHashMap2 nameCache;
    private TextLine[] lines;

    private ChannelManager() {
        lastId = -1;
        routedCount = 0;
        nameCache = new IntHashMap2(6);
        lines = new TextLine[8];
        // incoming messages are offered to the first seven lines only
        routedCount = 7;

        for (int i = 0; i < lines.length; ++i) {
            lines[i] = new TextLine(i);
        }

        lines[0].setAllowed(new byte[]{5, 6, 2, 8, 7, 3, 4, 12, 13, 14, 15});
        lines[1].setAllowed(new byte[]{3, 14, 15});
        lines[2].setAllowed(new byte[]{4});
        lines[3].setAllowed(new byte[]{5, 6});
        lines[4].setAllowed(new byte[]{8});
        lines[5].setAllowed(new byte[]{7});
        lines[6].setAllowed(new byte[]{1, 2, 12, 13});
        lines[7].setAllowed(new byte[]{100});
        lines[7].setCapacity(10);
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }

        return instance;
    }

    /**
     * Returns the slot field of the run with the given id in the given line, or 0 when the line or
     * run is missing; lineIndex must lie in 0..7 because getSlot does not check bounds.
     */
    public int getSlotValue(int lineIndex, int runId) {
        int value = 0;
        TextLine line = getSlot(lineIndex);
        if (line != null) {
            TextRun run = line.getRun(runId);
            if (run != null) {
                value = run.slot;
            }
        }

        return value;
    }

    /**
     * The run is reset before it is queued as an effect and before any line sees it.
     */
    public TextRun processPacket(ChunkedByteStream packet) {
        TextRun run = new TextRun(nextId());
        run.load(packet);
        run.reset();
        GameMain.uiManager.enqueueEffect(run);
        Unit unit;
        switch (run.channelType) {
            case 4:
                // Type 4 renames the unit at run.offset in the viewport, but only if that unit
                // exists and is active.
                unit = GameMain.viewport.getObject(run.offset);
                if (unit != null && unit.isActive()) {
                    unit.setName(run.combinedName);
                }
                break;
            case 8:
                // For type 8, a run from another unit caches that unit's label and sets a script
                // variable; a run from the focus unit caches the secondary id and extra label.
                if (run.offset != WorldState.focus.unitId) {
                    cacheName(run.offset, run.label);
                    ScriptRunner.variables.setInt(1, 11, 0, 14, 1);
                } else {
                    cacheName(run.secondaryOffset, run.extraLabel);
                }
        }

        for (int i = 0; i < routedCount; ++i) {
            lines[i].addIfAllowed(run);
        }

        if (run.offset == WorldState.focus.unitId) {
            lines[7].add(run);
        }

        return run;
    }

    public TextRun dispatch(TextRun run) {
        run.reset();

        for (int i = 0; i < routedCount; ++i) {
            lines[i].addIfAllowed(run);
        }

        return run;
    }

    public TextLine getSlot(int lineIndex) {
        return lines[lineIndex];
    }

    /**
     * Only ids not yet cached are added, so a repeated id keeps its first name. Example: with five
     * names stored, a new id raises the size to 6, and removeFirst brings it back to 5.
     */
    public void cacheName(int id, String name) {
        if (this.nameCache.getByHash(id) == null) {
            nameCache.putGrowing(id, name);
            if (nameCache.size() > 5) {
                nameCache.removeFirst();
            }
        }
    }

    /**
     * Builds a local type-13 run, looks up the display name by the hash of the key
     * "channelName13", and stores the type and name under codes 112 and 114 in the script list for
     * the run's slot. It then prefixes the text and routes the run.
     */
    public void sendChannelName(String text) {
        TextRun run = new TextRun(nextId());
        run.channelType = 13;
        run.channelName = ResourceLoader.getString(("channelName" + run.channelType).hashCode());
        IntMap values = ScriptRunner.variables.ensureList(34, run.slot, 0);
        values.put(112, run.channelType);
        values.putObject(114, run.channelName);
        run.combinedName = TextCodec.toCharCode((byte) 21) + "\uc100" + text;
        run.reset();
        dispatch(run);
    }

    // ids run from 0 to 32767 and then wrap
    public int nextId() {
        // Example: when lastId is 32767 the next id is 0; otherwise the id is lastId + 1.
        lastId = lastId + 1 > 32767 ? 0 : lastId + 1;
        return lastId;
    }

    public int getSlotCount(int lineIndex) {
        // Unlike getSlot, this checks the upper bound and null and gives 0 instead of throwing; a
        // negative index still fails.
        return lineIndex < lines.length && lines[lineIndex] != null ? lines[lineIndex].getCount() : 0;
    }

    public void resetSlots() {
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null) {
                lines[i].clear();
            }
        }
    }
}
