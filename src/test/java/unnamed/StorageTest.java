/*
 * Before each test a Probe activity is created so that RecordStore and the assets are set up. The
 * tests cover RecordStore's add, update, read, close and delete rules and RecordStoreUtil's
 * one-record wrapper. They check that StringKeyTable loads the bundled gameres_HEAD.ini, saves
 * edits to the store and rejects unsuitable stored copies. They also cover ResourceLoader's
 * id-to-string lookup and GzipInflater against streams written by java.util.zip.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.microedition.midlet.MIDlet;
import launch.HostRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The record store, the resource index kept in it, and the gzip reader of packed resources. */
@RunWith(HostRunner.class)
public class StorageTest {
	/** A MIDlet that starts nothing: its onCreate only points RecordStore and the assets at it. */
	public static class Probe extends MIDlet {
		public void startApp() {}
		public void pauseApp() {}
		public void destroyApp(boolean unconditional) {}
	}

	@Before
	public void setUp() {
		// Creating the activity runs MIDlet's onCreate, which the tests need before opening a
		// store or an asset.
		Robolectric.buildActivity(Probe.class).create();
	}

	@Test
	public void recordsAreAddedReadAndKeptAcrossOpens() throws Exception {
		// A missing store fails to open when create is false.
		assertThrows(RecordNotFoundException.class, () -> RecordStore.open("t1", false));
		RecordStore rs = RecordStore.open("t1", true);
		// Offset 1 and length 2 store bytes {1, 2}, and record ids start at 1.
		assertEquals(1, rs.addRecord(new byte[] {9, 1, 2, 9}, 1, 2));
		assertEquals(2, rs.addRecord(new byte[] {7}, 0, 1));
		assertEquals(3, rs.getNextId());
		rs.updateRecord(2, new byte[] {5, 6, 7}, 0, 3);
		rs.close();
		// Once closed, the same instance refuses reads.
		assertThrows(RecordStoreClosedException.class, () -> rs.getRecord(1));

		RecordStore again = RecordStore.open("t1", false);
		assertEquals(2, again.getNumRecords());
		assertArrayEquals(new byte[] {1, 2}, again.getRecord(1));
		assertArrayEquals(new byte[] {5, 6, 7}, again.getRecord(2));
		// Id 3 was never added and getRecordSize gives 0 for it, while id 0 throws.
		assertEquals(0, again.getRecordSize(3));
		assertThrows(InvalidRecordIdException.class, () -> again.getRecord(0));
		again.close();

		RecordStore.delete("t1");
		assertThrows(RecordNotFoundException.class, () -> RecordStore.open("t1", false));
		// Deleting a store that no longer exists throws as well.
		assertThrows(RecordNotFoundException.class, () -> RecordStore.delete("t1"));
	}

	@Test
	public void storeUtilKeepsOnePayloadInRecordOne() throws Exception {
		// null stands for a store that does not exist.
		assertNull(RecordStoreUtil.readStore("t2"));
		RecordStoreUtil.writeStore("t2", new byte[] {1, 2, 3});
		// The second write replaces the payload instead of adding a record, so only one record
		// remains.
		RecordStoreUtil.writeStore("t2", new byte[] {4});
		assertArrayEquals(new byte[] {4}, RecordStoreUtil.readStore("t2"));
		RecordStore rs = RecordStore.open("t2", false);
		assertEquals(1, rs.getNumRecords());
		rs.close();
		RecordStoreUtil.deleteStore("t2");
		assertNull(RecordStoreUtil.readStore("t2"));
	}

	@Test
	public void indexLoadsTheBundledFileAndKeepsEditsInTheStore() throws Exception {
		// The asset is read here as an int revision and a short count, then per entry a UTF name,
		// an int value, a boolean persistent flag and an int that is not checked.
		DataInputStream in = new DataInputStream(MIDlet.activity.getAssets().open("gameres_HEAD.ini"));
		int revision = in.readInt();
		int n = in.readShort();
		String[] names = new String[n];
		StringKeyTable t = new StringKeyTable();
		t.load();
		assertEquals(revision, t.getRevision());
		for (int i = 0; i < n; i++) {
			names[i] = in.readUTF();
			assertEquals(names[i], in.readInt(), t.getValue(names[i]));
			assertEquals(names[i], in.readBoolean(), t.isPersistent(names[i]));
			in.readInt();
		}
		// An unknown name gives -1.
		assertEquals(-1, t.getValue("absent.png"));

		// More keys than the 20 spare slots, so the table grows while they go in.
		t.remove(names[0]);
		for (int i = 0; i < 30; i++) {
			t.put("k" + i + ".png", 100 + i, i % 2 == 0, i);
		}
		// save writes to the record store, so the new table's load must see these edits over the
		// bundled file.
		t.save();

		StringKeyTable back = new StringKeyTable();
		back.load();
		assertEquals(revision, back.getRevision());
		assertFalse(back.containsKey(names[0]));
		assertTrue(back.containsKey(names[n - 1]));
		for (int i = 0; i < 30; i++) {
			assertEquals(100 + i, back.getValue("k" + i + ".png"));
			assertEquals(i % 2 == 0, back.isPersistent("k" + i + ".png"));
		}
	}

