/*
 * Runs the world map screen as a singleton state machine. open either reuses a cached MapData or
 * requests it from the scene handler, and load parses the reply. update then moves through state 0
 * (waiting), 1 (resources loading), 2 (browsing and selecting warp points) and 3 (confirmation
 * dialog), and render draws only in states 2 and 3. A point whose id is 10000 or more opens
 * another map, while lower ids teleport after confirmation. The marker tap or flag 262144 either
 * opens data.nextId or leaves the map.
 */
package unnamed;

import main.GameMain;
import main.ScriptRunner;

public class WorldMapPanel {
    /**
     * The highlighted point; a second tap on it, or flag 196608, calls tryTeleport.
     */
    private WarpPoint selected;
    /**
     * mapId of the map left through nextId. setState(2) preselects the point with that id in the
     * next map, then resets it to 0, meaning none.
     */
    private int pendingTarget;
    private MapData data;
    /**
     * Created lazily by open, the only caller of the private constructor.
     */
    public static WorldMapPanel instance;
    private MapView scene;
    private StringBuffer textBuffer;
    public int state;
    /**
     * Maps mapId to parsed MapData, so reopening a map skips the request and keeps its selectedId.
     */
    private SmallIntMap cache;
    private CacheHandle animation;
    /**
     * Id of a point to force-select, or -1 for none. While it is set, dragging is disabled, only a
     * tap on the selected point acts, and render draws a hint over that point.
     */
    private static int pendingId;
    /**
     * Layer entry 46, drawn at the bottom-right; when null, neither its drawing nor its tap test
     * happens.
     */
    private Group marker;

    static {
        WorldMapPanel.pendingId = -1;
    }

    private WorldMapPanel() {
        super();
        this.textBuffer = new StringBuffer(10);
        this.cache = new SmallIntMap();
        this.animation = ResourceManager.acquireAnimation("ui_worldmap.ani");
        this.marker = LayerManager.getInstance().getEntry(46);
    }

