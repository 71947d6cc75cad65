/*
 * Holds the live world scene as static shared state: one MapView, the focus unit, keyed objects
 * and sprites, an effect list and a small unit cache. Each instance also has a display list of
 * what to draw this frame. update rebuilds that list every frame from the focus, on-screen objects
 * and effects, and render draws it over the scene at the scroll offset. release returns objects
 * and effects to their pools and clears every collection, and the constructor registers the
 * instance as GameMain.viewport.
 */
package unnamed;

import main.GameMain;
import main.ScriptRunner;

public class WorldState {
    public static SmallIntMap objects;
    public static SmallIntMap sprites;
    public static ObjectPool resourceCache;
    public static ObjectList effects;
    public static MapView scene;
    public static PlayerUnit focus;
    /**
     * Set true by the constructor; isReady reports true only while it is false and a focus unit
     * exists.
     */
    public static boolean ready;
    public SpriteGrid displayList = new SpriteGrid();
    /**
     * Units by item id for getOrLoad; replaced or released entries have their sprites disposed.
     */
    public static SmallIntMap cache = new SmallIntMap(3);

    /**
     * The static collections are replaced on every construction, so a second instance discards
     * what the first held.
     */
    public WorldState() {
        super();
        resourceCache = ObjectPool.getInstance();
        effects = new ObjectList(4);
        sprites = new SmallIntMap();
        objects = new SmallIntMap(16);
        GameMain.viewport = this;
        WorldState.ready = true;
    }

    /**
     * Returns the level's horizontal scroll offset, used as the x shift when drawing the display
     * list and overlays.
     */
    public static final int getWidth() {
        return scene.level.scrollX;
    }

    /**
     * Returns the cached unit for id, or builds one from ResourceLoader's item and caches it, so
     * later calls with the same id share that unit.
     */
    public static Unit getOrLoad(int id) {
        Unit unit;
        if (WorldState.cache.containsByKey(id)) {
            unit = (Unit)WorldState.cache.getByKey(id);
        }
        else {
            unit = ResourceLoader.getItem(id).toItem();
            WorldState.putCached(id, unit);
        }
        return unit;
    }

    /**
     * Disposes the sprite of any unit already stored under id before replacing it; storing the
     * same unit again disposes that unit's own sprite.
     */
    public static void putCached(int id, Unit unit) {
        final Unit old = (Unit)WorldState.cache.getByKey(id);
        if (old != null) {
            old.disposeSprite();
        }
        WorldState.cache.putByKey(id, unit);
    }

    public static final int getHeight() {
        return scene.level.scrollY;
    }

    /**
     * Stores frameCount and imageName into script variables 41 and 42. It then creates the world
     * scene once or renames it, and sets its frame fields; WorldMapPanel compares frameCount with
     * warp point ids.
     */
    public final void enterScene(final int frameCount, final int frameIndex, final String imageName, final String sceneName, final String titleText) {
        GameMain.uiManager.titleText = titleText;
        ScriptRunner.variables.setInt(12, 1, 1, 41, frameCount);
        ScriptRunner.variables.setValue(12, 1, 1, 42, imageName);
        if (WorldState.scene == null) {
            WorldState.scene = new MapView(sceneName);
        }
        else {
            WorldState.scene.setName(sceneName);
        }
        WorldState.scene.frameCount = frameCount;
        WorldState.scene.frameIndex = frameIndex;
        WorldState.scene.imageName = imageName;
    }

    /**
     * Draw order is scene, then display list, then overlays, all shifted by the same scroll
     * offsets.
     */
    public final void render(final Graphics graphics) {
        WorldState.scene.draw(graphics);
        this.displayList.draw(graphics, getWidth(), getHeight());
        OverlayRenderer.getInstance().draw(graphics, getWidth(), getHeight());
    }

    /**
     * Keyed by effectId, so a sprite with an id already present replaces the old entry. step()
     * runs once here, when the sprite is added.
     */
    public final void addSprite(final Sprite sprite) {
        WorldState.sprites.putByKey(sprite.effectId, sprite);
        sprite.step();
    }

    public final void addEffect(final SignObject effect) {
        WorldState.effects.add(effect);
    }

    public final void addObject(final Unit unit) {
        WorldState.objects.putByKey(unit.unitId, unit);
    }

    public final void addOverlay(final AnimatedSprite2 overlay) {
        this.displayList.add(overlay, getWidth(), getHeight());
    }

    public final boolean containsObject(final int key) {
        return WorldState.objects.containsByKey(key);
    }

    public final Unit getObject(final int key) {
        return (Unit)WorldState.objects.getByKey(key);
    }

