/*
 * Hash map keyed by non-negative int hashes, with object keys reduced to hashCode alone, so two
 * objects with equal hash codes share one entry. Entries sit in slots with chained buckets and a
 * doubly linked insertion order held in the links array. first and last store slot * 4 offsets
 * into links, not slot numbers. Replacing an existing key moves it to the end of that order, so
 * removeFirst drops the least recently written entry. Capacity grows by 20 slots at a time, and
 * every bucket chain is rebuilt because buckets depend on hash % capacity.
 */
package unnamed;

public class IntHashMap2 {

	protected int count;

    private int capacity;

	/**
	 * Stored hash per slot, with the 1234567890 marker for free slots.
	 */
	public int[] hashes;

	// four shorts per slot: next in bucket chain, bucket head, previous and next in insertion order
	public short[] links;

	public Object[] values;

	public int first;

	public int last;

	/**
	 * Equals capacity, so the map grows once it is full.
	 */
	protected int threshold;

	public IntHashMap2() {
		this(11);
	}

	public IntHashMap2(final int capacity) {
		this.capacity = (capacity <= 0) ? 11 : capacity;
		this.hashes = new int[this.capacity];
		this.links = new short[(this.capacity << 2)];
		this.values = new Object[this.capacity];
		for (int i = 0; i < this.capacity; ++i) {
			this.links[i << 2] = this.links[(i << 2) + 1] = (this.links[(i << 2) + 2] = this.links[(i << 2) + 3] = -1);
			// 1234567890 marks a free slot
			this.hashes[i] = 1234567890;
		}
		this.first = -1;
		this.last = -1;
		// The factor 100 / 100 keeps the threshold equal to the capacity.
		this.threshold = this.capacity * 100 / 100;
	}

	public Object get(final Object key) {
		return (key == null) ? null : this.getByHash(key.hashCode());
	}

	/**
	 * Drops all arrays and sets the capacity to 0; lookups then return -1 early, and the next
	 * insert goes through assureCapacity's null branch, which requests 20 slots.
	 */
	public void clear() {
		this.hashes = null;
		this.links = null;
		this.capacity = this.threshold = (this.count = 0);
		this.first = (this.last = -1);
		if (this.values != null) {
			for (int i = 0; i < this.values.length; ++i) {
				this.values[i] = null;
			}
			this.values = null;
		}
	}

	/**
	 * Unlinks the entry from its bucket chain first, then from the insertion list, fixing first
	 * and last when it was at either end.
	 */
	public void removeByHash(final int id) {
		final int hash = id & Integer.MAX_VALUE;
		final int index;
		if ((index = this.indexOfHash(hash)) == -1) {
			return;
		}
		// The bucket head is stored in field 1 of the slot whose number equals the bucket.
		int p = this.links[(hash % this.capacity << 2) + 1];
		if (this.hashes[p >> 2] != hash) {
			int next;
			for (; this.links[p] != -1; p = next) {
				next = this.links[p];
				if (this.hashes[next >> 2] == hash) {
					if (p != -1 && next != -1) {
						this.links[p] = this.links[next];
						this.links[next] = -1;
					}
					break;
				}
			}
		} else {
			this.links[(hash % this.capacity << 2) + 1] = this.links[p];
			this.links[p] = -1;
		}
		this.hashes[index] = 1234567890;
		this.values[index] = null;
		final short pp;
		// A previous link of -1 means the entry was first, so first moves to its successor.
		if ((pp = this.links[(index << 2) + 2]) != -1) {
			this.links[pp + 3] = this.links[(index << 2) + 3];
			if (this.last == index << 2) {
				this.last = pp;
			} else {
				this.links[this.links[(index << 2) + 3] + 2] = pp;
			}
		} else {
			this.first = this.links[(index << 2) + 3];
			if (this.last == index << 2) {
				this.last = -1;
			} else {
				this.links[this.links[(index << 2) + 3] + 2] = -1;
			}
		}
		this.links[(index << 2) + 2] = (this.links[(index << 2) + 3] = -1);
		--this.count;
	}

