/*
 * Holds one item definition and builds a Unit from it: the label becomes animation 37, each frame
 * id gets the value at the same index, and the first extra flag becomes animId.
 */
package unnamed;

/**
 * Item define.
 */
public class ItemDef {
	public int uid;
	public String label;
	public int[] frameIds;
	public String[] values;
	public int[] extraFlags;

	public ItemDef(int uid) {
		this.uid = uid;
	}

	public Unit toItem() {
		Unit item = new Unit(uid);
		item.setAnimationName(37, label);
		for (int i = 0; i < frameIds.length; ++i) {
			item.setEffectName(frameIds[i], values[i]);
		}
		item.animId = extraFlags[0];
		return item;
	}
}
