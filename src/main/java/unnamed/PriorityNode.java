/*
 * Forms a singly linked list sorted by ascending key. The head object stays fixed while contents
 * are moved into it. init sets a sprite's key from its offset position, and insert places a node
 * in order.
 */
package unnamed;

public class PriorityNode {
    public PriorityNode next;
    public int key;
    public AnimatedSprite2 value;

    public void reset() {
        this.value = null;
        this.next = null;
    }

    // inserts node into the list sorted by ascending key, keeping this as the head
    public void insert(PriorityNode node) {
        PriorityNode current = this;
        // A key smaller than the head's is swapped into the head. The node, now carrying the old
        // head's data, is linked right after it.
        if (this.key > node.key) {
            AnimatedSprite2 tmpValue = this.value;
            this.value = node.value;
            node.value = tmpValue;
            int tmpKey = this.key;
            this.key = node.key;
            node.key = tmpKey;
        } else {
            // The walk stops before the first equal or greater key, so a new node goes ahead of
            // nodes with equal keys.
            while (current.next != null && current.next.key < node.key) {
                current = current.next;
            }
        }
        PriorityNode after = current.next;
        current.next = node;
        node.next = after;
    }

    public void init(AnimatedSprite2 item, int offsetX, int offsetY) {
        // Builds a row-major key; for example, relative y 3 and x 5 give 3 * 1024 + 5 = 3077. Rows
        // stay in order while relative x is within 0..1023.
        this.key = ((item.getPosY() - offsetY) << 10) + (item.posX - offsetX);
        this.value = item;
    }
}
