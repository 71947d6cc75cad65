/*
 * Keeps a small table of parallel arrays indexed together (keys, indices, names, cache handles,
 * entities), where count is the number of used slots. Entries come either from read, which sizes
 * the arrays exactly and creates handles from the animation cache, or from setName, which appends
 * in blocks of five and acquires handles through ResourceManager. Handles are released when a name
 * is replaced or on clear. isLoaded polls the handles and queues at most one load per call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.GameMain;

/*** Keyed Animations. Stores Animation, position and reference to keying data.
 */
public class KeyedEntries {
    public byte[] keys;
    private byte[] indices;
    public Spirit[] entities;
    public CacheHandle entries[];
    private String[] names;
    /**
     * Set only by read; copy copies the arrays only when this is true, so entries added solely
     * through setName aren't copied.
     */
    private boolean hasData;
    private int count;

    public KeyedEntries() {
        count = 0;
    }

    public String getName(int key) {
        int idx = this.indexOf(key);
        return idx == -1 ? "" : names[idx];
    }

    /**
     * A key that isn't present is ignored. The old entity is removed from the viewport by unitId
     * before the new one is added, so the replaced entity doesn't stay registered.
     */
    public void setEntity(int key, Spirit spirit) {
        int idx = this.indexOf(key);
        if(idx >= 0) {
            if(entities[idx] != null) {
                GameMain.viewport.removeObject(entities[idx].unitId);
            }
            entities[idx] = spirit;
            if(spirit != null)
                GameMain.viewport.addObject(entities[idx]);
        }
    }

    public void setName(int key, String name) {
        if(keys == null) {
            final int off = 5;
            keys = new byte[off];
            indices = new byte[off];
            names = new String[off];
            entries = new CacheHandle[off];
            entities = new Spirit[off];
        }

        // Keys are stored as bytes and compared after sign extension, so only keys in -128..127
        // can match again. For example, key 200 is stored as -56, is never found, and appends a
        // new slot on each call.
        int idx = -1;
        for(int i = 0; i < this.count; i++) {
            if(this.keys[i] == key) {
                idx = i;
                break;
            }
        }
        if(idx == -1) {
            //No index.
            idx = count;
            count++;
            // Growth happens after count is bumped. For example, the fifth append makes count 5
            // and grows every array from 5 to 10.
            if(count >= keys.length) {
                final int off = 5;
                keys = ArrayUtils.grow(keys, off);
                indices = ArrayUtils.grow(indices, off);
                names = ArrayUtils.grow(names, off);
                //Entities.
                Spirit[] spirs = new Spirit[entities.length + off];
                System.arraycopy(entities, 0, spirs, 0, count);
                entities = spirs;
                //Entries.
                CacheHandle[] chIds = new CacheHandle[entries.length + off];
                System.arraycopy(entries, 0, chIds, 0, count);
                entries = chIds;
            }
        }

        keys[idx] = (byte) key;
        // A trailing $number sets the extra index, e.g. walk$3 stores the name walk with index 3.
        // A non-numeric suffix makes parseInt throw, and without a $ the index is 0.
        int sep = name.lastIndexOf('$');
        int iVal = 0;

        if(sep >= 0) {
            iVal = Integer.parseInt(name.substring(sep + 1));
            name = name.substring(0, sep);
        }

        names[idx] = name;
        indices[idx] = (byte) iVal;

        // The previous handle is released before a new one is acquired, and an empty name leaves
        // the slot without a handle.
        if(entries[idx] != null) {
            this.entries[idx].release();
            this.entries[idx] = null;
        }
        if(name.length() > 0) {
            this.entries[idx] = ResourceManager.acquireAnimation(this.names[idx]);
        }
    }

    public void read(DataInputStream dis) throws IOException {
        // The arrays are sized exactly to count; indices aren't in the stream and stay 0.
        count = dis.readUnsignedByte();
        if(count > 0) {
            hasData = true;
            keys = new byte[count];
            indices = new byte[count];
            names = new String[count];
            entries = new CacheHandle[count];
            entities = new Spirit[count];
            for(int i = 0; i < count; i++) {
                keys[i] = dis.readByte();
                names[i] = dis.readUTF();
                if(names[i].length() > 0) {
                    entries[i] = ResourceManager.animCache.get(names[i]).createHandle();
                }
            }
        }
    }

    /**
     * Returns false at the first handle that isn't ready, and enqueues its animation only when the
     * manager has nothing pending, so repeated calls load one animation at a time.
     */
    public boolean isLoaded() {
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                if(entries[i] != null && !entries[i].isReady()) {
                    //Not ready.
                    if(!ResourceManager.getInstance().hasPending()) {
                        ResourceManager.getInstance().enqueue(entries[i].asAnimation());
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public int indexOf(int key) {
        for(int i = 0; i < count; i++) {
            //Get by key.
            if(keys[i] == key)
                return i;
        }
        return -1;
    }

    /**
     * The copy has its own keys and indices arrays. Handles and names are copied, entities are not.
     */
    public KeyedEntries copy() {
        KeyedEntries ne = new KeyedEntries();
        ne.hasData = this.hasData;
        if(hasData) {
            ne.count = this.count;
            ne.keys = this.keys.clone();
            ne.indices = this.indices.clone();
            ne.entities = new Spirit[this.entities.length];
            // Only the first count handles are duplicated with copyHandle; entity slots start
            // empty.
            ne.entries = new CacheHandle[this.entries.length];
            for(int i = 0; i < this.count; i++) {
                ne.entries[i] = this.entries[i] == null ? null : this.entries[i].copyHandle();
            }
            ne.names = new String[this.names.length];
            System.arraycopy(names, 0, ne.names, 0, names.length);
        }
        return ne;
    }

    /**
     * Returns 0 both for a missing key and for a stored index of 0.
     */
    public int getExtra(int gID) {
        int gBID = 0;
        for(int i = 0; i < this.count; i++) {
            //Match values...
            if(keys[i] == gID) {
                gBID = indices[i];
                break;
            }
        }
        return gBID;
    }

    /**
     * Every handle is released before the arrays are dropped; afterwards setName or read can
     * refill the object.
     */
    public void clear() {
        hasData = false;
        keys = null;
        indices = null;
        names = null;
        if(entries != null) {
            for(int i = 0; i < entries.length; i++) {
                if(entries[i] != null) {
                    this.entries[i].release();
                    this.entries[i] = null;
                }
            }
        }
        this.entries = null;
        if(entities != null) {
            for(int i = 0; i < entities.length; i++) {
                entities[i] = null;
            }
            entities = null;
        }
        count = 0;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    public void reset() {
        this.clear();
    }

}
