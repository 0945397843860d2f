/*
 * Drives the GUI started by Main.main. It finds the showing WinMain among all frames, walks
 * component trees to pick buttons and choosers, and polls for dialogs that show up asynchronously.
 * The tests check the window title and controls. They also check that an error sent through pblist
 * raises an Error dialog and re-enables Unpack only after that dialog closes. A last test checks
 * that cancelling the file chooser opens no further dialog.
 */
package com.fenrovan.glzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class WinMainTest {

	@After
	public void closeWindows() {
		for (Window window : Window.getWindows())
			window.dispose();
	}

	/**
	 * Depth-first over all descendants, so results follow layout order; the tests rely on this to
	 * take Unpack as index 0.
	 */
	static <T extends Component> List<T> find(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private WinMain start() {
		Main.main(new String[0]);
		for (Frame frame : Frame.getFrames())
			if (frame instanceof WinMain && frame.isShowing())
				return (WinMain) frame;
		return null;
	}

	// the dialog shown within two seconds, or null
	private static JDialog dialog() throws InterruptedException {
		// 40 polls 50 ms apart give the two-second limit; the first showing JDialog found is
		// returned.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JDialog) window;
		}
		return null;
	}

	@Test
	public void startOpensMainWindow() {
		WinMain win = start();
		assertNotNull(win);
		assertEquals("GLZip 2.1", win.getTitle());
		List<JButton> buttons = find(win.getContentPane(), JButton.class);
		assertEquals(2, buttons.size());
		assertEquals("Unpack", buttons.get(0).getText());
		assertEquals("View infos", buttons.get(1).getText());
		assertEquals(1, find(win.getContentPane(), JProgressBar.class).size());
	}

	@Test
	public void unpackErrorGivesButtonBack() throws Exception {
		final WinMain win = start();
		JButton unpack = find(win.getContentPane(), JButton.class).get(0);
		unpack.setEnabled(false);
		// error runs on its own thread because it does not return until the dialog is closed;
		// calling it here would block the test.
		Thread run = new Thread() {
			public void run() {
				win.pblist.error("Info file is empty");
			}
		};
		run.start();
		JDialog dialog = dialog();
		assertNotNull(dialog);
		assertEquals("Error", dialog.getTitle());
		// Unpack stays disabled while the dialog shows; disposing it lets error finish, and the
		// button comes back after the join.
		assertFalse(unpack.isEnabled());
		dialog.dispose();
		run.join(5000);
		assertTrue(unpack.isEnabled());
	}

	@Test
	public void cancelInChooserReturnsNoFile() throws Exception {
		WinMain win = start();
		JButton unpack = find(win.getContentPane(), JButton.class).get(0);
		// The click is queued on the event thread because the chooser dialog it opens blocks until
		// closed.
		SwingUtilities.invokeLater(unpack::doClick);
		JFileChooser chooser = find(dialog().getContentPane(), JFileChooser.class).get(0);
		// a file picked, then Cancel: were it returned, "File not supported" would show
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File("notes.txt"));
			chooser.cancelSelection();
		});
		assertNull(dialog());
		assertTrue(unpack.isEnabled());
	}
}
