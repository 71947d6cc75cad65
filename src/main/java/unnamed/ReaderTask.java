package unnamed;

/**
 * Polls the connection for incoming bytes until it is told to stop.
 */
class ReaderTask implements Runnable {
	public volatile boolean stopRequested;
	public boolean finished;
	final ConnectionManager manager;

	ReaderTask(ConnectionManager manager) {
		this.manager = manager;
	}

	public void stop() {
		stopRequested = true;
	}

	@Override
	public void run() {
		// Resetting at start means a new connection never resumes a partial frame.
		manager.resetHeader();
		while (!stopRequested) {
			manager.readAvailable();
			try {
				// The stop flag is checked only between polls, at most every 80 ms plus read time.
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finished = true;
	}
}
