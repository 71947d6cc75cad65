/*
 * Central loader that owns one cache per resource kind, two pack caches with their revision
 * indexes, and the queues that move each resource from request to loaded. enqueue and
 * loadImmediate classify a name by where an up-to-date copy lives: in the jar, the persistent
 * pack, the buffer pack, or nowhere. A name found nowhere waits in unresolved until pumpUnresolved
 * asks the server for it. update drains the local queues at the pace set by mode, then sends one
 * server request and reconciles the request maps with the connection state. receiveData stores
 * arriving bytes in a pack cache, records their revision and parses them into the waiting
 * resource.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import main.GameMain;
import main.ScriptRunner;

public final class ResourceManager {
	/**
	 * Number of resources requested since resetCounters; getProgress divides loadedCount by it.
	 */
	public static int requestCount;
	private static Sprite2 loadingAnimation;
	private static ResourceManager instance;
	ResourceCache2 packCacheA;
	public static AnimationCache animCache;
	public static SpriteCache spriteCache;
	public static SceneCache sceneCache;
	public static DataCache dataCache;
	public static BinaryCache binaryCache;
	public static SoundCache soundCache;
	public static ModelCache modelCache;
	public static TextureCache textureCache;
	public static ConfigCache configCache;
	public static LoaderCache loaderCache;
	public static StringKeyTable primaryIndex;
	public static StringKeyTable secondaryIndex;
	ResourceCache2 packCacheB;
	/**
	 * Pacing for update: 0 drains every queue, 1 loads one resource, 2 loads until a 12 ms budget
	 * passes, and 3 loads one resource on odd frames only.
	 */
	public static byte mode = 2;
	/**
	 * While set, enqueue parks .png and .md requests in deferredQueue until endBatch.
	 */
	public static boolean batchMode = false;
	/**
	 * pendingPlain, pendingPacked and pendingAlt hold resources to read from the jar, the
	 * persistent pack and the buffer pack; every loader drains them in that order.
	 */
	public ObjectList pendingPlain = new ObjectList();
	public ObjectList pendingPacked = new ObjectList();
	public ObjectList pendingAlt = new ObjectList();
	public ObjectList deferredQueue = new ObjectList();
	/**
	 * Resources with no current local copy, waiting to be requested from the server.
	 */
	public SmallIntMap unresolved = new SmallIntMap();
	/**
	 * Resources whose server request has been sent but whose data has not arrived; pumpUnresolved
	 * sends only while fewer than two are here.
	 */
	public SmallIntMap resolved = new SmallIntMap();
	/**
	 * Requests parked while disconnected; flushPending moves them back to unresolved after
	 * reconnecting.
	 */
	public SmallIntMap retired = new SmallIntMap();
	/**
	 * Loaded resources that were not yet valid; flushPending gives them state 2 once isValid
	 * holds.
	 */
	public SmallIntMap ready = new SmallIntMap();
	public static int loadedCount;
	/**
	 * Versions of files bundled in the jar, keyed by the file name's hashCode and filled by
	 * loadIndex.
	 */
	IntHashMap indexHashes;

	/**
	 * Stores every typed cache in the static fields, so building the instance replaces any earlier
	 * caches. It then opens the pack caches and indexes through init.
	 */
	private ResourceManager() {
		animCache = new AnimationCache(this);
		spriteCache = new SpriteCache(this);
		sceneCache = new SceneCache(this);
		dataCache = new DataCache(this);
		binaryCache = new BinaryCache(this);
		soundCache = new SoundCache(this);
		modelCache = new ModelCache(this);
		textureCache = new TextureCache(this);
		configCache = new ConfigCache(this);
		loaderCache = new LoaderCache(this);
		indexHashes = new IntHashMap();
		init();
	}

	/**
	 * Maps a type code from getResourceType to its cache. Codes 9 and 10, code 1 (.f), -1 and any
	 * other unlisted code all reach loaderCache.
	 */
	public static ResourceCache cacheFor(int resType) {
		ResourceCache cache;
		switch (resType) {
			case 2:
				cache = configCache;
				break;
			case 3:
				cache = spriteCache;
				break;
			case 4:
				cache = sceneCache;
				break;
			case 5:
				cache = animCache;
				break;
			case 6:
				cache = binaryCache;
				break;
			case 7:
				cache = dataCache;
				break;
			case 8:
				cache = soundCache;
				break;
			case 9:
			case 10:
			default:
				cache = loaderCache;
				break;
			case 11:
				cache = modelCache;
				break;
			case 12:
				cache = textureCache;
		}
		return cache;
	}

	/**
	 * The first call builds the manager and runs one update pass.
	 */
	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
			instance.update();
		}
		return instance;
	}

	public static CacheHandle acquireAnimation(String name) {
		return animCache.get(name).createHandle();
	}

	public static void setMode(byte m) {
		mode = m;
	}

	/**
	 * Looks the loading animation up again on every call and draws sequence 0 at (x, y), passing
	 * GameMain.frameCount.
	 */
	public static void playLoadAnimation(Graphics g, int x, int y) {
		loadingAnimation = getAnimation("ui_loadtime.ani");
		loadingAnimation.drawSequenceWithLayer(g, 0, null, x, y, 0, GameMain.frameCount);
	}

	/**
	 * Parses received bytes into the resource waiting in resolved under that name. If nothing is
	 * waiting, the bytes are dropped. A read error is only printed, and finishLoad still runs.
	 */
	private void parseResource(String name, byte[] data, int length) {
		Resource resource = (Resource) resolved.get(name);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, length);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			if (resource != null) {
				resource.readFrom(dataStream);
			}
			dataStream.close();
			byteStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (resource != null) {
			finishLoad(resource);
		}
	}

	public static CacheHandle acquireScene(String name) {
		return sceneCache.get(name).createHandle();
	}

	public static void preloadSystemFiles() {
		RecordStoreUtil.deleteStore(GameConfig.resVersionFile);
		RecordStoreUtil.deleteStore(GameConfig.cltResFile);
		RecordStoreUtil.deleteStore(GameConfig.cltResFile + "data");
		RecordStoreUtil.deleteStore(GameConfig.bufResFile);
		RecordStoreUtil.deleteStore(GameConfig.bufResFile + "data");
	}

	/**
	 * Passes percent to Geometry.clamp together with the stored value and with the stored value
	 * plus 2, which is itself clamped with 0 and 100. The result goes back into the same script
	 * variable that getSetting reads.
	 */
	public static void setPercentage(int percent) {
		int current = ScriptRunner.variables.getInt(1, 8, 0, 66);
		ScriptRunner.variables.setInt(1, 8, 0, 66,
				Geometry.clamp(percent, current, Geometry.clamp(current + 2, 0, 100)));
	}

	/**
	 * Returns getWidthOf(0) of the loading animation, fetching it through animCache.
	 */
	public static int getLoadTime() {
		loadingAnimation = getAnimation("ui_loadtime.ani");
		return loadingAnimation.getWidthOf(0);
	}

	public static CacheHandle acquireSprite(String name) {
		return spriteCache.get(name).createHandle();
	}

	/**
	 * Counts the resource as loaded even when it is invalid. A valid resource gets state 2 at
	 * once, and an invalid one goes to ready for flushPending to recheck. No caller here uses the
	 * return value.
	 */
	private boolean finishLoad(Resource resource) {
		++loadedCount;
		boolean valid;
		if (resource.isValid()) {
			resource.state = 2;
			valid = true;
		} else {
			ready.put(resource.name, resource);
			valid = false;
		}
		return valid;
	}

	public static Sprite2 getAnimation(String name) {
		return (Sprite2) animCache.get(name);
	}

	public static Resource getResource(String name) {
		return cacheFor(getResourceType(name)).get(name);
	}

	public static BitmapImage getSpriteFrames(String name) {
		return ((DataResource) spriteCache.get(name)).getData();
	}

	public static ScriptInterpreter getDataTable(String name) {
		return ((TypedResource) binaryCache.get(name)).getScriptInterpreter();
	}

	/**
	 * Maps a file suffix to a type code for cacheFor: "a.ani" gives 5, "a.png" gives 3, and a name
	 * with none of these suffixes gives -1.
	 */
	public static final int getResourceType(String base) {
		return base.endsWith(".ani") ? 5 :
				(base.endsWith(".md") ? 4 :
						(base.endsWith(".s") ? 6 :
								(base.endsWith(".as") ? 7 :
										(base.endsWith(".rs") ? 8 :
												(base.endsWith(".ogm") ? 11 :
														(base.endsWith(".ogs") ? 12 :
																(base.endsWith(".png") ? 3 :
																		(base.endsWith(".ini") ? 2 :
																				(base.endsWith(".f") ? 1 :
																						(base.endsWith(".utm") ? 10 :
																								(base.endsWith(".umm") ? 9 : -1)))))))))));
	}

	/**
	 * Also zeroes the stored percentage, so the shown progress restarts at 0.
	 */
	public static void resetCounters() {
		loadedCount = 0;
		requestCount = 0;
		clearSetting();
	}

	public static void clearSetting() {
		ScriptRunner.variables.setInt(1, 8, 0, 66, 0);
	}

	public static int getSetting() {
		return ScriptRunner.variables.getInt(1, 8, 0, 66);
	}

	/**
	 * Loads at most one resource, taking the first non-empty queue among jar, persistent pack and
	 * buffer pack. A pack cache is closed when its queue is found empty, so a call with all queues
	 * empty closes both.
	 */
	private void loadNextPending() {
		DataInputStream stream;
		Resource resource;
		if (pendingPlain.size() > 0) {
			resource = (Resource) pendingPlain.removeFirst();
			stream = IoUtil.openDataStream(resource.name);
			try {
				resource.readFrom(stream);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finishLoad(resource);
		} else if (pendingPacked.size() > 0) {
			try {
				resource = (Resource) pendingPacked.removeFirst();
				ByteArrayInputStream byteStream = packCacheA.get(resource.name);
				DataInputStream dataStream = new DataInputStream(byteStream);
				resource.readFrom(dataStream);
				dataStream.close();
				byteStream.close();
				finishLoad(resource);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			packCacheA.close();
			if (pendingAlt.size() > 0) {
				resource = (Resource) pendingAlt.removeFirst();
				ByteArrayInputStream byteStream = packCacheB.get(resource.name);
				stream = new DataInputStream(byteStream);
				try {
					resource.readFrom(stream);
					stream.close();
					byteStream.close();
					finishLoad(resource);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				packCacheB.close();
			}
		}
	}

	/**
	 * Empties all three queues in one call and closes each pack cache after its queue. Read errors
	 * are printed, and the resource is still passed to finishLoad.
	 */
	private void drainAllPending() {
		DataInputStream stream;
		Resource resource;
		while (pendingPlain.size() > 0) {
			resource = (Resource) pendingPlain.removeFirst();
			stream = IoUtil.openDataStream(resource.name);
			try {
				resource.readFrom(stream);
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finishLoad(resource);
		}
		while (pendingPacked.size() > 0) {
			resource = (Resource) pendingPacked.removeFirst();
			try {
				ByteArrayInputStream byteStream = packCacheA.get(resource.name);
				DataInputStream dataStream = new DataInputStream(byteStream);
				resource.readFrom(dataStream);
				dataStream.close();
				byteStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finishLoad(resource);
		}
		packCacheA.close();
		while (pendingAlt.size() > 0) {
			resource = (Resource) pendingAlt.removeFirst();
			ByteArrayInputStream byteStream = packCacheB.get(resource.name);
			stream = new DataInputStream(byteStream);
			try {
				resource.readFrom(stream);
				stream.close();
				byteStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finishLoad(resource);
		}
		packCacheB.close();
	}

	// Loads queued resources until the frame's time budget is used up.
	private void drainLoop() {
		DataInputStream stream;
		Resource resource;
		// Works through the jar queue, then the persistent pack queue, then the buffer pack queue,
		// checking the budget only after each load. At least one resource is loaded whenever any
		// queue has work. Reaching an empty pack queue closes that pack cache. The call returns
		// when the buffer queue is empty or the time is up.
		do {
			if (pendingPlain.size() > 0) {
				resource = (Resource) pendingPlain.removeFirst();
				stream = IoUtil.openDataStream(resource.name);
				try {
					resource.readFrom(stream);
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finishLoad(resource);
			} else {
				do {
					if (pendingPacked.size() <= 0) {
						packCacheA.close();
						do {
							if (pendingAlt.size() <= 0) {
								packCacheB.close();
								return;
							}
							resource = (Resource) pendingAlt.removeFirst();
							ByteArrayInputStream altStream = packCacheB.get(resource.name);
							stream = new DataInputStream(altStream);
							try {
								resource.readFrom(stream);
								stream.close();
								altStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							finishLoad(resource);
						} while (!GameMain.getInstance().isTimeoutMs(12));
						return;
					}
					resource = (Resource) pendingPacked.removeFirst();
					try {
						ByteArrayInputStream packedStream = packCacheA.get(resource.name);
						DataInputStream dataStream = new DataInputStream(packedStream);
						resource.readFrom(dataStream);
						dataStream.close();
						packedStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					finishLoad(resource);
				} while (!GameMain.getInstance().isTimeoutMs(12));
				return;
			}
		} while (!GameMain.getInstance().isTimeoutMs(12));
	}

	/**
	 * Sends at most one request per call: for the first unresolved resource, and only while
	 * connected with fewer than two outstanding. An empty name, or one with a negative revision in
	 * primaryIndex, is removed from unresolved without any request.
	 */
	private final void pumpUnresolved() {
		if (unresolved.size() > 0 && resolved.size() < 2) {
			if (ConnectionManager.getInstance().isConnected()) {
				String name = ((Resource) unresolved.valueAt(0)).name;
				if (!name.equals("")) {
					int revision = primaryIndex.getValue(name);
					if (revision >= 0) {
						GameMain.sceneHandler.sendNameRequest(name, revision);
						resolved.put(name, unresolved.valueAt(0));
					}
				}
				unresolved.remove(name);
			}
		}
	}

	/**
	 * Ignores empty names; otherwise sets state 1 and routes the resource by classifyRequest.
	 * Source 0 goes to unresolved unless already sent, 1 to the jar queue, and 2 and 3 to the pack
	 * queues. Deferred batch items are not counted until endBatch enqueues them again.
	 */
	public void enqueue(Resource task) {
		if (!task.name.equals("")) {
			task.state = 1;
			if (batchMode) {
				switch (getResourceType(task.name)) {
					case 3:
					case 4:
						deferredQueue.add(task);
						return;
				}
			}
			++requestCount;
			switch (classifyRequest(task.name)) {
				case 0:
					if (!resolved.containsKey(task.name) && !task.name.equals("")) {
						unresolved.put(task.name, task);
					}
					break;
				case 1:
					pendingPlain.add(task);
					break;
				case 2:
					pendingPacked.add(task);
					break;
				case 3:
					pendingAlt.add(task);
			}

		}
	}

	/**
	 * Stores the bytes in the pack cache chosen by the name's persistence flag and closes it. If
	 * they were stored, the revision goes into primaryIndex, or into secondaryIndex when
	 * primaryIndex's revision is ahead. The indexes and packs are saved once both request maps are
	 * empty.
	 */
	public final void receiveData(String name, int version, byte[] data, int length) {
		boolean persistent = primaryIndex.isPersistent(name);
		boolean stored;
		if (persistent) {
			stored = packCacheA.put(name, version, data, length);
			packCacheA.close();
		} else {
			stored = packCacheB.put(name, version, data, length);
			packCacheB.close();
		}
		if (stored) {
			if (primaryIndex.getRevision() <= secondaryIndex.getRevision()) {
				primaryIndex.put(name, version, persistent, length);
			} else {
				secondaryIndex.put(name, version, persistent, length);
			}
		}
		// During state 3 of the load screen, data no one observes unloads the cached entry instead
		// of being parsed. The early return skips saving while any work is still pending.
		if (GameMain.getInstance().currentScene == ResourceLoadScreen.getInstance() && ResourceLoadScreen.getInstance().state == 3) {
			ResourceCache cache = cacheFor(getResourceType(name));
			if (!cache.get(name).hasObservers()) {
				cache.unload(cache.get(name));
			} else {
				parseResource(name, data, length);
			}
			resolved.remove(name);
			unresolved.remove(name);
			if (!isQuiescent()) {
				return;
			}
		} else {
			parseResource(name, data, length);
			resolved.remove(name);
			unresolved.remove(name);
		}
		if (resolved.size() <= 0 && unresolved.size() <= 0) {
			trimCaches();
		}
	}

	/**
	 * Loads synchronously, except that source 0 still goes to unresolved for the server. A read
	 * error is printed and skips finishLoad.
	 */
	public void loadImmediate(Resource instance) {
		++requestCount;
		try {
			int source = classifyRequest(instance.name);
			// While DataBundle.loadedVersion or ScreenArchive.currentId is still -1, a name that
			// would need the server is read from the jar instead. A .umm or .utm name also records
			// its version: from indexHashes in that case, and from primaryIndex otherwise.
			if (DataBundle.loadedVersion == -1 || ScreenArchive.currentId == -1) {
				if (source == 0) {
					source = 1;
					if (instance.name.endsWith(".umm")) {
						DataBundle.loadedVersion = indexHashes.get(instance.name.hashCode());
					} else if (instance.name.endsWith(".utm")) {
						ScreenArchive.currentId = indexHashes.get(instance.name.hashCode());
					}
				} else if (instance.name.endsWith(".umm")) {
					DataBundle.loadedVersion = primaryIndex.getValue(instance.name);
				} else if (instance.name.endsWith(".utm")) {
					ScreenArchive.currentId = primaryIndex.getValue(instance.name);
				}
			}
			DataInputStream dataStream;
			ByteArrayInputStream byteStream;
			switch (source) {
				case 0:
					if (!resolved.containsKey(instance.name)) {
						unresolved.put(instance.name, instance);
					}
					break;
				case 1:
					dataStream = IoUtil.openDataStream(instance.name);
					instance.readFrom(dataStream);
					dataStream.close();
					finishLoad(instance);
					break;
				case 2:
					// Closing the pack cache here is fine because the returned
					// ByteArrayInputStream reads from memory.
					byteStream = packCacheA.get(instance.name);
					packCacheA.close();
					dataStream = new DataInputStream(byteStream);
					instance.readFrom(dataStream);
					dataStream.close();
					byteStream.close();
					finishLoad(instance);
					break;
				case 3:
					byteStream = packCacheB.get(instance.name);
					packCacheB.close();
					dataStream = new DataInputStream(byteStream);
					instance.readFrom(dataStream);
					dataStream.close();
					byteStream.close();
					finishLoad(instance);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void beginBatch() {
		batchMode = true;
	}

	/**
	 * Enqueues the deferred resources again in their original order now that batchMode is off.
	 * They are classified and counted like any other request, and the queue is then cleared.
	 */
	public void endBatch() {
		batchMode = false;
		int count = deferredQueue.size();
		for (int i = 0; i < count; ++i) {
			enqueue((Resource) deferredQueue.get(i));
		}
		deferredQueue.clear();
	}

	/**
	 * Loads local data at the pace mode selects, then pumps one server request and reconciles the
	 * request maps. In mode 3 on even frames it returns before pumping or flushing. A mode outside
	 * 0 to 3 skips loading but still pumps and flushes.
	 */
	public void update() {
		switch (mode) {
			case 0:
				drainAllPending();
				break;
			case 1:
				loadNextPending();
				break;
			case 2:
				drainLoop();
				break;
			case 3:
				if (GameMain.frameCount % 2 != 0) {
					loadNextPending();
					break;
				}
				return;
		}
		pumpUnresolved();
		flushPending();
	}

	/**
	 * Reads the jar's list of bundled files, keyed by name hash. A missing file leaves indexHashes
	 * empty, and a read error keeps the entries read so far.
	 */
	public void loadIndex() {
		DataInputStream stream = null;
		if (indexHashes != null) {
			indexHashes.clear();
			indexHashes = new IntHashMap();
		}
		try {
			InputStream raw = IoUtil.getResource("jarres_HEAD.ini");
			if (raw == null) {
				return;
			}
			stream = new DataInputStream(raw);
			// The leading int is read and discarded; the short that follows is the entry count.
			stream.readInt();
			short entryCount = stream.readShort();
			indexHashes = new IntHashMap(entryCount);
			for (int i = 0; i < entryCount; ++i) {
				String fileName = stream.readUTF();
				int fileVersion = stream.readInt();
				indexHashes.put(fileName.hashCode(), fileVersion);
			}
		} catch (Exception ignored) {

		} finally {
			IoUtil.closeQuietly(stream);
		}
	}

	// 0: request from the server, 1: bundled in the jar, 2: persistent pack cache, 3: buffer pack cache
	public final int classifyRequest(String name) {
		int source = 0;
		int revision;
		// When secondaryIndex holds the name, its revision wins. A negative revision leaves source
		// 0.
		if (secondaryIndex.containsKey(name)) {
			revision = secondaryIndex.getValue(name);
		} else {
			revision = primaryIndex.getValue(name);
		}
		if (revision >= 0) {
			// Persistent names take the jar copy when its bundled version is at least the
			// revision, and otherwise the persistent pack. Other names can only come from the
			// buffer pack. A pack copy older than the revision leaves source 0, which forces a
			// server request.
			if (primaryIndex.isPersistent(name)) {
				if (indexHashes.containsKey(name.hashCode())) {
					int bundledVersion = indexHashes.get(name);
					if (bundledVersion != 1234567890 && bundledVersion >= revision) {
						return 1;
					}
				}
				if (packCacheA.contains(name) && packCacheA.getVersion(name) >= revision) {
					source = 2;
				}
			} else if (packCacheB.contains(name) && packCacheB.getVersion(name) >= revision) {
				source = 3;
			}
		}
		return source;
	}

	/**
	 * While connected, requests parked in retired go back to unresolved for pumpUnresolved. While
	 * disconnected, sent requests fall back to unresolved, and then all of unresolved is parked in
	 * retired. The net effect is that every outstanding request waits in retired and is dropped
	 * from ready.
	 */
	public void flushPending() {
		if (ConnectionManager.getInstance().isConnected()) {
			if (retired.size() > 0) {
				int count = retired.size();
				for (int i = 0; i < count; ++i) {
					int key = retired.keyAt(i);
					unresolved.putByKey(key, retired.getByKey(key));
				}
				retired.clear();
			}
		} else {
			if (resolved.size() > 0) {
				int count = resolved.size();
				for (int i = 0; i < count; ++i) {
					int key = resolved.keyAt(i);
					unresolved.putByKey(key, resolved.getByKey(key));
					ready.removeKey(key);
				}
				resolved.clear();
			}
			if (unresolved.size() > 0) {
				int count = unresolved.size();
				for (int i = 0; i < count; ++i) {
					int key = unresolved.keyAt(i);
					retired.putByKey(key, unresolved.getByKey(key));
					ready.removeKey(key);
				}
				unresolved.clear();
			}
		}

		// Rechecks each ready resource, giving valid ones state 2 and removing them; stepping i
		// back revisits the index after a removal.
		for (int i = 0; i < ready.size(); ++i) {
			Resource resource = (Resource) ready.valueAt(i);
			if (resource.isValid()) {
				resource.state = 2;
				ready.removeKey(ready.keyAt(i));
				--i;
			}
		}
	}

	/**
	 * Integer percentage: 3 loaded of 8 requested gives 300 / 8 = 37. It is 0 when nothing was
	 * requested.
	 */
	public int getProgress() {
		return requestCount == 0 ? 0 : loadedCount * 100 / requestCount;
	}

	/**
	 * Acts only on names that need the server. An entry already in its cache is enqueued again,
	 * and a missing one is only created through getResource.
	 */
	public void requestLoad(String filename) {
		if (classifyRequest(filename) == 0) {
			if (cacheFor(getResourceType(filename)).contains(filename)) {
				enqueue(getResource(filename));
			} else {
				getResource(filename);
			}
		}
	}

	/**
	 * Takes one off requestCount and forgets the sent request; unresolved is left untouched.
	 */
	public final void cancelRequest(String file) {
		--requestCount;
		resolved.remove(file);
	}

	public boolean isIdle() {
		return resolved.size() == 0 && unresolved.size() == 0 && pendingPlain.size() == 0
				&& pendingAlt.size() == 0 && pendingPacked.size() == 0;
	}

	/**
	 * Same as isIdle, but ready must also be empty, so resources still waiting to become valid
	 * count as work.
	 */
	public boolean isQuiescent() {
		return resolved.size() == 0 && unresolved.size() == 0 && pendingPlain.size() == 0
				&& ready.size() == 0 && pendingAlt.size() == 0 && pendingPacked.size() == 0;
	}

	/**
	 * Exact negation of isIdle.
	 */
	public boolean hasPending() {
		return resolved.size() != 0 || unresolved.size() != 0 || pendingPlain.size() != 0
				|| pendingAlt.size() != 0 || pendingPacked.size() != 0;
	}

	/**
	 * Saves primaryIndex and both pack caches; secondaryIndex is not saved here.
	 */
	public void trimCaches() {
		primaryIndex.save();
		packCacheA.save();
		packCacheB.save();
	}

	/**
	 * Creates and loads the persistent pack, primaryIndex, an empty secondaryIndex, the jar index
	 * and the buffer pack. classifyRequest reads all of these, so it must not run before init
	 * finishes.
	 */
	public void init() {
		packCacheA = new ResourceCache2(GameConfig.cltResFile, 134217727);
		packCacheA.load();
		primaryIndex = new StringKeyTable();
		primaryIndex.load();
		secondaryIndex = new StringKeyTable();
		packCacheB = new ResourceCache2(GameConfig.bufResFile, 104857600);
		loadIndex();
		packCacheB.load();
	}

	/**
	 * Unloads inactive entries from the animation, scene and sprite caches only, then requests
	 * garbage collection; the other caches keep their entries.
	 */
	public void clearAll() {
		animCache.unloadInactive();
		sceneCache.unloadInactive();
		spriteCache.unloadInactive();
		GameMain.collectGarbage();
	}
}