    /**
     * Returns the point under a tap given in map coordinates, searching from the last point down.
     * The first pass tests a narrow 35-by-85 area starting 20 right of each point, the second a
     * 70-by-85 area starting 50 left of it. A hit in any point's narrow area therefore beats an
     * overlap with another point's wide one; returns null if neither pass hits.
     */
    private WarpPoint findPointAt(final int touchX, final int touchY) {
        int i = this.data.points.size();
        while (--i >= 0) {
            final WarpPoint point = (WarpPoint)this.data.points.get(i);
            if (Geometry.isInRect(touchX, touchY, point.x + 20, point.y - 50, 35, 85)) {
                return point;
            }
        }
        i = this.data.points.size();
        while (--i >= 0) {
            final WarpPoint point = (WarpPoint)this.data.points.get(i);
            if (Geometry.isInRect(touchX, touchY, point.x - 50, point.y - 50, 70, 85)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Must be called after open, because open resets pendingId to -1; setState(2) drops the id
     * again if no point has it.
     */
    public static void setPending(final int id) {
        WorldMapPanel.pendingId = id;
    }

    /**
     * Clears any pending id and the current view. If this mapId was loaded before, it reuses that
     * MapData and scene name and goes straight to state 1. Otherwise it asks the scene handler for
     * the map and waits in state 0 until load is called with the reply.
     */
    public static void open(final int mapId) {
        WorldMapPanel.pendingId = -1;
        if (WorldMapPanel.instance == null) {
            WorldMapPanel.instance = new WorldMapPanel();
        }
        WorldMapPanel.instance.reset();
        if (WorldMapPanel.instance.cache.containsByKey(mapId)) {
            WorldMapPanel.instance.data = (MapData)WorldMapPanel.instance.cache.getByKey(mapId);
            WorldMapPanel.instance.scene.setName(WorldMapPanel.instance.data.sceneName);
            WorldMapPanel.instance.setState(1);
        }
        else {
            GameMain.sceneHandler.sendSelect(mapId);
            WorldMapPanel.instance.setState(0);
        }
    }

    /**
     * Searches from the last point down and returns the first match, so with duplicate ids the
     * last one in the list wins; returns null when nothing matches or the list is empty.
     */
    private WarpPoint findById(final int id) {
        int i = this.data.points.size();
        WarpPoint point;
        do {
            point = null;
            if (--i < 0) {
                return point;
            }
            point = (WarpPoint)this.data.points.get(i);
        } while (point.id != id);
        return point;
    }

    /**
     * Clears the map view and restores the world scene's tile flags into PathFinder. It then
     * returns SceneManager to state 2 while an active UI script is running, and to state 1
     * otherwise.
     */
    private void exitMap() {
        this.reset();
        PathFinder.setTileFlags(WorldState.scene.level.tileIds);
        if (GameMain.uiManager.activeScript != null && GameMain.uiManager.activeScript.isActive()) {
            SceneManager.getInstance().setState(2);
        }
        else {
            SceneManager.getInstance().setState(1);
        }
    }

    /**
     * Ids of 10000 or more name another map and open it directly, with no level check. For lower
     * ids, if the focus unit's attribute 0 is below reqLevel, a text message is queued and the
     * state is unchanged; otherwise state 3 shows the confirmation dialog.
     */
    private void tryTeleport() {
        if (this.selected.id >= 10000) {
            open(this.selected.id);
        }
        else if (WorldState.focus.getAttr(0) < this.selected.reqLevel) {
            GameMain.uiManager.queueText("\u7b49\u7ea7\u4e0d\u8db3\uff01\uff01");
        }
        else {
            this.setState(3);
        }
    }

    /**
     * Rebuilds the viewport display list from the map scene's visible sprites; update calls it
     * every frame in state 3, in state 2 except when a handled tap breaks out early, and once on
     * leaving state 1.
     */
    private void resetView() {
        GameMain.viewport.displayList.clear();
        this.scene.collectVisibleSprites();
    }

    /**
     * Drops the current MapData, so code that reads data must not run again until open or load
     * sets it.
     */
    public void reset() {
        this.data = null;
        if (this.scene != null) {
            this.scene.reset();
        }
        GameMain.viewport.displayList.clear();
    }

    public void render(final Graphics graphics) {
        switch (this.state) {
            case 2:
            case 3: {
                // The clip and offset set here stay in force until Painter.restore below, so the
                // points are drawn inside the same clipped area as the scene.
                Painter.saveAndSet(graphics, this.scene.level.shiftX, this.scene.level.shiftY, this.scene.level.edgeX, this.scene.level.edgeY);
                this.scene.draw(graphics);
                GameMain.viewport.displayList.draw(graphics, this.scene.level.scrollX, this.scene.level.scrollY);
                BitmapFont.resetLineHeight();
                for (int i = this.data.points.size() - 1; i >= 0; --i) {
                    final WarpPoint point = (WarpPoint)this.data.points.get(i);
                    // Only points whose shifted position falls inside the level's visible area are
                    // drawn.
                    if (Geometry.isInRect(point.x - this.scene.level.scrollX + 30, point.y - this.scene.level.scrollY, this.scene.level.shiftX, this.scene.level.shiftY, this.scene.level.edgeX + 14, this.scene.level.edgeY)) {
                        if (this.animation.isReady()) {
                            // Animation frame 0 marks the selected point and frame 1 the others;
                            // frame 2 is added on the point whose id equals the world scene's
                            // heightTiles.
                            if (point == this.selected) {
                                this.animation.asAnimation().draw(graphics, 0, point.x - this.scene.level.scrollX + 31 + 7, point.y - this.scene.level.scrollY - 8);
                            }
                            else {
                                this.animation.asAnimation().draw(graphics, 1, point.x - this.scene.level.scrollX + 31 + 7, point.y - this.scene.level.scrollY - 8);
                            }
                            if (WorldState.scene.heightTiles == point.id) {
                                this.animation.asAnimation().draw(graphics, 2, point.x - this.scene.level.scrollX - 10, point.y - this.scene.level.scrollY - 25);
                            }
                        }
                        Painter.drawStyledText(graphics, point.name, 72, point.x - this.scene.level.scrollX + 30, point.y - this.scene.level.scrollY - 49, 14, 82, 2);
                        // Colour 74 when the focus unit's attribute 0 reaches reqLevel, 73
                        // otherwise, so points that tryTeleport would refuse are shown
                        // differently.
                        int textColor = 73;
                        if (WorldState.focus.getAttr(0) >= point.reqLevel) {
                            textColor = 74;
                        }
                        // The shared buffer is emptied and refilled for each point; for minLevel
                        // 10 and maxLevel 20 it yields "10-20" followed by one fixed character.
                        Painter.drawTextBoxed(graphics, this.textBuffer.delete(0, this.textBuffer.length()).append(point.minLevel).append('-').append(point.maxLevel).append('\u7ea7').toString(), textColor, point.x - this.scene.level.scrollX, point.y - this.scene.level.scrollY, 1000, 0, 17);
                    }
                }
                Painter.restore(graphics);
                if (this.marker != null) {
                    // Places the marker against the bottom-right screen corner, using thirdArg and
                    // fourthArg as its width and height, the same values the tap test in update
                    // uses.
                    this.marker.setArgs(ScreenSize.screenWidth - this.marker.thirdArg(), ScreenSize.screenHeight - this.marker.fourthArg(), -1, -1);
                    this.marker.paint(graphics);
                }
                // The hint over the selected point appears only while a pending id is set and only
                // in state 2.
                if (WorldMapPanel.pendingId != -1 && this.state == 2) {
                    ScriptManager.setCurrent(null);
                    LayerManager.getInstance().getEntry(101).setString(103, "\u70b9\u51fb\u6b64\u5904");
                    LayerManager.getInstance().drawEntry(graphics, 101, this.selected.x - this.scene.level.scrollX - 50, this.selected.y - this.scene.level.scrollY - 50, 100, 80);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Parses one map reply: mapId and nextId ints, label and sceneName strings, then point records
     * until an id of -1. Each record holds type, name, tile x and y converted to pixel centres,
     * reqLevel, minLevel, maxLevel and cost, plus extra only when cost is nonzero. The reads must
     * follow exactly this order.
     */
    public void load(final ChunkedByteStream stream) {
        this.data = new MapData(this);
        this.data.mapId = stream.readInt();
        this.data.nextId = stream.readInt();
        this.data.label = stream.readString();
        this.data.sceneName = stream.readString();
        while (true) {
            final int id = stream.readInt();
            if (id == -1) {
                break;
            }
            final WarpPoint point = new WarpPoint(this);
            point.id = id;
            point.type = stream.readInt();
            point.name = stream.readString();
            point.x = (short)TileMap.tileCenterX(stream.readShort());
            point.y = (short)TileMap.tileCenterY(stream.readShort());
            point.reqLevel = stream.readShort();
            point.minLevel = stream.readShort();
            point.maxLevel = stream.readShort();
            point.cost = stream.readInt();
            if (point.cost != 0) {
                point.extra = stream.readString();
            }
            this.data.points.add(point);
        }
        // The map scene is created once with automatic image loading off, and is only renamed on
        // later loads.
        if (this.scene == null) {
            (this.scene = new MapView(this.data.sceneName)).autoLoadImage = false;
        }
        else {
            this.scene.setName(this.data.sceneName);
        }
        // Caching before state 1 lets a later open of this mapId skip the request.
        this.saveState();
        this.setState(1);
    }

    public void update() {
        switch (this.state) {
            case 1: {
                // Waits in state 1 until the resource manager is quiescent. It then enters state
                // 2, centres the level on the point matching the world scene's heightTiles, and
                // rebuilds the view.
                if (ResourceManager.getInstance().isQuiescent()) {
                    this.setState(2);
                    final WarpPoint point = this.findById(WorldState.scene.heightTiles);
                    if (point != null) {
                        this.scene.level.setTarget(point.x, point.y);
                    }
                    PathFinder.setTileFlags(WorldState.scene.level.tileIds);
                    this.resetView();
                    this.scene.level.invalidate();
                }
                // falls through to case 0
            }
            // State 1 falls through to here on every update, including the one that enters state
            // 2, so dialog type 1 stays set.
            case 0: {
                GameMain.getInstance().setDialogType(1);
                break;
            }
            case 2: {
                if (GameMain.hasRelease()) {
                    // While a pending id is set, only a tap on the already selected point acts and
                    // other taps are ignored; the break skips resetView and flag handling for this
                    // update.
                    if (WorldMapPanel.pendingId != -1) {
                        final WarpPoint point2 = this.findPointAt(GameMain.getReleaseX() + this.scene.level.scrollX + this.scene.level.shiftX, GameMain.getReleaseY() + this.scene.level.scrollY + this.scene.level.shiftY);
                        if (point2 != null && point2 == this.selected) {
                            this.tryTeleport();
                            GameMain.resetStage();
                        }
                        break;
                    }
                    // A tap on the marker leaves the map when nextId is -1. Otherwise it opens
                    // nextId with pendingTarget set, so the point for this map is preselected
                    // there. The break skips the rest of the frame.
                    if (this.marker != null && Geometry.isInRect(GameMain.getReleaseX(), GameMain.getReleaseY(), this.marker.scaledFirst(), this.marker.scaledSecond(), this.marker.thirdArg(), this.marker.fourthArg())) {
                        if (this.data.nextId == -1) {
                            this.reset();
                            PathFinder.setTileFlags(WorldState.scene.level.tileIds);
                            if (GameMain.uiManager.activeScript != null && GameMain.uiManager.activeScript.isActive()) {
                                SceneManager.getInstance().setState(2);
                            }
                            else {
                                SceneManager.getInstance().setState(1);
                            }
                        }
                        else {
                            this.pendingTarget = this.data.mapId;
                            open(this.data.nextId);
                        }
                        GameMain.resetStage();
                        break;
                    }
                    // Release coordinates are screen-relative, so scroll and shift are added
                    // before comparing them with point positions. A first tap selects a point and
                    // records it in MapData; a second tap on the same point tries the teleport.
                    final WarpPoint point2 = this.findPointAt(GameMain.getReleaseX() + this.scene.level.scrollX + this.scene.level.shiftX, GameMain.getReleaseY() + this.scene.level.scrollY + this.scene.level.shiftY);
                    if (point2 != null) {
                        if (point2 == this.selected) {
                            this.tryTeleport();
                        }
                        else {
                            this.selected = point2;
                            this.data.selectedId = point2.id;
                        }
                        GameMain.resetStage();
                    }
                }
                else if (WorldMapPanel.pendingId == -1 && GameMain.consumeAnchorHit(this.scene.level.shiftX, this.scene.level.shiftY, this.scene.level.edgeX, this.scene.level.edgeY)) {
                    this.scene.level.scrollBy(-GameMain.takeDeltaX(), -GameMain.takeDeltaY());
                }
                this.resetView();
                // Flag 196608 acts like a second tap on the selected point, and flag 262144 like
                // the marker tap; clearFlag(196608) is only called when a point is selected.
                if (this.selected != null && GameMain.clearFlag(196608)) {
                    this.tryTeleport();
                }
                if (GameMain.clearFlag(262144)) {
                    if (this.data.nextId == -1) {
                        this.exitMap();
                    }
                    else {
                        this.pendingTarget = this.data.mapId;
                        open(this.data.nextId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                this.resetView();
                // The first ScriptRunner flag accepts. When the selected id equals the world
                // scene's frameCount, the map is simply closed; otherwise the view is reset, a
                // refresh for the point's type is sent, and state 0 is entered.
                if (ScriptRunner.takeFlagOne()) {
                    if (WorldState.scene.frameCount == this.selected.id) {
                        this.exitMap();
                        break;
                    }
                    this.reset();
                    PathFinder.setTileFlags(WorldState.scene.level.tileIds);
                    GameMain.sceneHandler.sendRefresh(this.selected.type);
                    this.setState(0);
                    break;
                }
                else if (ScriptRunner.takeFlagTwo()) {
                    this.setState(2);
                    break;
                }
                // If neither flag is set and the info script is no longer active, state 3 is
                // entered again, which rebuilds and reopens the dialog.
                if (!ScriptRunner.infoScript.isActive()) {
                    this.setState(3);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Stores the current MapData under its mapId, replacing any earlier entry; data must be
     * non-null.
     */
    public void saveState() {
        this.cache.putByKey(this.data.mapId, this.data);
    }

    /**
     * Runs the entry work for states 2 and 3 before storing the new state; other states only store
     * the number.
     */
    public void setState(final int state) {
        switch (state) {
            case 2: {
                // Selection priority is pendingTarget from a map left through nextId, then the
                // saved selectedId, then the world scene's heightTiles when selectedId is still 0.
                // A pending id that matches a point overrides all of these, and an unmatched one
                // is cleared.
                if (this.pendingTarget != 0) {
                    WorldMapPanel.instance.data.selectedId = this.pendingTarget;
                    this.pendingTarget = 0;
                }
                else if (WorldMapPanel.instance.data.selectedId == 0) {
                    WorldMapPanel.instance.data.selectedId = WorldState.scene.heightTiles;
                }
                this.selected = WorldMapPanel.instance.findById(this.data.selectedId);
                if (WorldMapPanel.pendingId != -1) {
                    final WarpPoint point;
                    if ((point = this.findById(WorldMapPanel.pendingId)) != null) {
                        this.selected = point;
                    }
                    else {
                        WorldMapPanel.pendingId = -1;
                    }
                }
                // Falls back to the first point, so the map is assumed to have at least one point.
                if (this.selected == null) {
                    this.selected = (WarpPoint)this.data.points.get(0);
                    this.data.selectedId = this.selected.id;
                }
                this.scene.level.syncView();
                this.scene.level.invalidate();
                break;
            }
            case 3: {
                // The cost part appears only for a positive cost, and only when the selected id
                // differs from the world scene's frameCount.
                final StringBuffer sb = new StringBuffer("[fontstyle:39]\u662f\u5426");
                if (this.selected.cost > 0 && WorldState.scene.frameCount != this.selected.id) {
                    sb.append("\u82b1\u8d39[fontstyle:13]\u3010\u7075\u77f3\u3011[/fontstyle]");
                    // split the cost into its three currency units
                    final int gold = this.selected.cost / 10000;
                    final int remainder = this.selected.cost % 10000;
                    final int coins = this.selected.cost % 100;
                    final int silver = remainder / 100;
                    // For cost 12345 this gives gold 1, silver 23 and coins 45, all three shown.
                    // For 10005, silver 0 is still shown between gold and coins. 10000 shows gold
                    // alone, and 50 shows coins alone.
                    if (gold > 0) {
                        sb.append(gold).append("[stringList:money_1]");
                    }
                    if ((gold > 0 && remainder > 0) || silver > 0) {
                        sb.append(silver).append("[stringList:money_2]");
                    }
                    if ((gold == 0 && silver == 0) || coins > 0) {
                        sb.append(coins).append("[stringList:money_3]");
                    }
                    sb.append("[/r]");
                }
                sb.append("\u4f20\u9001\u5230[fontstyle:13]").append(this.selected.name).append("[/fontstyle][/fontstyle]");
                GameMain.uiManager.openDialog("\u4f20\u9001", TextCodec.parseMarkup(sb.toString()), "\u662f", "\u5426");
                break;
            }
        }
        // The state is stored after the entry work, so code above still sees the previous value in
        // this.state.
        this.state = state;
    }
}
