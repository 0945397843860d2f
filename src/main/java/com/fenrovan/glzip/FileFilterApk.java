/*
 * Limits a Swing file chooser to folders and to files ending in .apk, in any letter case.
 */
package com.fenrovan.glzip;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterApk extends FileFilter {

	// show folders and *.apk
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".apk");
	}

	public String getDescription() {
		return "Apk file (*.apk)";
	}
}
