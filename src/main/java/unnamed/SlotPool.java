package unnamed;

/**
 * Reassembles blocks per slot id. An entry with key -1 is free and is reused before the array
 * grows.
 */
public class SlotPool {

	private PoolEntry[] slots = new PoolEntry[2];

	/**
	 * 找到或申请一个
	 */
	private PoolEntry findOrCreate(int key) {
		// An entry already holding the key wins over a free one, so feeds after start reach the
		// same entry.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].key == key) {
				return slots[i];
			}
		}
		// A slot is free if it was never created (null) or was released after completing (key -1).
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = new PoolEntry(this, key);
				return slots[i];
			} else if (slots[i].key == -1) {
				// 重用
				slots[i].key = key;
				return slots[i];
			}
		}
		//no more slots, expand
		PoolEntry[] expand = new PoolEntry[slots.length + 1];
		System.arraycopy(slots, 0, expand, 0, slots.length);
		expand[slots.length] = new PoolEntry(this, key);
		slots = expand;
		return slots[slots.length - 1];
	}

	/**
	 * 开始在槽位中接收一块数据
	 * @param slotId
	 * @param size
	 */
	public void start(int slotId, int size) {
		// Restarting an active slot discards whatever it had received.
		findOrCreate(slotId).begin(size);
	}

	/**
	 * 向槽位写入数据
	 * @param slotId
	 * @param source
	 * @param offset
	 * @param amount
	 */
	public void feed(int slotId, ChunkedByteStream source, int offset, int amount) {
		findOrCreate(slotId).write(source, offset, amount);
	}

	/**
	 * 
	 * @param key
	 * @return true  已分配  false 未分配
	 */
	public boolean isActive(int key) {
		// A completed entry is reset to key -1, so a finished block reports false.
		boolean found = false;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].key == key) {
				found = true;
				break;
			}
		}

		return found;
	}
}
