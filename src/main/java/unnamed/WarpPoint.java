/*
 * One point on a world map, filled by WorldMapPanel.load: x and y are pixel centres of tiles, and
 * extra is read only for a nonzero cost.
 */
package unnamed;

public class WarpPoint {
    public String name;
    public int id;
    public int type;
    public short x;
    public short y;
    public short reqLevel;
    public short minLevel;
    public short maxLevel;
    public int cost;
    public String extra;
    final WorldMapPanel owner;

    public WarpPoint(final WorldMapPanel owner) {
        super();
        this.owner = owner;
    }
}