    public final void release() {
        for (int count = WorldState.objects.size(), i = 0; i < count; ++i) {
            final Unit unit = (Unit)WorldState.objects.valueAt(i);
            // Mode 1 units are never released. A mode-5 Chaser owned by the focus has its child
            // paths updated, and a mode-6 Spirit hosted by the focus is skipped; neither goes back
            // to the pool, while all other units go to ObjectPool2. The map is cleared afterwards
            // regardless, so kept units leave it too.
            if (unit.mode != 1) {
                // Units in modes 5 and 6 must be Chaser and Spirit instances for these casts to
                // succeed.
                if (unit.mode == 5 && WorldState.focus != null && ((Chaser)unit).owner == WorldState.focus) {
                    ((Chaser)unit).updateChildPaths();
                }
                else {
                    if (unit.mode == 6 && WorldState.focus != null && ((Spirit)unit).host == WorldState.focus) {
                        continue;
                    }
                    ObjectPool2.release(unit);
                }
            }
        }
        WorldState.objects.clear();
        for (int effectCount = WorldState.effects.size(), i = 0; i < effectCount; ++i) {
            ObjectPool2.release((SignObject)WorldState.effects.get(i));
        }
        WorldState.effects.clear();
        WorldState.sprites.clear();
        this.displayList.clear();
        WorldState.resourceCache.compact();
        if (WorldState.scene != null) {
            WorldState.scene.reset();
        }
        // Cached units are only disposed of their sprites, not released to a pool, before the
        // cache is emptied.
        if (WorldState.cache != null) {
            for (int cacheCount = WorldState.cache.size(), j = 0; j < cacheCount; ++j) {
                final Unit unit = (Unit)WorldState.cache.valueAt(j);
                if (unit != null) {
                    unit.disposeSprite();
                }
            }
            WorldState.cache.clear();
        }
        OverlayRenderer.getInstance().reset();
    }

    public final Sprite getSprite(final int key) {
        return (Sprite)WorldState.sprites.getByKey(key);
    }

    public final boolean isReady() {
        return !WorldState.ready && WorldState.focus != null;
    }

    public final boolean containsSprite(final int key) {
        return WorldState.sprites.containsByKey(key);
    }

    /**
     * Requires a non-null focus.
     */
    public final void resetFocus() {
        WorldState.focus.updateChildPaths();
        WorldState.focus.processPath();
    }

    /**
     * Runs one full update before reinitialising the overlay renderer.
     */
    public final void destroy() {
        this.update();
        OverlayRenderer.getInstance().init();
    }

    /**
     * Releases the unit to ObjectPool2 only if it is present; the key is removed either way.
     */
    public final void removeObject(final int key) {
        final Object obj = WorldState.objects.getByKey(key);
        if (obj != null) {
            ObjectPool2.release(obj);
        }
        WorldState.objects.removeKey(key);
    }

    public final void update() {
        // The focus is updated before syncView, so the view uses its new state, and it is added to
        // the display list first.
        this.displayList.clear();
        if (WorldState.focus != null) {
            WorldState.focus.update();
        }
        WorldState.scene.level.syncView();
        if (WorldState.focus != null) {
            this.addOverlay(WorldState.focus);
        }
        // Counts only visible on-screen mode-2 units. Once the count passes
        // GameConfig2.levelTable[difficulty], further ones are still updated but not drawn; with a
        // limit of 5, the sixth such unit and later ones are skipped.
        int limit = 0;
        for (int count = WorldState.objects.size(), i = 0; i < count; ++i) {
            final Unit unit = (Unit)WorldState.objects.valueAt(i);
            if (unit.mode != 1) {
                unit.update();
                if (unit.visible && unit.isOnScreen()) {
                    boolean skip = false;
                    if (unit.mode == 2) {
                        ++limit;
                        if (limit > GameConfig2.levelTable[GameConfig2.difficulty]) {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        this.addOverlay(unit);
                    }
                }
            }
        }
        // Sprites run after the scene collects its visible sprites, and the resource pool ticks
        // before effects are updated and added.
        WorldState.scene.collectVisibleSprites();
        for (int count = WorldState.sprites.size(), i = 0; i < count; ++i) {
            ((Sprite)WorldState.sprites.valueAt(i)).runOnce();
        }
        WorldState.resourceCache.tick();
        for (int count = WorldState.effects.size(), i = 0; i < count; ++i) {
            final SignObject effect = (SignObject)WorldState.effects.get(i);
            effect.update();
            if (effect.visible && effect.isOnScreen()) {
                this.addOverlay(effect);
            }
        }
    }

    public final void removeSprite(final int key) {
        WorldState.sprites.removeKey(key);
    }
}
