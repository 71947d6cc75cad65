package unnamed;

import main.GameMain;

/**
 * data on each slot
 */
class PoolEntry {

	int key; 		
	private PacketBuffer buffer;
	/**
	 * total block size of data being sent in this slot.
	 */
	private int total;				
	private int received;
	final SlotPool pool;

	PoolEntry(SlotPool pool, int key) {
		this.pool = pool;
		this.key = -1; 				
		buffer = new PacketBuffer();
		this.key = key;
	}

	public void begin(int size) {
		total = size;
		received = 0;
		buffer.clear();
		buffer.allocate(size); 
		buffer.markStart();
	}

	public void write(PacketBuffer source, int offset, int amount) {
		// Chunks are placed by offset rather than appended. received only sums amounts, so a
		// repeated chunk counts twice toward total.
		buffer.rewind();
		buffer.seek(offset);
		int i = amount;
		while (i-- > 0) {
			buffer.writeByte(source.read());
		}

		received += amount;
		// On completion the block goes to the scene handler, the handler is pointed back at the
		// shared receive buffer, and the slot is freed.
		if (received >= total) {
			buffer.rewind();
			buffer.seek((int) total);
			buffer.finishPacket();
			GameMain.sceneHandler.handlePacket(buffer);
			buffer.clear();
			GameMain.sceneHandler.currentBuffer = ConnectionManager.recvBuffer;
			key = -1;
		}
	}
}
