package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.IntroScreen;
import unnamed.ScriptPlayer;

/** What every in-game job rests on: files fetched before the world load in it, and the intro comes back. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class WorldEntryTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void theWorldKeepsItsFilesAndTheIntroComesBack() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		// The HUD script, fetched at the loading screen, runs with its own code on its own screen.
		ScriptPlayer hud = (ScriptPlayer) GameMain.uiManager.mainScripts.get("s28.s");
		assertTrue(host.waitFor(() -> hud.script.vm != null && hud.script.currentFrame != null, 10000));
		assertEquals(28, hud.script.currentFrame.layerId);

		// A notice of type 4 drops the connection and leads back to the intro, which runs again.
		host.send(8001, "b:4", "s:bye", "i:-1");
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance()
				&& GameMain.uiManager.activeScript.script.currentFrame != null, 30000));
		assertEquals("s40.s", GameMain.uiManager.activeScript.script.name);
	}
}
