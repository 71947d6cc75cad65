/*
 * Keeps one shared socket connection to the game server and moves bytes between it and the two
 * static buffers. connect tears down any old link, opens a new one through open, and starts a
 * ReaderTask and a WriterTask on their own threads. The reader calls readAvailable, which passes
 * each byte to onByte to split the stream into length-prefixed packets committed to recvBuffer.
 * The writer calls flushOutput to drain sendBuffer. Any I/O failure sets failed and goes through
 * onError to disconnect, which stops both tasks and clears both buffers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import main.GameMain;

public class ConnectionManager {
	private static ConnectionManager instance;
	private SocketConnection connection = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private ReaderTask reader = new ReaderTask(this);
	private WriterTask writer = new WriterTask(this);
	/**
	 * Counts up from -4 so it reaches 0 after the fourth header byte; values of 0 or below mean
	 * the length header is still being read, and positive values count body bytes.
	 */
	private int headerPos = -4;
	private int frameLength;
	private int pendingAction = -1;
	public static ChunkedByteStream sendBuffer = new ChunkedByteStream();
	public static ChunkedByteStream recvBuffer = new ChunkedByteStream();
	public static boolean connected = false;
	public static boolean failed = false;

	public String address;
	private byte[] emptyBuffer = new byte[0];

	private ConnectionManager() {
	}

	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	/**
	 * Header bytes 00 00 00 05 give frameLength 5, and the fifth body byte finishes the packet.
	 * With a length of 0 the fourth header byte finishes it. Header bytes are stored in recvBuffer as
	 * well.
	 */
	private void onByte(int value) {
		recvBuffer.writeByte(value);
		this.headerPos++;
		if (this.headerPos <= 0) {
			// 前四个字节是头部里面的长度
			frameLength = frameLength << 8 | value & 255;
		}
		if (this.headerPos >= 0 && this.headerPos >= frameLength) {
			// 整个包接收完整
			recvBuffer.commit();
			resetHeader(); // 接收一个包结束后重置头部
		}
	}

	/**
	 * Login is always sent first, then the action set by connectWithAction; the field is reset to
	 * -1 so a later call sends only the login.
	 */
	private void runPendingAction() {
		GameMain.sceneHandler.sendLogin();
		switch (pendingAction) {
		case 0:
			ResourceLoadScreen.getInstance().setState(2);
			break;
		case 1:
			GameMain.sceneHandler.sendSaveRequest();
			break;
		case 2:
			GameMain.uiManager.loadScript("s40.s");
			break;
		default:
			break;
		}

		pendingAction = -1;
	}

	/**
	 * 重置头部
	 */
	final void resetHeader() {
		this.headerPos = -4;
		frameLength = 0;
	}

	/**
	 * 连接制定游戏服务器
	 * @param addr
	 */
	public void connect(String addr) {
		// A live link to the same address is kept, and only the login and pending action are
		// replayed.
		if (connected && address != null && address.equals(addr)) {
			runPendingAction();
		} else {
			address = addr;
			disconnect();
			open();
			GameMain.sceneHandler.reset();
			if (connected) {
				// 创建读写数据线程
				writer = new WriterTask(this);
				reader = new ReaderTask(this);
				new Thread(reader).start();
				new Thread(writer).start();
			}
		}
	}

	public void connectWithAction(String addr, int action) {
		pendingAction = action;
		connect(addr);
	}

	/**
	 * 连接服务器
	 */
	public synchronized void open() {
		if (!connected) {
			try {
				if (address != null) {
					failed = false;
					connection = SocketFactory.open(address);
					if (connection == null) { // 服务器套接字为空
						connected = false;
					} else {
						// 最大接收数据缓冲字节数 
						connection.sendByte((byte)3, 10240);
						// 最大发送数据缓冲字节数
						connection.sendByte((byte)4, 512);
						input = connection.openInput();
						output = connection.openOutput();
						connected = true;
						runPendingAction();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				connected = false;
			}
		}
	}

	public void flushOutput() {
		try {
			if (ConnectionManager.sendBuffer.drainTo(output)) {
				output.flush();
			}
		} catch (Exception e1) {
			failed = true;
			writer.stopRequested = true;
			onError();
		}
	}

	public void readAvailable() {
		try {
			// Reads only the bytes already reported as available, so the reader thread does not
			// block on the socket.
			int length = input.available();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					onByte(input.read());
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			failed = true;
			reader.stopRequested = true;
			onError();
		}
	}

	public void onError() {
		disconnect();
	}

	public final synchronized void disconnect() {
		connected = false;
		try {
			if (connection != null) {
				writer.stop();
				reader.stop();
				// The pause is longer than the reader's 80 ms and the writer's 100 ms poll
				// intervals, so both loops can see their stop flags before the streams close.
				Thread.sleep(120);
				if (input != null) {
					input.close();
					input = null;
				}

				if (output != null) {
					output.close();
					output = null;
				}

				connection.close();
				connection = null;
				// 清空缓存
				sendBuffer.clear();
				recvBuffer.clear();
			}
		} catch (Exception ex) {

		}
	}

	public boolean isConnected() {
		return connected;
	}
}
