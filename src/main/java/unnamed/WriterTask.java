package unnamed;

/**
 * Flushes the send buffer every 100ms until it is told to stop.
 */
class WriterTask implements Runnable {
	public volatile boolean stopRequested;
	public boolean finished;
	final ConnectionManager manager;

	WriterTask(ConnectionManager manager) {
		this.manager = manager;
	}

	public void stop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			// Each pass writes whatever sendBuffer holds. A failure sets stopRequested through
			// flushOutput.
			manager.flushOutput();
			try {
				// disconnect waits 120 ms, longer than this 100 ms sleep.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		//last forced clear, for safe.
		manager.flushOutput();
		finished = true;
	}
}
