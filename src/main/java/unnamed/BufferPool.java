/*
 * Keeps a pool of 1024-byte buffers as a queue linked through next, with pool as the head and tail
 * as the last node. obtain takes from the head, or makes a new buffer when the head has no
 * successor, and recycle appends at the tail. The trim methods drain idle buffers by obtaining
 * them and dropping their arrays. totalCount counts buffers made and not yet dropped, and
 * pooledCount counts the nodes queued behind the head.
 */
package unnamed;

import main.GameMain;

public class BufferPool extends PooledNode {
    private static BufferPool pool;
    private static BufferPool tail;
    public static int totalCount;
    public static int pooledCount;
    public byte[] buffer;

    private BufferPool() {
        this.buffer = new byte[1024];
    }

    public static synchronized BufferPool obtain() {
        // The head is not handed out while it is the only node, so tail stays linked. Otherwise
        // the old head is returned and its successor becomes the new head.
        if (pool.next == null) {
            totalCount++;
            return new BufferPool();
        }
        pooledCount--;
        BufferPool fetched = pool;
        pool = (BufferPool) pool.next;
        return fetched;
    }

    public static synchronized void trimTo(int count) {
        // Each pass drops one queued buffer, so at most count buffers stay idle.
        while (pooledCount > count) {
            BufferPool fetched = obtain();
            fetched.buffer = null;
            totalCount--;
        }
    }

    public static synchronized void recycle(BufferPool buf) {
        buf.next = null;
        tail.next = buf;
        tail = buf;
        pooledCount++;
    }

    public static void releaseAll() {
        while (pool.next != null) {
            BufferPool fetched = obtain();
            fetched.buffer = null;
            totalCount--;
        }
    }

    // every 32 frames, drop one buffer while more than half of them sit unused in the pool
    public static synchronized void trimIfNeeded() {
        // For example, with 24 buffers of which 13 are queued, 26 > 24, so one is dropped on this
        // frame.
        if ((GameMain.frameCount & 31) == 0 && totalCount > 20 && pooledCount << 1 > totalCount) {
            BufferPool fetched = obtain();
            fetched.buffer = null;
            totalCount--;
        }
    }

    public void release() {
        recycle(this);
    }

    static {
        pool = new BufferPool();
        tail = pool;
        totalCount = 0;
        pooledCount = 0;
    }
}
