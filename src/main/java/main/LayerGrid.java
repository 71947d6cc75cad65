/*
 * Stores sparse data per grid position in three levels of int-keyed maps: cells maps a packed (x,
 * y) key to a cell map, each cell maps an int key to a child map, and a child map holds ints,
 * strings and, under shifted keys, nested maps. Getters return null, 0, "" or false when any level
 * is missing. The ensure methods and the setters create missing levels on the way down. The
 * positional helpers treat a cell's keys as a dense 0..n-1 list when appending, inserting,
 * compacting or searching.
 */
package main;

import unnamed.IntMap;
import unnamed.SmallIntMap;

public final class LayerGrid
{
    SmallIntMap cells;

    // Packs two 16-bit coordinates into a single map key.
    public static final int pack(int x, int y)
    {
        // Only the low 16 bits of each coordinate survive, so (3, 5) packs to 0x00030005 and x =
        // 65539 packs to the same key as x = 3.
        return (x & 0xFFFF) << 16 | y & 0xFFFF;
    }

    // Child lists live under keys shifted out of the range used by plain fields.
    private int shiftKey(int i)
    {
        // Addition binds before the shift, so index 0 maps to 4096 and index 2 maps to 12288.
        return 1 + i << 12;
    }

    /**
     * Scans the cell's children in storage order and returns the key of the first child whose
     * object at fieldKey equals value. Returns -1 when nothing matches or the cell is absent, and
     * a null value never matches.
     */
    public final int indexOfValue(int x, int y, int fieldKey, Object value)
    {
        IntMap row = getCell(x, y);
        if(row != null)
        {
            for(int i = 0; i < row.size(); i++)
            {
                IntMap set = (IntMap)row.objectAt(i);
                if(set == null)
                    continue;
                Object o1 = set.getObject(fieldKey);
                if(o1 != null && o1.equals(value))
                    return row.keyAt(i);
            }

        }
        return -1;
    }

    public final void clear()
    {
        cells.clear();
    }

    /**
     * Matches on the high 16 bits of the packed key, which hold x, so layer 3 selects every cell
     * with x = 3. Those cell maps are emptied but stay registered.
     */
    public final void clearLayer(int layer)
    {
        int n = cells.size();
        for(int i = 0; i < n; i++)
        {
            if((cells.keyAt(i) & 0xFFFF0000) != layer << 16)
                continue;
            IntMap row = (IntMap)cells.valueAt(i);
            if(row != null)
                row.clear();
        }

    }

    public final void clearStack(int x, int y, int value)
    {
        IntMap set = getChild(x, y, value);
        if(set != null)
            set.clear();
    }

    public final void clearSlot(int x, int y, int value, int index)
    {
        IntMap set = getList(x, y, value, index);
        if(set != null)
            set.clear();
    }

    /**
     * An ox or oy of zero or below reuses x or y. Both entries are read before either key is
     * removed and are then written crosswise, so when only one side exists it moves over and the
     * other side ends up empty.
     */
    public final void swapSlots(int x, int y, int value, int ox, int oy, int ovalue)
    {
        if(ox <= 0)
            ox = x;
        if(oy <= 0)
            oy = y;
        IntMap tmp1Set = getChild(x, y, value);
        IntMap tmp2Set = getChild(ox, oy, ovalue);
        trimSlot(x, y, value);
        trimSlot(ox, oy, ovalue);
        if(tmp2Set != null)
            setList(x, y, value, tmp2Set);
        if(tmp1Set != null)
            setList(ox, oy, ovalue, tmp1Set);
    }

    public final void setValue(int x, int y, int key, int field, Object value)
    {
        IntMap set = ensureList(x, y, key);
        set.putObject(field, value);
    }

    public final void setFlag(int x, int y, int stackKey, int fieldKey, boolean on)
    {
        IntMap slot = ensureList(x, y, stackKey);
        slot.put(fieldKey, on ? 1 : 0);
    }

