/*
 * Hands out 25 preallocated IntStack objects in turn. A stack comes back on the 25th call after
 * it, so a caller must be done with it by then.
 */
package unnamed;

public final class IntStackPool {
    private static IntStack[] pool = new IntStack[25];
    private static int index;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new IntStack();
        }
        index = -1;
    }

    // hands out the pooled stacks round-robin
    public static IntStack nextStack() {
        // index starts at -1, so the first call returns pool[0].
        index = ++index >= pool.length ? 0 : index;
        return pool[index];
    }
}
