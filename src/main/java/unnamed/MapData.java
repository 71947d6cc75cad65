/*
 * Holds one world map's header fields and warp point list, as parsed by WorldMapPanel.load and
 * cached by mapId.
 */
package unnamed;

class MapData {
    int mapId;
    String label;
    String sceneName;
    int nextId;
    public int selectedId;
    public ObjectList points;
    final WorldMapPanel owner;

    MapData(final WorldMapPanel owner) {
        super();
        this.owner = owner;
        this.points = new ObjectList();
    }
}