	@Test
	public void indexDropsStaleForeignOrBrokenStoredCopies() throws Exception {
		int bundled = new DataInputStream(MIDlet.activity.getAssets().open("gameres_HEAD.ini")).readInt();
		// Three stored copies, all replaced by the bundled index: an older revision, a newer
		// revision with another tag, and a newer one with the same tag but a -1 value for b.png.
		String[] tags = {"0.0.20", "0.0.19", "0.0.20"};
		int[] revisions = {bundled - 1, bundled + 1, bundled + 1};
		for (int c = 0; c < 3; c++) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Stored layout: a UTF tag followed by the same layout as the bundled file.
			out.writeUTF(tags[c]);
			out.writeInt(revisions[c]);
			out.writeShort(2);
			out.writeUTF("a.png");
			out.writeInt(3);
			out.writeBoolean(false);
			out.writeInt(10);
			out.writeUTF("b.png");
			out.writeInt(c == 2 ? -1 : 4);
			out.writeBoolean(false);
			out.writeInt(10);
			RecordStoreUtil.writeStore(GameConfig.resVersionFile, bos.toByteArray());
			StringKeyTable t = new StringKeyTable();
			t.load();
			assertEquals("case " + c, bundled, t.getRevision());
			assertFalse("case " + c, t.containsKey("a.png"));
			// 14_common.f comes from the bundled index, showing it was loaded instead of the
			// stored copy.
			assertTrue("case " + c, t.containsKey("14_common.f"));
		}
	}

	@Test
	public void stringTableFindsEveryKeyOfALargeTable() throws Exception {
		int n = 20000;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Layout: a short count of int ids, then a short count of UTF strings paired with them by
		// position; 20000 still fits a signed short.
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			out.writeInt(i * 3);
		}
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			out.writeUTF("s" + i);
		}
		ResourceLoader.loadStringTable(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		for (int i = 0; i < n; i++) {
			assertEquals("s" + i, ResourceLoader.getString(i * 3));
		}
		// Id 1 lies between stored ids 0 and 3 and gives the empty string.
		assertEquals("", ResourceLoader.getString(1));
	}

	@Test
	public void gzipInflaterReadsWhatGzipOutputStreamWrites() throws Exception {
		Random r = new Random(7);
		// Runs of 1 to 300 bytes repeat at near and far distances, so matches of all lengths occur.
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 200000) {
			// from lies 300 plus up to 399 or 31999 chars behind the end. Until the text is long
			// enough it is negative and nothing is copied, and from + 1 + 299 never passes the
			// end.
			int from = sb.length() - 300 - r.nextInt(r.nextBoolean() ? 400 : 32000);
			sb.append(from < 0 ? "" : sb.substring(from, from + 1 + r.nextInt(300)));
			sb.append((char) r.nextInt(256));
		}
		byte[] text = sb.toString().getBytes("ISO-8859-1");
		byte[] noise = new byte[150000];
		r.nextBytes(noise);
		// Empty input, a short repetitive one with bytes above 0x7f, the long repetitive text and
		// incompressible noise.
		byte[][] inputs = {new byte[0], "\u00e9abcabcabcabc\u00ff".getBytes("ISO-8859-1"), text, noise};
		for (byte[] data : inputs) {
			// NO_COMPRESSION yields stored blocks, the default level compressed ones.
			for (int level : new int[] {Deflater.DEFAULT_COMPRESSION, Deflater.NO_COMPRESSION}) {
				assertArrayEquals(data, GzipInflater.inflate(gzip(data, level)));
			}
		}
		// A file name in the header (flag 8) is skipped.
		byte[] plain = gzip(text, Deflater.BEST_COMPRESSION);
		byte[] named = new byte[plain.length + 4];
		System.arraycopy(plain, 0, named, 0, 10);
		System.arraycopy("n.u\0".getBytes(), 0, named, 10, 4);
		System.arraycopy(plain, 10, named, 14, plain.length - 10);
		// The 10-byte header is kept, the zero-terminated name is spliced in after it, and the
		// flag byte at index 3 is set to 8.
		named[3] = 8;
		assertArrayEquals(text, GzipInflater.inflate(named));
		// Zeroing the first gzip magic byte must make inflate throw.
		plain[0] = 0;
		assertThrows(IOException.class, () -> GzipInflater.inflate(plain));
	}

	private static byte[] gzip(byte[] data, int level) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// GZIPOutputStream has no level argument, so the subclass sets it on the protected
		// Deflater def.
		GZIPOutputStream out = new GZIPOutputStream(bos) {
			{
				def.setLevel(level);
			}
		};
		out.write(data);
		out.close();
		return bos.toByteArray();
	}
}