    /**
     * A negative key appends under key size(), which lands after the last entry only while the
     * cell's keys are exactly 0..size-1.
     */
    public final void setList(int x, int y, int key, IntMap list)
    {
        IntMap set = getCell(x, y);
        if(set == null)
        {
            set = new IntMap();
            setCell(x, y, set);
        }
        if(key >= 0)
            set.putObject(key, list);
        else
            set.putObject(set.size(), list);
    }

    public final void insertList(int x, int y, int key, IntMap list, boolean append)
    {
        if(append)
        {
            IntMap set = getCell(x, y);
            if(set == null)
            {
                set = new IntMap();
                setCell(x, y, set);
            }
            if(key >= 0)
            {
                // Shifts from the top down so that no entry is overwritten before it is copied:
                // with keys 0, 1, 2 and key 1, entry 2 moves to 3, then entry 1 moves to 2, then
                // list goes in at 1.
                for(int i = set.size() - 1; i >= key; i--)
                    set.putObject(i + 1, set.getObject(i));

                set.putObject(key, list);
            } else
            {
                set.putObject(set.size(), list);
            }
        } else
        {
            setList(x, y, key, list);
        }
    }

    /**
     * With compact, each later entry slides down one key and the last key is removed: for size 4
     * and key 1, entry 2 is copied to 1, entry 3 is copied to 2, and key 3 is dropped. Without
     * compact, only that key is removed, leaving a gap.
     */
    public final void removeIndex(int x, int y, int key, boolean compact)
    {
        if(compact)
        {
            IntMap set = getCell(x, y);
            if(set == null)
                return;
            int i = key;
            for(; i < -1 + set.size(); i++)
                setList(x, y, i, getChild(x, y, i + 1));

            trimSlot(x, y, set.size() - 1);
        } else
        {
            trimSlot(x, y, key);
        }
    }

    public final void setCell(int x, int y, IntMap set)
    {
        cells.putByKey(LayerGrid.pack(x, y), set);
    }

    /**
     * Reads the int at the same position, key and slot in source and writes it here, creating the
     * child map if needed; a missing source value arrives as 0.
     */
    public final void copyInt(LayerGrid source, int x, int y, int key, int value)
    {
        setInt(x, y, key, value, source.getInt(x, y, key, value));
    }

    public final boolean testFlag(int x, int y, int key, int slot, int flagBits)
    {
        IntMap set = getList(x, y, key, slot);
        if(set == null)
            return false;
        if(set.containsKey(flagBits))
            return true;
        else
            return false;
    }

    public final int getIntOr(int x, int y, int key, int slot, int dflt)
    {
        IntMap set = getList(x, y, key, slot);
        if(set != null)
            return set.getInt(dflt);
        else
            return dflt;
    }

    public final void nullifyAll(int layer)
    {
        int n = cells.size();
        for(int i = 0; i < n; i++)
            cells.putByKey(cells.keyAt(i), null);

    }

    public final void clearCell(int x, int y)
    {
        IntMap set = getCell(x, y);
        if(set != null)
            set.clear();
    }

    public final void clearValue(int x, int y, int stackKey)
    {
        setList(x, y, stackKey, null);
    }

    public final void copyObject(LayerGrid source, int x, int y, int key, int value)
    {
        setFlag(x, y, key, value, source.hasInt(x, y, key, value));
    }

    public final boolean hasFlag(int x, int y, int key, int index)
    {
        IntMap set = getChild(x, y, key);
        return set != null && set.containsKey(index);
    }

    public final void detachCell(int x, int y)
    {
        setCell(x, y, null);
    }

    public final void setInt(int x, int y, int key, int slot, int value)
    {
        IntMap set = ensureList(x, y, key);
        set.put(slot, value);
    }

    public final void copyString(LayerGrid source, int x, int y, int key, int value)
    {
        setValue(x, y, key, value, source.getString(x, y, key, value));
    }

