/*
 * Paints a paged list's decorations from the state given to setState and the layout read from
 * cells in init. Each child's cell 31 picks its role: 2 is the selection highlight drawn only when
 * enabled, 3 and 5 are scrollbar parts drawn when items overflow the visible count, 12 shows
 * selectedIndex + 1, 13 shows the page count, and others always draw.
 */
package unnamed;

public class Pager extends Group {
	public int selectedIndex, topIndex, visibleCount, itemCount, itemHeight,
			extent, spacing, trailing;
	private boolean enabled;

	@Override
	public void paint(Graphics g) {
		for (int i = 0; i < childCount; ++i) {
			int cell = children[i].getCell(31);

			switch (cell) {
			case 2:
				if (selectedIndex >= 0 && visibleCount > 0 && enabled) {
					// Highlight sits at (selectedIndex - topIndex) rows, e.g. 6 and 4 with height
					// 30 give 60.
					children[i].renderAt(g, 0, ((selectedIndex == -1 ? 0
							: selectedIndex) - topIndex)
							* itemHeight);
				}
				break;
			case 3:
			case 5:
				if (itemCount > visibleCount) {
					switch (cell) {
					case 3:
						children[i].setOffset(0, selectedIndex * spacing
								/ Math.max(1, itemCount - visibleCount - 1));
						break;
					case 5:
						if (selectedIndex == itemCount) {
							children[i].setCell(4, visibleCount * spacing
									/ itemCount);
							children[i].setOffset(0, spacing
									- children[i].fourthArg() + 1);
						} else {
							children[i].setOffset(0, selectedIndex * spacing
									/ itemCount);
							children[i].setCell(4, visibleCount * spacing
									/ itemCount);
						}
						break;
					}
					children[i].render(g);
				}
				break;
			case 12:
				((NumberElement) children[i]).setCell(57, (selectedIndex + 1));
				((NumberElement) children[i]).render(g);
				break;
			case 13:
				((NumberElement) children[i])
						.setCell(57, (itemCount + visibleCount - 1)
								/ visibleCount);
				((NumberElement) children[i]).render(g);
				break;
			default:
				children[i].render(g);
				break;
			}
		}
	}

	public void setState(boolean enabled, int selectedIndex, int itemCount,
			int topIndex, int extent) {
		this.enabled = enabled;
		this.selectedIndex = selectedIndex;
		this.itemCount = itemCount;
		this.topIndex = topIndex;
		this.extent = extent;
	}

	@Override
	public void init() {
		visibleCount = getCell(9);
		spacing = getCell(14);
		itemHeight = getCell(11);
		trailing = getCell(56);
	}
}
