/*
 * Singleton pool of ScriptedSprite effects in which the first count slots are the active ones.
 * Callers take a sprite from nextFree and activate it with an acquire method, which raises count.
 * tick updates each active sprite and disposes the finished ones by swapping them behind the
 * active range. It then passes the on-screen survivors to the viewport as overlays. compact,
 * releaseFor and releaseAll dispose sprites by condition, by owner or all at once.
 */
package unnamed;

import main.GameMain;

public class ObjectPool {
	private static ObjectPool instance;
	public short count;
	/**
	 * Slots 0 to count-1 are active and slots from count on are reusable; the array starts with 20
	 * prebuilt sprites.
	 */
	public ScriptedSprite[] items = new ScriptedSprite[20];

	private ObjectPool() {
		for (int i = 0; i < items.length; ++i) {
			items[i] = new ScriptedSprite();
		}
	}

	public static ObjectPool getInstance() {
		if (instance == null) {
			instance = new ObjectPool();
		}
		return instance;
	}

	/**
	 * Should be given the sprite nextFree just returned, because raising count marks the slot at
	 * the old count as active whatever sprite is passed.
	 */
	public ScriptedSprite acquire(ScriptedSprite sprite) {
		++count;
		sprite.start();
		return sprite;
	}

	public ScriptedSprite acquireWith(ScriptedSprite sprite, ScriptRunner context) {
		++count;
		sprite.container = context;
		sprite.start();
		return sprite;
	}

	/**
	 * Matching sprites are disposed but stay in the active range, and count is unchanged.
	 */
	public void releaseFor(Unit unit) {
		for (int i = 0; i < count; ++i) {
			if (items[i] != null && unit == items[i].parent) {
				items[i].disposeSprite();
			}
		}
	}

	/**
	 * When full, the array grows to count + 5 slots, so 20 slots with count 20 become 25. An empty
	 * slot at count is filled. The returned sprite is not counted as active until an acquire
	 * method runs.
	 */
	public ScriptedSprite nextFree() {
		if (count >= items.length) {
			ScriptedSprite[] grown = new ScriptedSprite[count + 5];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		if (items[count] == null) {
			items[count] = new ScriptedSprite();
		}
		return items[count];
	}

	/**
	 * Calls update and sets state2 to 1 in place of start; count still rises.
	 */
	public ScriptedSprite acquireFixed(ScriptedSprite sprite) {
		++count;
		sprite.update();
		sprite.state2 = 1;
		return sprite;
	}

	/**
	 * A sprite is kept only if loop2[0] is 2 and anchorA is in mode 1, or in mode 5 with a Chaser
	 * owner in mode 1. Every other active sprite is disposed and moved behind the active range.
	 */
	public void compact() {
		for (int i = 0; i < count; ++i) {
			if (items[i] != null && (items[i].loop2[0] != 2 || items[i].anchorA == null
					|| items[i].anchorA.mode != 1 && (items[i].anchorA.mode != 5
					|| ((Chaser) items[i].anchorA).owner.mode != 1))) {
				items[i].disposeSprite();
				// swap the released sprite behind the active range
				ScriptedSprite released = items[i];
				items[i] = items[count - 1];
				items[count - 1] = released;
				// Stepping i back rechecks the sprite that was just swapped into this slot.
				--i;
				--count;
			}
		}
	}

	/**
	 * Disposes each active sprite without resetting count, so they remain in the active range.
	 */
	public void releaseAll() {
		for (int i = 0; i < count; ++i) {
			if (items[i] != null) {
				items[i].disposeSprite();
			}
		}
	}

	public void tick() {
		int visibleIndex = 0;
		for (int i = 0; i < count; ++i) {
			// A sprite whose update returns false is disposed and swapped behind the active range,
			// and i is stepped back to process the sprite moved into its place.
			if (!items[i].update()) {
				// A parent in mode 6 is reset to action 0 when its effect ends.
				if (items[i].parent != null && items[i].parent.mode == 6) {
					items[i].parent.setAction(0);
				}
				items[i].disposeSprite();
				ScriptedSprite finished = items[i];
				items[i] = items[count - 1];
				items[count - 1] = finished;
				--i;
				--count;
			} else {
				items[i].advance();
				items[i].resetFrame();
			}
		}
		// Runs after all removals, so only surviving sprites are offered to the viewport.
		for (; visibleIndex < count; ++visibleIndex) {
			if (items[visibleIndex].isOnScreen()) {
				GameMain.viewport.addOverlay(items[visibleIndex]);
			}
		}
	}
}