	/**
	 * New keys take the highest-numbered free slot, join the end of the insertion order and are
	 * appended to their bucket chain. An existing key gets its value replaced and is moved to the
	 * end of the order.
	 */
	protected void putByHash(final int id, final Object value) {
		final int idx;
		if ((idx = this.indexOfHash(id)) == -1) {
			if (this.count >= this.threshold) {
				this.assureCapacity();
			}
			final int hash = id & Integer.MAX_VALUE;
			for (short k = (short) this.capacity; --k >= 0; ) {
				if (this.hashes[k] == 1234567890) {
					this.hashes[k] = hash;
					this.values[k] = value;
					if (this.first == -1) {
						this.first = k << 2;
						this.links[(k << 2) + 2] = -1;
					}
					if (this.last != -1) {
						this.links[this.last + 3] = (short) (k << 2);
						this.links[(k << 2) + 2] = (short) this.last;
					}
					this.last = k << 2;
					final int p = (this.hashes[k] & Integer.MAX_VALUE) % this.capacity << 2;
					if (this.links[p + 1] == -1) {
						this.links[p + 1] = (short) (k << 2);
					} else {
						short p2 = this.links[p + 1];
						while (this.links[p2] != -1) {
							p2 = this.links[p2];
						}
						this.links[p2] = (short) (k << 2);
					}
					break;
				}
			}
			++this.count;
		} else {
			this.values[idx] = null;
			this.values[idx] = value;
			// An entry that is already last keeps its place.
			if (this.links[(idx << 2) + 3] != -1) {
				final short pp;
				if ((pp = this.links[(idx << 2) + 2]) != -1) {
					this.links[pp + 3] = this.links[(idx << 2) + 3];
					this.links[this.links[(idx << 2) + 3] + 2] = pp;
				} else {
					this.first = this.links[(idx << 2) + 3];
					this.links[this.links[(idx << 2) + 3] + 2] = -1;
				}
				this.links[this.last + 3] = (short) (idx << 2);
				this.links[(idx << 2) + 2] = (short) this.last;
				this.links[(idx << 2) + 3] = -1;
				this.last = idx << 2;
			}
		}
	}

	public void put(final Object key, final Object value) {
		if (key == null) {
			return;
		}
		this.putGrowing(key.hashCode(), value);
	}

	public Object getByHash(final int id) {
		final int idx = this.indexOfHash(id);
		return (idx == -1) ? null : this.values[idx];
	}

	/**
	 * Removes the oldest entry in insertion order; does nothing when the map is empty.
	 */
	public void removeFirst() {
		if (this.first != -1) {
			this.removeByHash(this.hashes[this.first >> 2]);
		}
	}

	public void putGrowing(final int id, final Object value) {
		if (this.count > this.threshold) {
			this.assureCapacity();
		}
		this.putByHash(id, value);
	}

	public boolean containsKey(final Object key) {
		return key != null && this.containsHash(key.hashCode());
	}

	/**
	 * Grows the arrays by 20 slots, marks the new slots free and resets their links. It then
	 * clears only the chain fields of every slot, keeping the insertion links, and rebuilds the
	 * buckets for the new modulus. Offsets are shorts, so slot * 4 must fit in a short.
	 */
	protected final void assureCapacity() {
		if (this.hashes == null) {
			this.hashes = ArrayUtils.resizeCopy(this.hashes, 20);
			this.values = ArrayUtils.resizeCopy(this.values, 20);
			this.links = ArrayUtils.resizeCopy(this.links, 80);
		} else {
			this.hashes = ArrayUtils.resizeCopy(this.hashes, this.hashes.length + 20);
			this.values = ArrayUtils.resizeCopy(this.values, this.values.length + 20);
			this.links = ArrayUtils.resizeCopy(this.links, this.links.length + 80);
		}
		for (int k = this.capacity; k < this.hashes.length; ++k) {
			this.hashes[k] = 1234567890;
		}
		for (int j = this.capacity * 4; j < this.links.length; ++j) {
			this.links[j] = -1;
		}
		this.threshold = (this.capacity += 20) * 100 / 100;
		for (int i = 0; i < this.capacity; ++i) {
			this.links[i << 2] = (this.links[(i << 2) + 1] = -1);
		}
		// rebuild the bucket chains for the new capacity
		for (int i = 0; i < this.capacity; ++i) {
			if (this.hashes[i] != 1234567890) {
				final int p = (this.hashes[i] & Integer.MAX_VALUE) % this.capacity << 2;
				if (this.links[p + 1] == -1) {
					this.links[p + 1] = (short) (i << 2);
				} else {
					short p2 = this.links[p + 1];
					while (this.links[p2] != -1) {
						p2 = this.links[p2];
					}
					this.links[p2] = (short) (i << 2);
				}
			}
		}
	}

	public boolean containsHash(final int id) {
		return this.indexOfHash(id) != -1;
	}

	public int size() {
		return this.count;
	}

	/**
	 * Walks the bucket chain through field 0 until a stored hash matches; returns the slot number,
	 * or -1 when not found.
	 */
	public int indexOfHash(final int id) {
		if (this.capacity == 0) {
			return -1;
		}
		final int hash = id & Integer.MAX_VALUE;
		short p;
		if ((p = this.links[(hash % this.capacity << 2) + 1]) == -1) {
			return -1;
		}
		if (this.hashes[p >> 2] == hash) {
			return p >> 2;
		}
		do {
			if (this.links[p] == -1) {
				return -1;
			}
			p = this.links[p];
		} while (this.hashes[p >> 2] != hash);
		return p >> 2;
	}
}
