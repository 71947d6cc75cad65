/*
 * Opens a named asset through MIDlet.activity's asset manager, printing the trace and returning
 * null on failure.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class AssetStreams {
	public static InputStream open2(String name) {

		InputStream input = null;
		try {

			input = MIDlet.activity.getAssets().open(name);

		} catch (Exception e1) {

			e1.printStackTrace();

			return null;

		}
		return input;
	}
}
