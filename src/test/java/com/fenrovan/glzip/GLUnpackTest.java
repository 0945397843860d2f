/*
 * Builds .glzip and data zip files byte by byte, runs GLUnpack on its own thread with a Listener,
 * and checks both the progress events reported and the files written. A .glzip here is a 4-byte
 * big-endian info length, then the info block, then each packed zip back to back in the order info
 * lists them. The info block gives the target folder and, for each file, the length of its zip.
 * The tests cover a glzip, a plain data zip whose info comes from an APK asset picked by type,
 * Extras.checkFile kind codes, and runs ending in errors.
 */
package com.fenrovan.glzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GLUnpackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records each listener call as a string in call order, so one list equality checks the whole
	 * event sequence.
	 */
	static class Events implements MainListener {
		List<String> seen = new ArrayList<String>();
		public void setMaxValue(int value) { seen.add("max " + value); }
		public void up() { seen.add("up"); }
		public void full() { seen.add("full"); }
		public void error(String message) { seen.add("error " + message); }
	}

	// runs GLUnpack as WinMain does, with a listener on its Listener
	private List<String> unpack(File data, File apk, String type) throws Exception {
		Listener listener = new Listener();
		Events events = new Events();
		listener.addProgressBarListener(events);
		GLUnpack unpack = new GLUnpack(listener, data, apk, type);
		unpack.start();
		// join waits for the unpack thread that adds the events, so the list is complete once
		// returned.
		unpack.join();
		return events.seen;
	}

	/**
	 * Arguments come in pairs, entry name then its text, written as ISO-8859-1 so each char
	 * becomes one byte; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zos.write(namesAndTexts[i + 1].getBytes("ISO-8859-1"));
		}
		zos.close();
		return bytes.toByteArray();
	}

	// info block: a folder, its files (16 bytes, name, length of its zip, a string)
	private static byte[] info(String dir, byte[]... zips) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A 2-byte length, then one byte per char, so the length counts bytes.
		out.writeShort(dir.length());
		out.writeBytes(dir);
		out.writeInt(zips.length);
		for (int i = 0; i < zips.length; i++) {
			out.write(new byte[16]);
			out.writeShort(6);
			out.writeBytes("file_" + i);
			// Each zip length must equal the bytes written after info for that file, in the same
			// order.
			out.writeInt(zips[i].length);
			out.writeShort(1);
			out.writeBytes("x");
		}
		return bytes.toByteArray();
	}

	static File write(File file, byte[]... parts) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		for (byte[] part : parts)
			fos.write(part);
		fos.close();
		return file;
	}

	private static byte[] dword(int value) {
		// Big-endian like DataOutputStream.writeInt: 300 gives 0, 0, 1, 44.
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void unpacksGlzip() throws Exception {
		byte[] data = zip("data.bin", "level one");
		byte[] lib = zip("libgame.so", "native");
		byte[] info = info("sd/gameloft/games/TEST", data, lib);
		// Output goes next to the input, into a folder named after the file without its extension,
		// here tmp.x1/game.
		File glzip = write(new File(tmp.getRoot(), "tmp.x1/game.glzip"), dword(info.length), info, data, lib);

		// Two zips listed in info give max 2, then one up per zip, then full.
		assertEquals(Arrays.asList("max 2", "up", "up", "full"), unpack(glzip, null, null));
		File out = new File(tmp.getRoot(), "tmp.x1/game");
		// The info block is copied unchanged; the sd/ start of its folder becomes sdfiles/, and
		// libgame.so lands under libs/.
		assertArrayEquals(info, Files.readAllBytes(new File(out, "files/pack.info").toPath()));
		assertEquals("level one", read(new File(out, "sdfiles/gameloft/games/TEST/data.bin")));
		assertEquals("native", read(new File(out, "libs/libgame.so")));
	}

	@Test
	public void unpacksDataZipWithInfoFromApk() throws Exception {
		byte[] data = zip("data.bin", "atc textures");
		File zipFile = write(tmp.newFile("game_atc.zip"), data);
		// The two info assets differ in folder and count; type ATC selects pack_ATC.info, so one
		// file and max 1 are expected.
		File apk = write(tmp.newFile("game.apk"), zip(
				"assets/pack_DXT.info", new String(info("sd/dxt", data, data), "ISO-8859-1"),
				"assets/pack_ATC.info", new String(info("sd/atc", data), "ISO-8859-1")));

		assertEquals(Arrays.asList("max 1", "up", "full"), unpack(zipFile, apk, "ATC"));
		assertEquals("atc textures", read(new File(tmp.getRoot(), "game_atc/sdfiles/atc/data.bin")));
		// With the info taken from the APK, no files folder is created.
		assertFalse(new File(tmp.getRoot(), "game_atc/files").exists());
	}

	@Test
	public void checkFileTellsKinds() throws Exception {
		byte[] data = zip("data.bin", "x");
		byte[] info = info("sd/d", data);
		// Kinds: 0 for other content, 1 for a plain zip, 2 for a length-prefixed glzip.
		assertEquals(0, Extras.checkFile(write(tmp.newFile("notes.txt"), "just text".getBytes("UTF-8"))));
		assertEquals(1, Extras.checkFile(write(tmp.newFile("game.zip"), data)));
		assertEquals(2, Extras.checkFile(write(tmp.newFile("game.glzip"), dword(info.length), info, data)));
	}

	@Test
	public void errorsEndTheRun() throws Exception {
		byte[] data = zip("data.bin", "x");
		// A zero info length is reported as the only event, before any max.
		File empty = write(tmp.newFile("empty.glzip"), dword(0), data);
		assertEquals(Arrays.asList("error Info file is empty"), unpack(empty, null, null));

		byte[] info = info("sd/d", data, data);
		// Info lists two zips but only one follows; the mismatch error comes after both up events
		// and replaces full.
		File missing = write(tmp.newFile("missing.glzip"), dword(info.length), info, data);
		assertEquals(Arrays.asList("max 2", "up", "up", "error Info file does not match"), unpack(missing, null, null));

		// Three levels up from sdfiles/d inside the output folder is the temp root, where the test
		// checks that no file appears.
		byte[] outside = zip("../../../outside.txt", "x");
		info = info("sd/d", outside);
		List<String> seen = unpack(write(tmp.newFile("outside.glzip"), dword(info.length), info, outside), null, null);
		assertTrue(seen.toString(), seen.get(seen.size() - 1).startsWith("error F: {unpack} - Error: Entry is outside"));
		assertFalse(seen.contains("full"));
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}
}
