/*
 * Holds an ordered, growable array of child objects and paints them in order, with each child's
 * cell 39 gating it on ScriptManager.paused (10 draws only while paused, 11 only while running).
 * When cell 94 is 1, init allocates savedState; paint then saves graphics state, clips to the
 * group's rectangle and restores the state afterwards.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Group extends ScriptNode {
	public GameObject[] children;
	public int childCount;

	private int[] savedState;

	public Group() {
		children = new GameObject[4];
		childCount = 0;
		setParent(this);
	}

	@Override
	public void setArgs(int x, int y, int w, int h) {
		// Subclasses read their layout cells in init, so new arguments re-derive them.
		super.setArgs(x,y,w,h);
		init();
	}

	public void updateChildren() {
		for (int i = 0; i < childCount; i++) {
			children[i].onActivate();
		}
	}

	public void paint(Graphics g) {
		if (savedState != null) {
			savedState = Painter.getColors(g, savedState);
			g.setClip(scaledFirst(), scaledSecond(), thirdArg(), fourthArg());
		}
		for (int i = 0; i < childCount; ++i) {
			switch (children[i].getCell(39)) {
			case 10:
				if (!ScriptManager.paused) {
					continue;
				}
				break;
			case 11:
				if (ScriptManager.paused) {
					continue;
				}
				break;
			}
			children[i].render(g);
		}
		if (savedState != null) {
			Painter.setColors(g, savedState);
		}
	}

	public void addChild(GameObject g) {
		// A full array grows by five slots, e.g. 4 becomes 9.
		if (childCount >= children.length) {
			GameObject[] newBuf = new GameObject[children.length + 5];
			System.arraycopy(children, 0, newBuf, 0, children.length);
			children = newBuf;
		}
		children[childCount] = g;
		++childCount;
	}

	@Override
	public void init() {
		if (getCell(94) == 1) {
			savedState = new int[4];
		}
	}

	@Override
	public byte getType() {
		return 2;
	}

	@Override
	public void readBody(DataInputStream in) {
		init();
	}

	public void load2(DataInputStream in) throws IOException {
		load(in);
		readBody(in);
		int newChildCount = in.readShort();
		// The array is sized to the stored count, so addChild does not grow it while loading.
		children = new GameObject[newChildCount];
		childCount = 0;
		for (int i = 0; i < children.length; i++) {
			addChild(GameObject.read(in, this));
		}
	}
}
