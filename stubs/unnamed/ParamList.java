// Stand-in for the outside sign-on SDK's ordered request-parameter list, which has no Maven
// Central artifact: only the members the project calls (HttpUtils.encodeUrl).
package unnamed;

import java.util.ArrayList;

/**
 * Key/value pairs in insertion order; keyAt and valueAt index the same pair.
 */
public class ParamList {
	private final ArrayList<String> keys = new ArrayList<String>();
	private final ArrayList<String> values = new ArrayList<String>();

	public int size() {
		return keys.size();
	}

	public String keyAt(int index) {
		return keys.get(index);
	}

	public String valueAt(int index) {
		return values.get(index);
	}

	/**
	 * The value of the first pair with this key, or null.
	 */
	public String get(String key) {
		int index = keys.indexOf(key);
		return index < 0 ? null : values.get(index);
	}
}
