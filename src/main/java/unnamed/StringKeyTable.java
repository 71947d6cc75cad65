/*
 * Maps string keys to an int value, a persistence flag and a size, using a chained hash table
 * built by hand in parallel arrays and saved to a record store. Slot i holds keys[i] and
 * entries[i*3..i*3+2]. buckets[i*4..i*4+3] holds the slot's 31-bit hash split over two shorts, the
 * offset of the next slot in its chain, and the offset of the first slot whose hash falls in
 * bucket i. load rebuilds everything, put and remove mark the table dirty, and save writes it back
 * only when it is dirty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class StringKeyTable {

    private int capacity;     // 哈希表长度
    /**
     * Offsets stored here are a slot index times 4, held as shorts, and (short)0xffff, read as -1,
     * marks an empty link or bucket head.
     */
    private short buckets[];  // 桶
    private String keys[];    // 键列表
    private int[] entries;    // 属性列表
    private int count;        // 键值对数量

    /**
     * Set by put and remove, and cleared only by a successful save.
     */
    boolean dirty = false;
    int revision;

    /**
     * 构造函数
     */
    public StringKeyTable() {
        capacity = 11;  // 初始分配大小
        buckets = new short[capacity * 4];
        keys = new String[capacity];
        entries = new int[capacity * 3];
        count = 0;

        // 清空哈希表
        for (int i = 0; i < capacity; i++) {
            // Only the link and head cells are reset; the hash halves start at zero.
            buckets[i * 4 + 3] = buckets[i * 4 + 2] = (short) (0xffff);
        }
    }

    /**
     * 将哈希表扩容20个空位处
     */
    private void grow() {
        // Grows by 20 slots, which means 20 keys, 60 entry ints and 80 bucket shorts, and keeps
        // existing slots at their indices.
        keys = ArrayUtils.resizeCopy(keys, keys.length + 20);
        entries = ArrayUtils.resizeCopy(entries, entries.length + 60);
        buckets = ArrayUtils.resizeCopy(buckets, buckets.length + 80);
        capacity += 20;

        // 清空哈希表
        for (int i = 0; i < capacity; i++) {
            // Every chain is rebuilt because bucket numbers depend on capacity, so the hash halves
            // are recomputed from the keys and all links are cleared first.
            buckets[i * 4 + 3] = buckets[i * 4 + 2] = (short) (0xffff);
            if (keys[i] != null) {
                int hash = keys[i].hashCode();
                buckets[i * 4] = (short) ((hash >> 16) & 0x7fff);
                buckets[i * 4 + 1] = (short) (hash & 0xffff);
            }
        }

        int len = capacity * 4;
        for (short i = 0; i < len; i += 4) {
            if (keys[i / 4] != null) {
                // Each occupied slot is appended at the tail of its bucket's chain, so chains keep
                // slot-index order.
                int idx = (readHash(i) % capacity) * 4;
                if (buckets[idx + 3] == -1) {
                    buckets[idx + 3] = i;
                } else {
                    int insert = buckets[idx + 3];
                    while (buckets[insert + 2] != -1) {
                        insert = buckets[insert + 2];
                    }
                    buckets[insert + 2] = i;
                }
            }
        }
    }

    /**
     * 读取哈希值
     */
    private int readHash(int i) {
        // The high short was masked to 15 bits when stored, so the result is the key hash with its
        // sign bit cleared; for a hash of 0x80000005 it returns 5.
        return (buckets[i] << 16) | (buckets[i + 1] & 0xffff);
    }

    /**
     * 查找指定哈希值对应元素的索引
     */
    public int findIndex(int hash) {
        // A cleared table has capacity 0 and finds nothing, which also avoids a modulo by zero.
        if (capacity == 0) {
            return -1;
        }

        // Masking matches the 31-bit stored hashes; e.g. hash 0x12345678 with capacity 11 falls in
        // bucket 1, whose head sits at buckets[7].
        hash &= 0x7fffffff;

        int idx = buckets[(hash % capacity) * 4 + 3];
        if (idx == -1) {
            return -1;
        }

        // Matching compares hashes only, never key strings, and returns the slot index, which is
        // the offset divided by 4.
        if (readHash(idx) == hash) {
            return idx / 4;
        } else {
            while (true) {
                if (buckets[idx + 2] == -1) {
                    return -1;
                }
                idx = buckets[idx + 2];
                if (readHash(idx) == hash) {
                    return idx / 4;
                }
            }
        }
    }

    /**
     * 加载哈希表
     */
    public final void load() {
        // clear zeroes capacity and count before the arrays are replaced below.
        clear();

        DataInputStream dis = null;
        int loaded = 0;
        try {
            // 数据是否直接来自有效的存档
            boolean fromStore = false;
            byte[] bytes = RecordStoreUtil.readStore(GameConfig.resVersionFile);
            if (bytes == null) {
                // Without a stored copy, the bundled gameres_HEAD.ini is read, beginning with its
                // revision.
                dis = new DataInputStream(IoUtil.getResource("gameres_HEAD.ini"));
                revision = dis.readInt();
            } else {
                dis = new DataInputStream(new ByteArrayInputStream(bytes));

                String version = dis.readUTF();
                revision = dis.readInt();

                // The stored copy is used only when it carries the format tag that save writes;
                // e.g. a stored revision of 5 against a bundled revision of 7 discards it and
                // reads the bundled entries with revision 7.
                if ("0.0.20".equals(version)) {
                    // 检查配置文件是否有改动
                    DataInputStream tmpDis = new DataInputStream(IoUtil.getResource("gameres_HEAD.ini"));
                    int tmpRevision = tmpDis.readInt();
                    // A newer bundled revision causes the stored copy, its revision included, to be
                    // discarded.
                    if (revision < tmpRevision) {
                        RecordStoreUtil.deleteStore(GameConfig.resVersionFile);
                        IoUtil.closeQuietly(dis);
                        dis = tmpDis;
                        revision = tmpRevision;
                    } else {
                        IoUtil.closeQuietly(tmpDis);
                        fromStore = true;
                    }
                } else {
                    // A stored copy with any other tag is ignored and the bundled file is read
                    // instead.
                    ResourceManager.preloadSystemFiles();
                    revision = 0;
                    IoUtil.closeQuietly(dis);
                    dis = new DataInputStream(IoUtil.getResource("gameres_HEAD.ini"));
                    revision = dis.readInt();
                }
            }

            count = dis.readShort();
            capacity = count + 20;
            keys = new String[capacity];
            entries = new int[capacity * 3];

            // Each entry is a UTF key, an int value, a boolean persistence flag and an int size,
            // the same layout that save writes.
            for (int i = 0; i < count; i++) {
                keys[i] = dis.readUTF();

                entries[i * 3] = dis.readInt();
                entries[i * 3 + 1] = dis.readBoolean() ? 1 : 0;
                entries[i * 3 + 2] = dis.readInt();
                // A negative value or size in the stored copy deletes that copy and restarts the
                // whole load.
                if ((entries[i * 3] < 0 || entries[i * 3 + 2] < 0) && fromStore) {
                    RecordStoreUtil.deleteStore(GameConfig.resVersionFile);

                    load();
                    return;
                }
                loaded = i + 1;
            }
        } catch (Exception e) {
            // Keep only the keys read in full before the failure.
            if (loaded < count) {
                keys[loaded] = null;
                count = loaded;
            }
            ResourceManager.preloadSystemFiles();
        } finally {
            IoUtil.closeQuietly(dis);
        }

        // Hash halves are written before the links are cleared; the clearing loop touches only
        // offsets 2 and 3, so the halves survive.
        buckets = new short[capacity * 4];
        for (int i = 0; i < count; i++) {
            int hash = keys[i].hashCode();
            buckets[i * 4] = (short) ((hash >> 16) & 0x7fff);
            buckets[i * 4 + 1] = (short) (hash & 0xffff);
        }

        // 清空哈希表
        for (int i = 0; i < capacity; i++) {
            buckets[i * 4 + 3] = buckets[i * 4 + 2] = (short) (0xffff);
        }

        int len = count * 4;
        // Chains are built in slot order over the first count slots, which load fills
        // contiguously.
        for (short i = 0; i < len; i += 4) {
            int idx = (readHash(i) % capacity) * 4;
            if (buckets[idx + 3] == -1) {
                buckets[idx + 3] = i;
            } else {
                int insert = buckets[idx + 3];
                while (buckets[insert + 2] != -1) {
                    insert = buckets[insert + 2];
                }
                buckets[insert + 2] = i;
            }
        }
    }

    /**
     * 保存哈希表
     */
    public final void save() {
        // Nothing is written unless put or remove has changed the table since the last successful
        // save.
        if (!dirty) {
            return;
        }

        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeUTF("0.0.20");
            dos.writeInt(revision);

            int count = 0;
            // Keys are counted first because the short count must come before the entries; slots
            // emptied by remove are skipped.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    count++;
                }
            }

            dos.writeShort(count);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    dos.writeUTF(keys[i]);
                    dos.writeInt(entries[i * 3]);
                    dos.writeBoolean(entries[i * 3 + 1] != 0);
                    dos.writeInt(entries[i * 3 + 2]);
                }
            }

            RecordStoreUtil.writeStore(GameConfig.resVersionFile, bos.toByteArray());
            // dirty is cleared only after writeStore returns, so a failed write leaves it set for
            // the next save.
            dirty = false;
        } catch (Exception e) {
            ResourceManager.preloadSystemFiles();
        } finally {
            IoUtil.closeQuietly(dos);
            IoUtil.closeQuietly(bos);
        }
    }

    /**
     * 清空哈希表
     */
    public void clear() {
        // Only the sizes are reset; with capacity 0, findIndex reports every key absent.
        capacity = 0;
        count = 0;
    }

    /**
     * 删除指定元素
     */
    public final void remove(String key) {
        int idx, hash, curHash;

        // 计算哈希值
        hash = key.hashCode() & 0x7fffffff;

        // 查找元素
        idx = findIndex(hash);
        if (idx != -1) {
            // Finding the slot does not give its predecessor, so the bucket chain is walked again
            // from its head to unlink it.
            curHash = buckets[(hash % capacity) * 4 + 3];

            if (readHash(curHash) != hash) {
                while (true) {
                    if (buckets[curHash + 2] != -1) {
                        int tmp = buckets[curHash + 2];
                        if (readHash(tmp) == hash) {
                            buckets[curHash + 2] = buckets[tmp + 2];
                            break;
                        }

                        curHash = buckets[curHash + 2];
                        continue;
                    }

                    break;
                }
            } else {
                // When the head matches, the bucket head moves to the removed slot's successor.
                buckets[(hash % capacity) * 4 + 3] = buckets[curHash + 2];
            }

            keys[idx] = null;
            // The freed slot's hash is zeroed and its link set to -1, so put can reuse it as a
            // chain tail.
            buckets[idx * 4] = buckets[idx * 4 + 1] = 0;
            buckets[idx * 4 + 2] = -1;
            dirty = true;
            count--;
        }
    }

    /**
     * 添加元素
     */
    public final void put(String key, int value, boolean persistence, int size) {
        int idx, idp;

        // The table grows once count is within 5 of capacity; a new table of capacity 11 grows on
        // its seventh put, when count is 6.
        if (count >= capacity - 5) {
            grow();
        }

        // The highest free slot index is taken, and the key is not looked up first, so a key
        // already present gets a second slot.
        for (idx = capacity; --idx >= 0; ) {
            if (keys[idx] != null) {
                continue;
            }

            keys[idx] = key;
            entries[idx * 3] = value;
            entries[idx * 3 + 1] = (persistence ? 1 : 0);
            entries[idx * 3 + 2] = size;

            int hash = key.hashCode();
            buckets[idx * 4] = (short) ((hash >> 16) & 0x7fff);
            buckets[idx * 4 + 1] = (short) (hash & 0xffff);

            // The new slot becomes the bucket head if the bucket is empty; otherwise it is
            // appended after the last slot in the chain.
            idp = (readHash(idx * 4) % capacity) * 4;
            if (buckets[idp + 3] == -1) {
                buckets[idp + 3] = (short) (idx * 4);
                break;
            }

            idp = buckets[idp + 3];
            while (true) {
                if (buckets[idp + 2] != -1) {
                    idp = buckets[idp + 2];
                } else {
                    buckets[idp + 2] = (short) (idx * 4);
                    break;
                }
            }
            break;
        }

        dirty = true;
        count++;
    }

    /**
     * 获取版本号
     */
    public final int getRevision() {
        return revision;
    }

    public final boolean containsKey(String key) {
        return containsHash(key.hashCode());
    }

    public final int getValue(String key) {
        return getValueByHash(key.hashCode());
    }

    public String getKeyByHash(int hash) {
        int index = findIndex(hash);
        return index == -1 ? "" : keys[index];
    }

    public final boolean isPersistent(String key) {
        return isPersistentHash(key.hashCode());
    }

    /**
     * 是否包含指定哈希值的元素
     */
    public final boolean containsHash(int hash) {
        return findIndex(hash) != -1;
    }

    /**
     * 获取指定哈希值元素的值
     */
    public final int getValueByHash(int hash) {
        int idx = findIndex(hash);
        return idx != -1 ? entries[idx * 3] : -1;
    }

    public final boolean isPersistentHash(int hash) {
        int idx = findIndex(hash);
        return idx != -1 && entries[idx * 3 + 1] != 0;
    }

    public final void setRevision(int revision) {
        this.revision = revision;
    }

    public boolean persistAll() {
        boolean result = false;

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && entries[i * 3 + 1] != 0) {
                // Only persistent keys whose resource type is one of the listed codes are
                // requested from ResourceManager; the result is true if any request was made.
                switch (ResourceManager.getResourceType(keys[i])) {
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        ResourceManager.getInstance().requestLoad(keys[i]);
                        result = true;
                        break;
                }
            }
        }

        return result;
    }
}
