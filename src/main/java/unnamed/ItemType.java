/*
 * Five shared instances carry the values 1 to 5. The protected no-argument constructor leaves
 * value at 0, and nothing reads value back.
 */
package unnamed;

public class ItemType {
    public static final ItemType ONE = new ItemType(1);
    public static final ItemType TWO = new ItemType(2);
    public static final ItemType THREE = new ItemType(3);
    public static final ItemType FOUR = new ItemType(4);
    public static final ItemType FIVE = new ItemType(5);

    private int value;

    protected ItemType() {
    }
    
    ItemType(int value) {
        this.value = value;
    }
}
