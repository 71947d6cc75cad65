/*
 * A Listener subclass whose constructor and setSelection keep none of their arguments.
 */
package unnamed;

public class ListItem extends Listener {

    public ListItem(String x, String y, BitmapImage image, ItemType itemType) {
    }

    public void setSelection(int x) {
    }
}
