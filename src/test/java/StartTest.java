import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The MIDlet starts in the emulator and shows the file browser listing the roots. */
public class StartTest {
	@Test
	public void startShowsTheRootsInTheFileBrowser() throws Exception {
		MidletHarness.start();
		assertArrayEquals(new String[] { "c/", "e/" }, MidletHarness.startRows);
	}
}
