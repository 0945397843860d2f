/*
 * Worker thread that extracts the data archives described by an info table into a folder next to
 * the source file. run first has parseInfo fill zipList with one GLFile per described item. The
 * table comes either from the head of the source file (a length dword, then the table) or from a
 * matching .info entry in the APK. run then reopens the source for each item, skips to that item's
 * offset and unpacks the zip found there, moving the offset on by the item's length. Progress,
 * success and failure all go to the Listener passed in.
 */
package com.fenrovan.glzip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class GLUnpack extends Thread {

	private File fileGL = null;
	/**
	 * Null when the source carries its own table; otherwise the table is read from this APK.
	 */
	private File fileApk = null;
	/**
	 * Upper-case tag, such as ATC, that an .info entry's name must contain to be chosen.
	 */
	private String formatTex;
	/**
	 * Filled by parseInfo in table order, and run relies on that order matching the order of
	 * archives in the source.
	 */
	private List<GLFile> zipList = new ArrayList<GLFile>();
	private Listener pblistener;
	
	public GLUnpack(Listener pblis, File glFile, File apkFile, String texFormat) {
		pblistener = pblis;
		fileGL = glFile;
		fileApk = apkFile;
		formatTex = texFormat;
	}
	
	public void run() { 
		// First, read infos for unpack
		// Next, read the data zip file for unpack
		if (fileApk == null) {
			if (!getInfoFromZip()) {
				error("File *.info not found");
				return;
			}
		}
		else {
			if (!getInfoFromApk()) {
				error("File *.info not found");
				return;
			}
		}
		if (zipList.size() < 1) {
			error("Info file is empty");
			return;
		}
		
		pblistener.setMaxValue(zipList.size());
		// The work directory is the source path minus its extension, so /x/game.glzip becomes
		// /x/game.
		String workDir = fileGL.getPath().substring(0, fileGL.getPath().lastIndexOf('.'));
		String fileDir;
		try{	
			
			new File(workDir).mkdirs();
			
			long skipLen = 0;
			// If file *.glzip we can fetch info in file
			if (fileApk == null) {
				FileInputStream fis = new FileInputStream(fileGL);
				skipLen = Extras.readDWord(fis);
				// Continues from the stream just past the length dword and copies the table bytes
				// into pack.info.
				writeInfo(fis, workDir, skipLen);
				fis.close();
				// Archives start after the 4 length bytes plus the table, so a table length of
				// 1000 puts the first archive at offset 1004.
				skipLen += 4;
			}
			
			long count = 0;
			FileInputStream fis; 
			ZipInputStream zis; 
			ZipEntry entry;
			byte[] buffer;
			// Start unzip files from .glzip
			for(GLFile file : zipList) { 
				// Each item gets a fresh stream because ZipInputStream stops at the end of one
				// archive and buffers ahead, so the next archive has to be reached by skipping
				// from the start.
				fis = new FileInputStream(fileGL);
				fis.skip(skipLen);
		        zis = new ZipInputStream(new BufferedInputStream(fis));
		        while((entry = zis.getNextEntry()) != null)
		        {
		        	FileOutputStream fos;
		        	// The destination directory is checked against workDir before it is created.
		        	new File(checkPath(workDir, workDir+"/sdfiles"+file.dir)).mkdirs();
		        	fileDir = workDir+"/sdfiles"+file.dir+"/"+entry.getName();
		        	// .so entries go to libs rather than to the item's sdfiles directory.
		        	if (entry.getName().endsWith(".so")) {
		        		new File(workDir+"/libs").mkdirs();
		        		fileDir = workDir+"/libs/"+entry.getName();
		        	}
		        	// Called only for its check: it throws when an entry name leads outside
		        	// workDir, which aborts the whole run through the catch below.
		        	checkPath(workDir, fileDir);
		        	buffer = new byte[2048];
		        	fos = new FileOutputStream(fileDir);
		        	BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
	        	   
		        	int size;
		        	while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
		        		bos.write(buffer, 0, size);
		        	}
		        	bos.flush();
		        	fos.close();
		        	// Counts entries across all archives.
		        	++count;
		        }
		        zis.close(); 
		        fis.close();
		        
		        // Each item's recorded length moves the offset to the next archive, so items of
		        // 500 and 800 bytes after offset 1004 start at 1004 and 1504.
		        skipLen += file.lenght;
		        pblistener.up();
			}
			// Fewer entries than listed items means the table and the archives disagree.
			if (count < zipList.size()) {
				error("Info file does not match");
				return;
			}
		}
		catch (Exception e){ 
			error("F: {unpack} - Error: "+e.getMessage());
			return;
        }
        
		System.out.println("Success");
		pblistener.full();
	}
	
	/**
	 * Copies len bytes from is into workDir/files/pack.info, in 2048-byte blocks while more than
	 * one block remains and then the rest. For example, 5000 gives two blocks and 904 bytes.
	 */
	private void writeInfo(InputStream is, String workDir, long len) throws Exception {
		// write info files pack.info for reference
		new File(workDir+"/files").mkdirs();
		FileOutputStream fos = new FileOutputStream(workDir+"/files/pack.info");
		byte[] buffer = new byte[2048];
		while (len - buffer.length > 0)
		{
			is.read(buffer, 0, buffer.length);
			fos.write(buffer);
			len -= buffer.length;
		}
		is.read(buffer, 0, (int) len);
		fos.write(buffer, 0, (int) len);
		fos.close();
	}
	
	// fetch info from apk
	private boolean getInfoFromApk() {
		// The first entry whose name ends in .info and contains formatTex in upper case is used,
		// and its size bounds parseInfo.
		try {	
			ZipFile zip = new ZipFile(fileApk);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			boolean found = false;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().toLowerCase().endsWith(".info") && entry.getName().toUpperCase().contains(formatTex)) {
					parseInfo(zip.getInputStream(entry), entry.getSize());
					found = true;
					break;
				}
			}
			zip.close();
			return found;
		}
		catch (Exception e){ 
			// Returning false after this makes run report its own not-found message as well.
			error("F: {getInfoFromApk} - Error: "+e.getMessage());
		}
		return false;
	}
	
	// fetch info from zip
	private boolean getInfoFromZip() {
		try {	
			FileInputStream fis = new FileInputStream(fileGL);
			// The first dword of the source is the table length, and parseInfo reads on from
			// there.
			long size = Extras.readDWord(fis);
			parseInfo(fis, size);
			fis.close();
			return true;
		}
		catch (Exception e){ 
			error("F: {getInfoFromZip} - Error: "+e.getMessage());
        }
		return false;
	}
	
	// save info in list
	private void parseInfo(InputStream is, long size) throws Exception {
		// pos counts the bytes consumed so parsing stops at size. Each directory holds a 2-byte
		// length, a name (minus its first 2 chars) and a 4-byte file count. Each file holds 16
		// skipped bytes, a 2-byte length and name, a 4-byte archive length, and a 2-byte length
		// with a skipped string.
		long pos = 0;
		int strLenght = 0;
		String dir;
		while (pos < size)
		{
			strLenght = Extras.readWord(is);
			pos += 2;
			dir = Extras.readString(is, strLenght).substring(2);
			pos += strLenght;
			long nbrFiles = Extras.readDWord(is);
			pos += 4;
			for (long i = 0; i < nbrFiles; i++)
			{
				GLFile tempFile = new GLFile();
				tempFile.dir = dir;
				// skip's return value is added, so pos stays in step with the bytes actually
				// passed.
				pos += is.skip(16);
				strLenght = Extras.readWord(is);
				pos += 2;
				tempFile.name = Extras.readString(is, strLenght);
				pos += strLenght;
				tempFile.lenght = Extras.readDWord(is);
				pos += 4;
				strLenght = Extras.readWord(is);
				pos += 2;
				pos += is.skip(strLenght);
				zipList.add(tempFile); 
			}
		}
	}
	
	// utils methods
	private static String checkPath(String workDir, String path) throws Exception {
		// Compares canonical paths, so .. and symlinks are resolved first. The target must be
		// longer than the base, start with it, and have a separator right after it. A base of
		// /x/game therefore rejects /x/game2/a, because '2' follows, and rejects /x/game itself.
		String base = new File(workDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (target.length() <= base.length() || !target.startsWith(base)
				|| (target.charAt(base.length()) != File.separatorChar && target.charAt(base.length()) != '\\'))
			throw new Exception("Entry is outside of the target dir: " + path);
		return path;
	}
	
	/**
	 * Every failure goes to stdout and to the listener, which resets the window.
	 */
	private void error(String message) {
		System.out.println(message);
		pblistener.error(message);
	}
	
	/**
	 * One row of the info table: a name, the byte length of its archive in the source, and its
	 * target directory under sdfiles.
	 */
	class GLFile {
		public String name;
		public long lenght;
		public String dir;
	}
}
