package launch;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric as the Android host launches main.Midlet against the game-server stand-in
 * and runs the script file named by -Dscript.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		String script = System.getProperty("script", "scripts/start.txt");
		Host host = new Host();
		host.start();
		try (BufferedReader in = new BufferedReader(new FileReader(script))) {
			for (String line; (line = in.readLine()) != null;) {
				System.out.println("> " + line);
				host.run(line);
			}
		} finally {
			host.stop();
		}
	}
}
