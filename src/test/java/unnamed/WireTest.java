/*
 * The tests exercise the framing of ConnectionManager's static send and receive buffers and
 * PacketHandler's use of them. Outgoing packets are checked from newPacket through sendPacket to
 * drainTo, and typed reads are checked within frame bounds. ConnectionManager.readAvailable is fed
 * bytes through its private input stream, and PacketHandler.receive is run for fragment reassembly
 * and heartbeat timing. Because all this state is static or a singleton, reset clears it after
 * each test. The helpers at the end build big-endian frames with DataOutputStream.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import main.GameMain;
import org.junit.After;
import org.junit.Test;

/** The wire: frames are int32 length (4 + payload), int32 opcode, payload, big-endian. */
public class WireTest {
	private final PacketHandler handler = PacketHandler.getInstance();
	/**
	 * Both are the shared static buffers, hence the clearing in reset.
	 */
	private final ChunkedByteStream out = ConnectionManager.sendBuffer, in = ConnectionManager.recvBuffer;

	@After
	public void reset() throws Exception {
		out.clear();
		in.clear();
		handler.reset();
		ConnectionManager.connected = false;
		GameMain.sceneHandler = null;
		GameMain.lastFrameTime = 0;
		// Drops the stream a feed installed so no later test reads it.
		field(ConnectionManager.class, "input").set(ConnectionManager.getInstance(), null);
	}

