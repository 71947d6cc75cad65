/*
 * Reassembles one block of data that arrives in pieces for a SlotPool slot. begin sizes and clears
 * the buffer and saves its start. Each write copies bytes at an offset from that start, and once
 * the counted bytes reach the total, the block is handed to sceneHandler and the slot is freed.
 */
package unnamed;

import main.GameMain;

/**
 * data on each slot
 */
class PoolEntry {

	int key; 		
	private ChunkedByteStream buffer;
	/**
	 * total block size of data being sent in this slot.
	 */
	private int total;				
	private int received;
	final SlotPool pool;

	PoolEntry(SlotPool pool, int key) {
		this.pool = pool;
		this.key = -1; 				
		buffer = new ChunkedByteStream();
		this.key = key;
	}

	public void begin(int size) {
		total = size;
		received = 0;
		buffer.clear();
		buffer.allocate(size); 
		buffer.save();
	}

	public void write(ChunkedByteStream source, int offset, int amount) {
		buffer.restore();
		buffer.skipWrite(offset);
		int i = amount;
		while (i-- > 0) {
			buffer.writeByte(source.read());
		}

		received += amount;
		if (received >= total) {
			buffer.restore();
			buffer.skipWrite((int) total);
			buffer.commit();
			GameMain.sceneHandler.receive(buffer);
			buffer.clear();
			// After delivery, sceneHandler reads from the shared receive buffer again.
			GameMain.sceneHandler.reader = ConnectionManager.recvBuffer;
			// A key of -1 marks the entry as free for SlotPool to reuse.
			key = -1;
		}
	}
}
