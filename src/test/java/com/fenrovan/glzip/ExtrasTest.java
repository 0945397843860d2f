/*
 * Checks Extras.view on APKs built in a temporary folder. A readable APK opens a WinView showing
 * its links, game id and folder, and view returns null. An empty file shows nothing and also
 * returns null. A truncated file returns an error message instead. Windows are disposed after each
 * test.
 */
package com.fenrovan.glzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtrasTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Disposing hides every window, so the isShowing checks in the next test only match
		// windows that test opened.
		for (Window window : Window.getWindows())
			window.dispose();
	}

	private File write(String name, byte[] bytes) throws Exception {
		return GLUnpackTest.write(tmp.newFile(name), bytes);
	}

	@Test
	public void viewShowsLinksGameIdAndFolder() throws Exception {
		// The classes.dex text puts 1234 and the games folder between zero bytes; the folder is
		// expected back without its trailing slash.
		File apk = write("game.apk", GLUnpackTest.zip(
				"assets/data.txt", "http://dl.example/one\nhttp://dl.example/two",
				"classes.dex", "dex\n035\0" + "0000" + "\0" + "1234" + "\0/sdcard/gameloft/games/MYGAME/\0end"));

		assertNull(Extras.view(apk));
		WinView view = null;
		for (Frame frame : Frame.getFrames())
			if (frame instanceof WinView && frame.isShowing())
				view = (WinView) frame;
		assertEquals("GLZip 2.1 - Infos for game.apk", view.getTitle());
		assertEquals("http://dl.example/one\nhttp://dl.example/two\nGAME_ID: 1234\n",
				WinMainTest.find(view.getContentPane(), JTextArea.class).get(0).getText());
		assertEquals("/sdcard/gameloft/games/MYGAME",
				WinMainTest.find(view.getContentPane(), JTextField.class).get(0).getText());
	}

	@Test
	public void viewOfEmptyOrBrokenFile() throws Exception {
		assertNull(Extras.view(write("empty.apk", new byte[0])));
		for (Frame frame : Frame.getFrames())
			assertFalse(frame.isShowing());

		byte[] apk = GLUnpackTest.zip("assets/data.txt", "http://dl.example/one");
		// Keeping only the first 40 bytes cuts the archive short, so view must fail while reading
		// it.
		String message = Extras.view(write("broken.apk", Arrays.copyOf(apk, 40)));
		assertTrue(message, message.startsWith("F: view - Error"));
	}
}
