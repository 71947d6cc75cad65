/*
 * Positions a popup beside a target rect, kept inside clip, and paints it. layoutPopup centres the
 * popup on rect horizontally, clamps it into clip, places it below (side 0) or above (side 1), and
 * stores its left and top in cells 1 and 2. Children with cell 61 of 1 form a pointer aimed at
 * rect's centre; others with 0 draw unchanged. margin is taken from the pointer child's cell 2
 * during the previous call, so the first layout uses 0.
 */
package unnamed;

public class Popup extends Group {
	private int margin;
	public int[] position;

	public Popup() {
		position = new int[] { 0, 0 };
	}

	public int[] layoutPopup(Graphics g, int side, int[] rect, int[] clip) {
		// E.g. rect x 100 width 40 gives centre 120; with popup width 80 and clip 0 to 130 it is
		// clamped to 90, and the left edge becomes 50.
		position[0] = rect[0] + rect[2] / 2;
		if (position[0] + thirdArg() / 2 > clip[0] + clip[2]) {
			position[0] = clip[0] + clip[2] - thirdArg() / 2;
		} else if (position[0] - thirdArg() / 2 < clip[0]) {
			position[0] = clip[0] + thirdArg() / 2;
		}
		// flip to the other side when the popup would leave the clip area
		switch (side) {
		case 0:
			position[1] = rect[1] + rect[3] - margin;
			if (position[1] + fourthArg() > clip[1] + clip[3]) {
				position[1] = rect[1] - fourthArg() + margin;
				side = 1;
			}
			break;
		case 1:
			position[1] = rect[1] + margin - fourthArg();
			if (position[1] < clip[1]) {
				position[1] = rect[1] + rect[3] - margin;
				side = 0;
			}
			break;
		}
		position[0] -= thirdArg() / 2;
		setCell(1, position[0]);
		setCell(2, position[1]);
		for (int i = 0; i < childCount; ++i) {
			switch (children[i].getCell(61)) {
			case 1:
				margin = children[i].getCell(2);
				switch (side) {
				case 0:
					children[i].setOffset(-children[i].thirdArg() / 2
							- firstArg() + rect[0] + rect[2] / 2, 0);
					children[i].render(g);
					children[i].clearOffset();
					break;
				case 1:
					children[i].setOffset(
							-children[i].thirdArg() / 2 - firstArg() + rect[0]
									+ rect[2] / 2, fourthArg()
									- children[i].getCell(2) * 2);
					switch (children[i].kind) {
					case 1:
					case 5:
						int preFlip = children[i].getCell(6);
						children[i].setCell(6, Geometry.applyTransform(preFlip,
								3));
						children[i].render(g);
						children[i].setCell(6, preFlip);
						break;
					default:
						children[i].render(g);
						break;
					}
					children[i].clearOffset();
					break;
				}
				break;
			case 0:
				children[i].render(g);
				break;
			}
		}
		return position;

	}

	@Override
	public void init() {
	}
}
