/*
 * Gives subclasses a next link for chaining into singly linked lists, such as BufferPool's queue
 * of buffers.
 */
package unnamed;

public abstract class PooledNode {
    public PooledNode next;
}
