// Stand-in for the game server (not rebuilt): a plain local server on 127.0.0.1 that speaks the client's framing and answers every job's packets (version check, files from stubs/standin/data/, login, world, menus, chat, pay), keeping each packet it received.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Frames both ways: int length (4 + payload), int opcode, payload, big-endian; strings are a u16
 * byte count and UTF-8. Two listeners: the login port the client dials first, and a zone port that
 * the account answer (6506) sends the client on to. Files come from dataDir by name. Every packet
 * received is kept in {@link #received}.
 */
public class GameServer {
	/** The last server that start() made. */
	public static GameServer current;
	/** The data revision: a client below it is sent the data dir's files as index additions. */
	static final int REVISION = 2;

	public final int port;
	public final int zonePort;
	public final File dataDir;
	public final List<Packet> received = new ArrayList<Packet>();
	private final ServerSocket loginSocket;
	private final ServerSocket zoneSocket;
	private final List<Socket> clients = new ArrayList<Socket>();
	private volatile boolean running = true;
	/** Passwords by account name (from register), accounts logged in, characters by account, account by connection. */
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Set<String> loggedIn = new HashSet<String>();
	private final Map<String, List<String>> characters = new HashMap<String, List<String>>();
	private final Map<Socket, String> accountOf = new HashMap<Socket, String>();

	public GameServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		loginSocket = new ServerSocket(port, 8, local);
		zoneSocket = new ServerSocket(0, 8, local);
		this.port = loginSocket.getLocalPort();
		zonePort = zoneSocket.getLocalPort();
		accept(loginSocket);
		accept(zoneSocket);
		Thread clock = new Thread(new Runnable() {
			public void run() {
				// A time packet every 10 s keeps the client's 30 s and 60 s watch quiet.
				while (running) {
					sleep(10000);
					for (Socket s : clientsCopy()) {
						sendTime(s);
					}
				}
			}
		}, "standin-clock");
		clock.setDaemon(true);
		clock.start();
	}

	/** Starts a server, keeps it in {@link #current} and returns the bound port (port 0 picks one). */
	public static int start(int port, File dataDir) throws IOException {
		current = new GameServer(port, dataDir);
		return current.port;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6503;
		File data = new File(args.length > 1 ? args[1] : "stubs/standin/data");
		start(port, data);
		System.out.println("game server stand-in on 127.0.0.1:" + current.port + " (zone " + current.zonePort + "), data " + data);
		// its threads are daemons: run alone, it serves until stopped
		Thread.currentThread().join();
	}

	public void stop() {
		running = false;
		try {
			loginSocket.close();
			zoneSocket.close();
		} catch (IOException e) {
		}
		for (Socket s : clientsCopy()) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sends a packet to the client that connected last, as a server sends what nobody asked for. */
	public void push(int opcode, byte[] payload) throws IOException {
		List<Socket> list = clientsCopy();
		send(list.get(list.size() - 1), opcode, new Out().bytes(payload));
	}

	/** Opcodes received so far, in order. */
	public synchronized List<Integer> opcodes() {
		List<Integer> list = new ArrayList<Integer>();
		for (Packet p : received) {
			list.add(p.opcode);
		}
		return list;
	}

	/** The last packet received with this opcode, or null. */
	public synchronized Packet last(int opcode) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).opcode == opcode) {
				return received.get(i);
			}
		}
		return null;
	}

	private synchronized List<Socket> clientsCopy() {
		return new ArrayList<Socket>(clients);
	}

	private void accept(final ServerSocket server) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = server.accept();
						synchronized (GameServer.this) {
							clients.add(s);
						}
						Thread reader = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "standin-client");
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "standin-accept");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			sendTime(s);
			while (running) {
				int length = in.readInt();
				int opcode = in.readInt();
				byte[] payload = new byte[length - 4];
				in.readFully(payload);
				Packet p = new Packet(opcode, payload, s.getLocalPort());
				synchronized (this) {
					received.add(p);
				}
				answer(s, p);
			}
		} catch (IOException e) {
			// the client closed or reconnected
		} finally {
			synchronized (this) {
				clients.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Answers one client packet; see PacketHandler.dispatch for what each answer carries. */
	private void answer(Socket s, Packet p) throws IOException {
		switch (p.opcode) {
		case 1012: // heartbeat
			sendTime(s);
			break;
		case 1033: { // version check: an older revision gets every data file added to its index
			int revision = p.readInt();
			Out out = new Out().bool(false).i(Math.max(revision, REVISION)).str("0.9.9");
			if (revision < REVISION) {
				File[] files = dataDir.listFiles();
				out.s(1).s(files.length);
				for (File f : files) {
					out.str(f.getName()).i(1).bool(true).i((int) f.length());
				}
				out.s(0);
			}
			send(s, 6507, out);
			break;
		}
		case 1037: { // file request: name, revision
			String name = p.readString();
			int revision = p.readInt();
			File f = new File(dataDir, name);
			if (name.indexOf('/') < 0 && f.isFile()) {
				byte[] data = Files.readAllBytes(f.toPath());
				send(s, 5078, new Out().str(name).i(revision).i(data.length).bytes(data));
			} else {
				send(s, 5033, new Out().str(name));
			}
			break;
		}
		case 1074: { // SDK account: zone, user, session, request id
			p.readInt();
			String user = p.readString();
			p.readString();
			ack(s, p);
			// Two strings the client skips, the account, then the address it reconnects to.
			send(s, 6506, new Out().str("").str("").str(user).str("socket://127.0.0.1:" + zonePort));
			break;
		}
		case 1035: { // resume session: name, account, int, request id
			p.readString();
			String account = p.readString();
			ack(s, p);
			if (ownSession(s, p, account)) {
				break;
			}
			// an SDK account plays one character of its own name
			synchronized (this) {
				accountOf.put(s, account);
				if (!characters.containsKey(account)) {
					characters.put(account, new ArrayList<String>(java.util.Arrays.asList(account)));
				}
			}
			enterWorld(s, account);
			break;
		}
		// The game's own account login and register, server pick, characters.
		case 1080: { // own account login: 1, zone, account, password, request id
			p.readInt();
			p.readInt();
			String account = p.readString();
			String password = p.readString();
			if (password.equals(passwords.get(account))) {
				synchronized (this) {
					loggedIn.add(account);
				}
				ack(s, p);
				// Two strings the client skips, the account, then the address it resumes the session on.
				send(s, 6506, new Out().str("").str("").str(account).str("socket://127.0.0.1:" + s.getLocalPort()));
			} else {
				refuse(s, p, "Wrong account or password");
			}
			break;
		}
		case 1081: { // register: account, password, request id
			String account = p.readString();
			String password = p.readString();
			if (account.length() == 0 || password.length() == 0 || passwords.containsKey(account)) {
				refuse(s, p, "This name cannot be registered");
			} else {
				synchronized (this) {
					passwords.put(account, password);
				}
				send(s, 6524, new Out().b(0).bool(true).str(account).str(password));
				ack(s, p);
			}
			break;
		}
		case 1082: { // server pick: server id (1 or 2 of the list), request id -> to the zone port
			int server = p.readInt();
			if (server < 1 || server > 2) {
				refuse(s, p, "No such server");
			} else {
				ack(s, p);
				send(s, 8008, new Out().str("127.0.0.1").i(zonePort).bool(false));
			}
			break;
		}
		case 1084: { // new character: name, request id
			String name = p.readString();
			List<String> list = characters.get(accountOf.get(s));
			if (list == null || name.length() == 0 || list.contains(name)) {
				refuse(s, p, "This name cannot be used");
			} else {
				list.add(name);
				ack(s, p);
				enterWorld(s, name);
			}
			break;
		}
		case 1085: { // character choice: index, request id
			int index = p.readInt();
			List<String> list = characters.get(accountOf.get(s));
			if (list == null || index < 0 || index >= list.size()) {
				refuse(s, p, "No such character");
			} else {
				ack(s, p);
				enterWorld(s, list.get(index));
			}
			break;
		}
		case 1040: // restart (script command 1): the account's characters again, in the intro
			if (accountOf.containsKey(s)) {
				sendCharacters(s, accountOf.get(s));
			}
			break;
		case 1070: // hello: device data, nothing to answer
			break;
		// Chat, notices and settings: a chat line goes to the players as 5020 with what
		// it carried, a whisper (channel 8) to its target and its sender only; the answer of a
		// notice prompt (a text command with a request id) is answered by a notice carrying the
		// id; settings (1059, 1076) are kept per player and not answered.
		case 1041:
			chat(s, p);
			break;
		case 1018: { // text command: text, request id
			String text = p.readString();
			send(s, 8001, new Out().b(0).str("Answer: " + text).i(p.readInt()));
			break;
		}
		case 1059:
		case 1076:
			settings(s, p);
			break;
		// Exit, lost connection, account manager and pay: the buy (1091: int 0, amount, request id)
		// is answered by the order 8006 (request id, order id, amount) alone; the client drops an
		// 8006 whose request an 8004 has already answered.
		case 1091: {
			p.readInt();
			int amount = p.readInt();
			int id = p.readInt();
			send(s, 8006, new Out().i(id).str("order-" + p.localPort + "-" + id).i(amount));
			break;
		}
		// Menus, warp doors and the world map: item use, map asked for, scene left.
		case 1027: { // item use: byte kind, int item id, request id
			if (p.readByte() == 2) {
				useItem(s, p.readInt());
			}
			ack(s, p);
			break;
		}
		case 1051: // world map: map id
			sendWorldMap(s, p.readInt());
			break;
		case 1052: // leave by a door or a map point: the scene it leads to
			enterScene(s, p.readInt());
			break;
		// walk: the player's path (scene id, points) carries no request id; it is kept, not answered.
		case 1007:
			System.out.println("standin: 1007 path" + pathText(p));
			break;
		// fight: talking to a unit (1016 [unit id]) opens the NPC menu script s130.s, whose entry's
		// packet (1017 [byte entry, request id]) is acknowledged; a cast (1008) hits.
		case 1016:
			System.out.println("standin: 1016 talk to unit " + p.readInt());
			send(s, 6500, new Out().i(-1).i("s130.s".hashCode()).bool(true).b(-1));
			break;
		case 1017:
			System.out.println("standin: 1017 menu entry " + p.payload[0]);
			ack(s, p);
			break;
		case 1008:
			fightCast(s, p);
			break;
		default:
			ack(s, p);
			break;
		}
	}

	/** Per player (its socket): the settings last sent, 1059 by column and 1076 as "1076". */
	public final java.util.Map<Socket, java.util.Map<String, String>> settings = new java.util.HashMap<Socket, java.util.Map<String, String>>();
	/** Socket of each player name that has chatted, for whispers. */
	private final java.util.Map<String, Socket> players = new java.util.HashMap<String, Socket>();

	/** 1041 [byte channel, i32 sender, byte, UTF name, (channel 8: i32 target, UTF target), byte n, n items, UTF text]. */
	private void chat(Socket s, Packet p) throws IOException {
		int channel = p.payload[0];
		p.pos = 6;
		String name = p.readString();
		synchronized (this) {
			players.put(name, s);
		}
		String target = null;
		if (channel == 8) {
			int id = p.readInt();
			target = p.readString();
			System.out.println("standin: 1041 whisper to " + target + " (" + id + ")");
		}
		for (Socket c : clientsCopy()) {
			if (c.getLocalPort() == zonePort && (target == null || c == s || c == players.get(target))) {
				send(c, 5020, new Out().bytes(p.payload));
			}
		}
	}

	/** Exit, lost connection: drops every client connection, as a server that goes away does. */
	public void drop() {
		for (Socket s : clientsCopy()) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void settings(Socket s, Packet p) {
		java.util.Map<String, String> kept;
		synchronized (this) {
			kept = settings.get(s);
			if (kept == null) {
				settings.put(s, kept = new java.util.TreeMap<String, String>());
			}
		}
		if (p.opcode == 1059) {
			// [s16 column, bool]..., s16 -1
			for (int i = 0; p.payload[i] != -1; i += 3) {
				kept.put(String.valueOf(p.payload[i] << 8 | p.payload[i + 1] & 255), String.valueOf(p.payload[i + 2] != 0));
			}
		} else {
			kept.put("1076", java.util.Arrays.toString(p.payload));
		}
	}

	/** 8004 with the packet's trailing request id; ids start at 1000, -1 means none. */
	private void ack(Socket s, Packet p) throws IOException {
		if (p.payload.length >= 4) {
			int id = p.intAt(p.payload.length - 4);
			if (id >= 1000) {
				send(s, 8004, new Out().i(id));
			}
		}
	}

	/**
	 * The player's own character (5004) comes before the scene (5002), which needs it, and the
	 * place (6000) comes last. Attribute keys carry their type in bits 12-14: 0x5000 is a string,
	 * 0x3000 an int (21 is the walking speed).
	 */
	private void enterWorld(Socket s, String account) throws IOException {
		send(s, 5001, new Out().i(1).str(account));
		send(s, 5004, new Out().i(1).s(0x5000 | 37).str("hero.ani").s(0x5000 | 42).str(account).s(0x3000 | 21).i(4).s(-1).b(-1));
		send(s, 5002, new Out().bool(true).i(1).b(0).str("map1.png").str("map1.ogs").str("Field").i(1).i(101).s(0));
		send(s, 6000, new Out().i(320 << 16 | 320));
		fightSkills(s);
		sendBag(s);
		sendDoors(s, 1);
	}

	// fight: skill id, power (HP taken per hit), name; 101 is the default attack (flag 4), both hit
	// hostile units (flag 2); 102 sits in shortcut slot 0 (key 1). HP is kept per player and unit.
	private static final Object[][] FIGHT_SKILLS = { { 101, 30, "Strike" }, { 102, 55, "Fire" } };
	private final Map<Socket, Map<Integer, Integer>> fightHp = new HashMap<Socket, Map<Integer, Integer>>();

	/** 6006 the skill list, then 6500 rows: shortcut slot 0, chain 20 (id 1) whose slot 0 is skill 101; the skill list rows. */
	private void fightSkills(Socket s) throws IOException {
		Out skills = new Out();
		for (Object[] k : FIGHT_SKILLS) {
			int flags = (Integer) k[0] == 101 ? 4 | 16 : 4;
			skills.i((Integer) k[0]).s(0x3000).i(1).s(0x3000 | 10).i(300).s(0x3000 | 69).i(flags).s(0x5000 | 38).str("hit.as")
					.s(0x5000 | 42).str((String) k[2]).s(-1).s(-1).s(-1);
		}
		send(s, 6006, skills.i(-1));
		send(s, 6500, new Out().i(-1).i(0).bool(false).b(9).s(22).s(7).s(0).s(0x3000 | 41).i(102).s(-1)
				.b(9).s(22).s(8).s(0).s(0x3000 | 41).i(1).s(-1).b(9).s(22).s(5).s(0).s(0x3000 | 41).i(1).s(-1)
				.b(9).s(20).s(0).s(0).s(0x3000 | 41).i(101).s(0x3000).i(1).s(-1).b(-1));
		// the skill list the menu's SKILLS screen shows: (22,1,n) 41 id, 42 name, 0 level
		Out list = new Out().i(-1).i(0).bool(false);
		for (int n = 0; n < FIGHT_SKILLS.length; n++) {
			list.b(9).s(22).s(1).s(n).s(0x3000 | 41).i((Integer) FIGHT_SKILLS[n][0]).s(0x5000 | 42).str((String) FIGHT_SKILLS[n][2]).s(0x3000).i(1).s(-1);
		}
		send(s, 6500, list.b(-1));
	}

	/**
	 * 1008 [target, skill, dir]: the target loses the skill's power from the HP kept for it (never
	 * below 0; at 0 it dies, attribute 14 = 8). 5014 carries the change (key 0xB002, bit 29 the
	 * sign) with the effect script hit.as that shows it; 6525 starts the skill's 400 ms cooldown
	 * (shorter than the 6-frame swing of hit.as, so the chain never meets a cooling skill).
	 */
	private void fightCast(Socket s, Packet p) throws IOException {
		int target = p.readInt();
		int skill = p.readInt();
		int dir = p.payload[8];
		Integer hp;
		synchronized (this) {
			hp = fightHp.containsKey(s) ? fightHp.get(s).get(target) : null;
		}
		int power = 0;
		for (Object[] k : FIGHT_SKILLS) {
			power = (Integer) k[0] == skill ? (Integer) k[1] : power;
		}
		if (hp == null || power == 0) {
			send(s, 5014, new Out().bool(false));
			return;
		}
		int hit = Math.min(power, hp);
		synchronized (this) {
			fightHp.get(s).put(target, hp - hit);
		}
		System.out.println("standin: 1008 skill " + skill + " on " + target + ": HP " + hp + " -> " + (hp - hit));
		Out out = new Out().bool(true).b(dir).i("hit.as".hashCode()).s(0).bool(false).i(1).i(target).i(target).s(0xB002).i(0x20000000 | hit);
		if (hp - hit == 0) {
			out.s(0x1000 | 14).b(8);
		}
		send(s, 5014, out.s(-1).i(-1));
		send(s, 6525, new Out().i(skill).i(400));
	}

	/** Keeps the HP (attribute 2) of each monster sent to a player (5006: units until id -1). */
	private void fightTrack(Socket s, int opcode, byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
		for (int id; opcode == 5006 && (id = in.readInt()) != -1;) {
			for (int key; (key = in.readShort()) != -1;) {
				int type = key & 0x7000;
				long v = type == 0x5000 ? in.skipBytes(in.readUnsignedShort()) : type == 0x4000 ? in.readLong() : type == 0x3000 ? in.readInt()
						: type == 0x2000 ? in.readShort() : type == 0x1000 ? in.readByte() : in.readByte();
				if ((key & 0xfff) == 2 && type != 0x5000) {
					synchronized (this) {
						if (!fightHp.containsKey(s)) {
							fightHp.put(s, new HashMap<Integer, Integer>());
						}
						fightHp.get(s).put(id, (int) v);
					}
				}
			}
			for (int key; (key = in.readByte()) != -1;) {
				in.skipBytes(in.readUnsignedShort());
			}
		}
	}

	// Menus, warp doors and the world map. Scene n (1 Field, 2 Town) uses map1's files
	// and lies on world map 1 as point 100 + n; its one door leads to the other scene.
	private static final String[] SCENES = { "", "Field", "Town" };
	private static final String[] ITEMS = { "Potion", "Elixir" };
	/** Each player's bag: the count of each of ITEMS, by socket. */
	private final java.util.Map<Socket, int[]> bags = new java.util.HashMap<Socket, int[]>();

	/**
	 * 6500 into the script variables: the bag (layer 13, group 20: 11 type, 41 id, 42 name, 46
	 * count) and a quest (list (18,1): 41 id, 42 name, 55 its row of layer 19 (1), whose slot 0 is the
	 * objective: 42 name, 43 done, 44 needed; 5021 updates it).
	 */
	private void sendBag(Socket s) throws IOException {
		int[] bag = new int[] { 5, 2 };
		synchronized (this) {
			bags.put(s, bag);
		}
		Out o = new Out().i(-1).i(0).bool(false).b(2).s(13).s(20);
		for (int i = 0; i < ITEMS.length; i++) {
			o.b(12).s(13).s(20).s(-1).s(0x3000 | 11).i(1).s(0x3000 | 41).i(i + 1).s(0x5000 | 42).str(ITEMS[i]).s(0x3000 | 46).i(bag[i]).s(-1);
		}
		o.b(2).s(18).s(1).b(9).s(18).s(1).s(0).s(0x3000 | 41).i(1).s(0x5000 | 42).str("Slimes").s(0x3000 | 55).i(1).s(-1);
		o.b(9).s(19).s(1).s(0).s(0x5000 | 42).str("Slime").s(0x3000 | 43).i(1).s(0x3000 | 44).i(5).s(-1);
		send(s, 6500, o.b(-1));
	}

	/** A use takes one of the item (id = index + 1) and sends its new count. */
	private void useItem(Socket s, int id) throws IOException {
		int[] bag;
		synchronized (this) {
			bag = bags.get(s);
		}
		if (bag != null && id >= 1 && id <= bag.length && bag[id - 1] > 0) {
			bag[id - 1]--;
			send(s, 6500, new Out().i(-1).i(0).bool(false).b(9).s(13).s(20).s(id - 1).s(0x3000 | 46).i(bag[id - 1]).s(-1).b(-1));
		}
	}

	/** 5003: the scene's one door, at tile (26, 20) right of the start, leading to the other scene. */
	private void sendDoors(Socket s, int scene) throws IOException {
		send(s, 5003, new Out().i(3 - scene).str(SCENES[3 - scene]).s(26).s(20).i(-1));
	}

	/** 5002 + 6000: scene n (map id 1, point 100 + n), the player at its start. */
	private void enterScene(Socket s, int scene) throws IOException {
		if (scene < 1 || scene >= SCENES.length) {
			return;
		}
		send(s, 5002, new Out().bool(true).i(scene).b(0).str("map1.png").str("map1.ogs").str(SCENES[scene]).i(1).i(100 + scene).s(0));
		send(s, 6000, new Out().i(320 << 16 | 320));
		sendDoors(s, scene);
	}

	/** 6514: map id, no next map, label, scene, then a point per scene (id, type = scene, name, tile, levels, cost 0). */
	private void sendWorldMap(Socket s, int map) throws IOException {
		Out o = new Out().i(map).i(-1).str("World " + map).str("map1.ogs");
		for (int n = 1; n < SCENES.length; n++) {
			o.i(map * 100 + n).i(n).str(SCENES[n]).s(4 + 6 * n).s(4 + map * 2).s(0).s(1).s(10 * n).i(0);
		}
		send(s, 6514, o.i(-1));
	}

	/**
	 * A session of an account logged in with its password gets, on the login port,
	 * the server list in (1,17) and the list script s93.s; on the zone port its characters in
	 * (1,18) of the script s151.s. Others are not own accounts: false.
	 */
	private boolean ownSession(Socket s, Packet p, String account) throws IOException {
		synchronized (this) {
			if (!loggedIn.contains(account)) {
				return false;
			}
			accountOf.put(s, account);
			if (!characters.containsKey(account)) {
				characters.put(account, new ArrayList<String>());
			}
		}
		if (p.localPort == port) {
			Out list = new Out().i(-1).i(0).bool(false);
			for (int i = 0; i < 2; i++) {
				list.b(9).s(1).s(17).s(i).s(0x5000 | 41).str("Zone " + (i + 1)).s(0x3000 | 19).i(i + 1).s(-1);
			}
			send(s, 6500, list.b(-1));
			send(s, 6500, new Out().i(-1).i("s93.s".hashCode()).bool(true).b(-1));
		} else {
			sendCharacters(s, account);
		}
		return true;
	}

	/** The account's characters in (1,18) of the script s151.s, opened in the intro. */
	private void sendCharacters(Socket s, String account) throws IOException {
		Out list = new Out().i(-1).i("s151.s".hashCode()).bool(true);
		List<String> names = characters.get(account);
		for (int i = 0; i < names.size(); i++) {
			list.b(9).s(1).s(18).s(i).s(0x5000 | 42).str(names.get(i)).s(0x3000 | 41).i(i).s(-1);
		}
		send(s, 6500, list.b(-1));
	}

	/** A refusal is a notice (8001, type 0) with the text and the request id it answers. */
	private void refuse(Socket s, Packet p, String text) throws IOException {
		send(s, 8001, new Out().b(0).str(text).i(p.intAt(p.payload.length - 4)));
	}

	// walk: the points of a path packet (i32 scene, u16 n, n x i32 x<<16|y, direction in bits 14-15
	// and 30) as " (x,y)d...".
	static String pathText(Packet p) {
		StringBuilder b = new StringBuilder();
		for (int i = 6; i + 4 <= p.payload.length; i += 4) {
			int point = p.intAt(i);
			b.append(" (").append(point >>> 16 & 0x3fff).append(',').append(point & 0x3fff).append(')').append(point >>> 28 & 4 | point >>> 14 & 3);
		}
		return b.toString();
	}

	private void sendTime(Socket s) {
		try {
			send(s, 6002, new Out().l(System.currentTimeMillis()));
		} catch (IOException e) {
		}
	}

	private void send(Socket s, int opcode, Out out) throws IOException {
		byte[] payload = out.toByteArray();
		fightTrack(s, opcode, payload);
		synchronized (s) {
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			o.writeInt(4 + payload.length);
			o.writeInt(opcode);
			o.write(payload);
			o.flush();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** One received packet: opcode, payload and the local port it came in on; read it in order. */
	public static class Packet {
		public final int opcode;
		public final byte[] payload;
		public final int localPort;
		private int pos;

		Packet(int opcode, byte[] payload, int localPort) {
			this.opcode = opcode;
			this.payload = payload;
			this.localPort = localPort;
		}

		public int intAt(int i) {
			return (payload[i] & 255) << 24 | (payload[i + 1] & 255) << 16 | (payload[i + 2] & 255) << 8 | payload[i + 3] & 255;
		}

		public int readInt() {
			pos += 4;
			return intAt(pos - 4);
		}

		public String readString() {
			int n = (payload[pos] & 255) << 8 | payload[pos + 1] & 255;
			pos += 2 + n;
			return new String(payload, pos - n, n, StandardCharsets.UTF_8);
		}

		public int readByte() {
			return payload[pos++];
		}

		public void rewind() {
			pos = 0;
		}
	}

	/** Payload builder in the client's encoding. */
	static class Out extends ByteArrayOutputStream {
		private final DataOutputStream d = new DataOutputStream(this);

		Out b(int v) throws IOException {
			d.writeByte(v);
			return this;
		}

		Out bool(boolean v) throws IOException {
			d.writeBoolean(v);
			return this;
		}

		Out s(int v) throws IOException {
			d.writeShort(v);
			return this;
		}

		Out i(int v) throws IOException {
			d.writeInt(v);
			return this;
		}

		Out l(long v) throws IOException {
			d.writeLong(v);
			return this;
		}

		Out str(String v) throws IOException {
			byte[] b = v.getBytes(StandardCharsets.UTF_8);
			d.writeShort(b.length);
			d.write(b);
			return this;
		}

		Out bytes(byte[] v) throws IOException {
			d.write(v);
			return this;
		}
	}
}
