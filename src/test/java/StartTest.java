import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The MIDlet starts in the emulator and shows the file browser listing the roots. */
public class StartTest {
	@Test
	public void startShowsTheRootsInTheFileBrowser() throws Exception {
		Main app = MidletHarness.start();
		assertSame(app.startScreen, MidletHarness.current());
		assertEquals(2, app.startScreen.getSize());
		assertEquals("c/", app.startScreen.getLabel2(0));
		assertEquals("e/", app.startScreen.getLabel2(1));
	}
}