    public final boolean hasSlot(int x, int y, int key)
    {
        return getChild(x, y, key) != null;
    }

    public final boolean testCellFlag(int x, int y, int key, int index)
    {
        IntMap set = getChild(x, y, key);
        return set != null && set.hasObject(index);
    }

    public final IntMap getCell(int x, int y)
    {
        return (IntMap)cells.getByKey(LayerGrid.pack(x, y));
    }

    public final IntMap getChild(int x, int y, int key)
    {
        IntMap set = getCell(x, y);
        if(set == null)
            return null;
        else
            return (IntMap)set.getObject(key);
    }

    public final boolean hasObject(int x, int y, int key, int index)
    {
        return getList(x, y, key, index) != null;
    }

    /**
     * Returns 0 when the cell or the child is missing, so hasInt cannot tell a stored 0 apart from
     * no entry.
     */
    public final int getInt(int x, int y, int key, int index)
    {
        IntMap set = getChild(x, y, key);
        if(set != null)
            return set.getInt(index);
        else
            return 0;
    }

    public final IntMap ensureCell(int x, int y)
    {
        IntMap set = getCell(x, y);
        if(set == null)
        {
            set = new IntMap();
            setCell(x, y, set);
        }
        return set;
    }

    /**
     * Creates the cell and then the child map under key on first use. setValue, setFlag and setInt
     * write through this method, so they need no prior setup call.
     */
    public final IntMap ensureList(int x, int y, int key)
    {
        IntMap set = ensureCell(x, y);
        IntMap t = getChild(x, y, key);
        if(t == null)
        {
            t = new IntMap();
            set.putObject(key, t);
        }
        return t;
    }

    public final void removeCell(int x, int y)
    {
        cells.removeKey(LayerGrid.pack(x, y));
    }

    public final void trimSlot(int x, int y, int key)
    {
        IntMap set = getCell(x, y);
        if(set != null)
            set.remove(key);
    }

    public final boolean hasInt(int x, int y, int key, int index)
    {
        return getInt(x, y, key, index) != 0;
    }

    public final IntMap getList(int x, int y, int key, int index)
    {
        IntMap t = null;
        IntMap set = getChild(x, y, key);
        if(set != null)
        {
            Object obj = set.getObject(shiftKey(index));
            t = obj != null ? (IntMap)obj : null;
        }
        return t;
    }

    public final String getString(int x, int y, int key, int index)
    {
        IntMap set = getChild(x, y, key);
        if(set != null)
        {
            String str = (String)set.getObject(index);
            if(str != null)
                return str;
        }
        return "";
    }

    /**
     * Nested maps sit under shiftKey(index) inside the child map; getList, hasObject and
     * clearChild use the same shift, so all four agree on where an index lives.
     */
    public IntMap ensureChild(int x, int y, int key, int index)
    {
        IntMap set = ensureList(x, y, key);
        IntMap t = (IntMap)set.getObject(shiftKey(index));
        if(t == null)
        {
            t = new IntMap();
            set.putObject(shiftKey(index), t);
        }
        return t;
    }

    public final void clearChild(int x, int y, int key, int index)
    {
        IntMap set = getChild(x, y, key);
        if(set != null)
            set.remove(shiftKey(index));
    }

    /**
     * Uses the same scan as indexOfValue but compares each non-null child's int at key with value,
     * returning the first matching cell key or -1.
     */
    public final int findIndex(int x, int y, int key, int value)
    {
        IntMap row = getCell(x, y);
        if(row != null)
        {
            for(int i = 0; i < row.size(); i++)
            {
                IntMap set = (IntMap)row.objectAt(i);
                if(set != null && set.getInt(key) == value)
                    return row.keyAt(i);
            }

        }
        return -1;
    }

    public LayerGrid()
    {
        cells = new SmallIntMap(8);
    }
}
