/*
 * Limits a Swing file chooser to folders and to files whose lowercased name ends in .glzip or
 * .zip, so either suffix matches in any case.
 */
package com.fenrovan.glzip;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterGLZip extends FileFilter {

	// show folders, *.glzip and data *.zip
	public boolean accept(File file) {
		String name = file.getName().toLowerCase();
		return file.isDirectory() || name.endsWith(".glzip") || name.endsWith(".zip");
	}

	public String getDescription() {
		return "GameLoft data file (*.glzip, *.zip)";
	}
}
