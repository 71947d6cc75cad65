/*
 * Paints a group's children according to each child's value 28: always, only while scripts are
 * paused, only while they are not, tiled over a rows-by-columns grid, or scrolled by frame. init
 * caches the grid layout from values 8, 9, 10, 11 and 14, and configure calls it again.
 */
package unnamed;

public class GridLayer extends Group {

public int cellWidth;
public int cellHeight;
public int columns;
public int rows;
public int spacing;

public int mode;
public int frame;
public int frameCount;

public GridLayer() {
	frame = 2;
	frameCount = 20;
}

public void configure(int frame, int frameCount, int mode) {
	this.frame = frame;
	this.frameCount = frameCount;
	this.mode = mode;
	init();
}

@Override
public void paint(final Graphics g) {
	int type;
	for (int i = 0; i < childCount; ++i) {
		type = children[i].getValue(28);
		switch (type) {
		case 11:
			if (!ScriptManager.paused) {
				children[i].render(g);
			}
			break;
		case 10:
			if (ScriptManager.paused) {
				children[i].render(g);
			}
			break;
		case 1:
			for (int y = 0; y < rows; ++y) {
				for (int x = 0; x < columns; ++x) {
					children[i].setOffset(cellWidth * x, cellHeight * y);
					children[i].render(g);
					children[i].clearOffset();
				}
			}
			break;
		case 3:
		case 5:
			// Scroll children draw only when frameCount needs more rows than fit. For example, 20
			// frames in 4 columns need 5 rows; with 3 visible rows, type 3 offsets by
			// frame*spacing/1, and type 5 offsets by frame*spacing/4 and sets value 4 to
			// 3*spacing/4.
			if (frame >= 0) {
				int row = frame;
				int rs = (frameCount + columns - 1) / columns;
				if (rs > rows) {
					switch (type) {
					case 3:
						children[i].setOffset(0, (row * spacing) / Math.max(1, rs - rows - 1));
						break;
					case 5: {
						children[i].setOffset(0, (row * spacing) / (rs - 1));
						children[i].setCell(4, (rows * spacing) / (rs - 1));
						
						break; }
					}
					children[i].render(g);
				}
			}
			break;
		case 0:
			children[i].render(g);
			break;
		default:
			break;
		}
	}
}

@Override
public void init() {
	cellWidth = getValue(10);
	cellHeight = getValue(11);
	columns = getValue(8);
	rows = getValue(9);
	spacing = getValue(14);
}
}
