/*
 * Static free list of IntList objects: obtain pops a recycled list or creates one, and recycle
 * clears a list and pushes it, growing the array by five slots when it is full.
 */
package unnamed;

public class IntListPool {
  private static IntList[] pool = new IntList[20];
  private static int poolSize;

  public static IntList obtain() {
    IntList list;
    if (poolSize <= 0) {
      list = new IntList();
    } else {
      poolSize--;
      list = pool[poolSize];
      pool[poolSize] = null;
    }
    return list;
  }

  public static void recycle(IntList list) {
    if (poolSize >= pool.length) {
      IntList[] newPool = new IntList[poolSize + 5];
      System.arraycopy(pool, 0, newPool, 0, pool.length);
      pool = newPool;
    }
    list.clear();
    pool[poolSize] = list;
    poolSize++;
  }
}
