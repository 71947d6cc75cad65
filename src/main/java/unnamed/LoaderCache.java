/*
 * Resource cache that decides how to build an entry from its key. Keys ending in .utm, .umm or .f
 * are matched by suffix. The two pack-cache file names, "user" and "xxol_config" are matched
 * exactly. Those last four first load their backing store and then wrap it in an ObjectResource.
 * Any other key yields null.
 */
package unnamed;

public class LoaderCache extends ResourceCache {
	final ResourceManager owner;

	public LoaderCache(ResourceManager manager) {
		owner = manager;
	}

	@Override
	protected Resource create(String key) {
		Resource resource = null;
		if (key.endsWith(".utm")) {
			// The new archive is also stored in ScriptManager.scripts, so each .utm load replaces
			// the global script archive.
			ScriptManager.scripts = new ScreenArchive(key);
			ScriptManager.scripts.unregister();
			resource = ScriptManager.scripts;
		} else if (key.endsWith(".umm")) {
			resource = DataBundle.create(key);
		} else if (key.endsWith(".f")) {
			resource = BitmapFont.load(key);
		} else if (GameConfig.cltResFile.equals(key)) {
			owner.packCacheA.load();
			resource = new ObjectResource(key, owner.packCacheA);
		} else if (GameConfig.bufResFile.equals(key)) {
			owner.packCacheB.load();
			resource = new ObjectResource(key, owner.packCacheB);
		} else if ("user".equals(key)) {
			SessionStore.getInstance().load();
			SessionStore.getInstance().saveToConfig();
			resource = new ObjectResource(key, null);
		} else if ("xxol_config".equals(key)) {
			GameConfig2.load();
			GameConfig2.applySettings();
			resource = new ObjectResource(key, null);
		}
		return resource;
	}
}