	@Test(timeout = 10000)
	public void packetIsLengthOpcodePayloadAndOnlyCommittedBytesLeave() throws Exception {
		out.writeBytes(new byte[1022]);
		out.commit();
		drain(out); // the next length placeholder straddles two chunks
		byte[] big = new byte[1100];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 7);
		// newPacket starts a 1037 frame in the send buffer and sendPacket completes it, so the
		// drained bytes equal frame(1037, ...).
		ChunkedByteStream p = handler.newPacket(1037);
		p.writeString("ab中");
		p.writeInt(-2);
		p.writeBytes(big);
		handler.sendPacket(p);
		handler.newPacket(1012); // still being built: stays behind
		assertArrayEquals(frame(1037, "ab中", -2, big), drain(out));
		// Nothing committed is left, so drainTo reports false.
		assertFalse(out.drainTo(new DataOutputStream(new ByteArrayOutputStream())));
		// Sending the buffer itself completes the open 1012 frame with an empty payload.
		handler.sendPacket(out);
		assertArrayEquals(frame(1012), drain(out));
	}

	@Test(timeout = 10000)
	public void readsAreBigEndianUtf8AndStopAtTheFrameEnd() throws Exception {
		ChunkedByteStream s = new ChunkedByteStream();
		s.writeString("😀!"); // four UTF-8 bytes outside the BMP
		// Raw bytes already encoded: a UTF string, -1 and -2 read back as the short -2, an int and
		// a long.
		s.writeBytes(bytes("Aé中", new byte[] { -1, -2 }, 0x80000001, 0x180000000L));
		// a frame of 6 bytes read as two ints, then the next frame
		s.writeBytes(bytes(6, 1234, new byte[] { 1, 2 }, 4, 77));
		// Written bytes stay invisible until commit.
		assertFalse(s.hasData());
		s.commit();
		assertEquals("😀!", s.readString());
		assertEquals("Aé中", s.readString());
		assertEquals(-2, s.readShort());
		assertEquals(0x80000001, s.readInt());
		assertEquals(0x180000000L, s.readLong());
		s.beginFrame();
		assertEquals(1234, s.readInt());
		assertEquals(0x01020000, s.readInt()); // past the end reads 0 and consumes nothing
		// Reading 4 bytes with 2 left leaves frameRemaining at -2.
		assertTrue(s.frameRemaining < 0);
		// endFrame still lands on the next frame's length, as the 77 read next shows.
		s.endFrame();
		s.beginFrame();
		assertEquals(77, s.readInt());
		s.endFrame();
		assertFalse(s.hasData());
	}

	@Test(timeout = 10000)
	public void connectionCommitsWholeFramesOnly() throws Exception {
		ConnectionManager cm = ConnectionManager.getInstance();
		cm.resetHeader();
		byte[] f1 = frame(4242, new byte[] { 9, 8 });
		byte[] f2 = frame(5078, new byte[380]); // length 00 00 01 80
		// The first feed holds all of f1 plus 2 of f2's 4 length bytes, and only f1 is committed.
		feed(cm, concat(f1, copy(f2, 0, 2)));
		assertArrayEquals(f1, drain(in));
		// Everything but f2's last byte still leaves it uncommitted; that byte completes it.
		feed(cm, copy(f2, 2, f2.length - 1));
		assertFalse(in.hasData());
		feed(cm, copy(f2, f2.length - 1, f2.length));
		assertArrayEquals(f2, drain(in));
	}

	@Test(timeout = 10000)
	public void receiveBracketsFramesAndReassemblesFragments() throws Exception {
		ConnectionManager.connected = true;
		GameMain.sceneHandler = handler; // PoolEntry hands a finished block to it; GameMain is not started
		byte[] block = frame(0xFFFFFF, 6, 50, 0, 0, 0, 1, new byte[] { 0x33 }); // starts slot 6
		// Each 0xFFFFFF frame carries ints as written here: a slot, the block's size, 0, a start,
		// 0, a byte count, then the bytes. The two slot-5 pieces, start 10 sent first and start 0
		// second, together make block.
		in.writeBytes(concat(
				// second part first, with 2 bytes its handler does not read
				frame(0xFFFFFF, 5, block.length, 0, 10, 0, block.length - 10, copy(block, 10, block.length), new byte[2]),
				frame(4242, new byte[3]), // ignored code
				frame(0xFFFFFF, 5, block.length, 0, 0, 0, 10, copy(block, 0, 10)),
				frame(0xFFFFFF, 7, 9, 0, 0, 0, 1, new byte[1])));
		in.commit();
		// One call handles all four frames.
		handler.receive(in);
		assertFalse(active(5)); // complete, slot freed
		assertTrue(active(6)); // the reassembled block was received as a frame
		assertTrue(active(7)); // the frame after the block is read from the connection again
		// After the block, the handler reads from the connection buffer again.
		assertSame(in, handler.reader);
		assertFalse(in.hasData());
		assertFalse(in.inFrame);
	}

	@Test(timeout = 10000)
	public void silenceFor30sSendsOneHeartbeatAndATimePacketRestartsIt() throws Exception {
		ConnectionManager.connected = true;
		// 31000 ms with nothing received counts as over 30 s of silence and sends one 1012; at
		// 40000 no second one follows.
		GameMain.lastFrameTime = 31000;
		handler.receive(in);
		assertArrayEquals(frame(1012), drain(out));
		GameMain.lastFrameTime = 40000;
		handler.receive(in);
		assertFalse(out.hasData());
		// The 6002 frame restarts the timer at 50000, so 79000 (29 s later) sends nothing and
		// 81000 (31 s later) sends 1012.
		in.writeBytes(frame(6002, 123456789L));
		in.commit();
		GameMain.lastFrameTime = 50000;
		handler.receive(in);
		GameMain.lastFrameTime = 79000;
		handler.receive(in);
		assertFalse(out.hasData());
		GameMain.lastFrameTime = 81000;
		handler.receive(in);
		assertArrayEquals(frame(1012), drain(out));
	}

	private static boolean active(int slot) throws Exception {
		// Reads PacketHandler's private clientState pool by reflection.
		return ((SlotPool) field(PacketHandler.class, "clientState").get(PacketHandler.getInstance())).isActive(slot);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void feed(ConnectionManager cm, byte[] b) throws Exception {
		field(ConnectionManager.class, "input").set(cm, new DataInputStream(new ByteArrayInputStream(b)));
		cm.readAvailable();
	}

	private static byte[] drain(ChunkedByteStream s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		s.drainTo(new DataOutputStream(b));
		return b.toByteArray();
	}

	/**
	 * The length counts the 4-byte opcode plus the payload, so frame(1012) is 00 00 00 04 00 00 03
	 * F4.
	 */
	private static byte[] frame(int opcode, Object... payload) throws IOException {
		byte[] p = bytes(payload);
		return bytes(4 + p.length, opcode, p);
	}

	/** Ints, longs, strings (u16 length + UTF-8) and raw bytes, big-endian. */
	private static byte[] bytes(Object... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (Object o : parts) {
			if (o instanceof Integer) d.writeInt((Integer) o);
			else if (o instanceof Long) d.writeLong((Long) o);
			else if (o instanceof String) d.writeUTF((String) o);
			else d.write((byte[]) o);
		}
		return b.toByteArray();
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		// Byte arrays fall through to the raw-write branch of bytes.
		return bytes((Object[]) parts);
	}

	private static byte[] copy(byte[] b, int from, int to) {
		return java.util.Arrays.copyOfRange(b, from, to);
	}
}
