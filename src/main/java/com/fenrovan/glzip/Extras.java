/*
 * Static helpers that probe a container file, pull readable details out of an APK, and read
 * big-endian fields from a stream. checkFile decides whether a file begins with a zip header or
 * with a length-prefixed block followed by one. view walks the APK's entries, collects the text of
 * any data.txt entry, and scans classes.dex bytes with findFolderSd and findGameId, then opens a
 * WinView window with the results. GLUnpack also uses the readers at the bottom to parse info
 * records.
 */
package com.fenrovan.glzip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Extras {
	
	// check if file is a valid zip or apk
	public static int checkFile(File fileGL) {
		// Result codes: 0 means unsupported or unreadable, 1 means a zip starts at offset 0, and 2
		// means a zip starts right after a 4-byte length and that many bytes.
		int value = 0;
		try
        { 
			FileInputStream fis = new FileInputStream(fileGL);
			long zipHeader = 1347093252L; //bytes 50 4B 03 04 ("PK\3\4")
			long firstDWord = readDWord(fis);
			if (firstDWord == zipHeader)
				value = 1;
			else if (firstDWord < fileGL.length()+4) {
				fis.skip(firstDWord);
				if (readDWord(fis) == zipHeader)
					value = 2;
			}
			fis.close();
	    } 
        catch (Exception e) 
        { 
        	// Any read failure, including a missing file, reports the file as unsupported.
        	value = 0;
        } 
		
		return value;
	}

	// view download link
	public static String view(File fileApk) {
		 // Null covers a cancelled chooser: no window opens and no error message is returned.
		 if (fileApk == null || fileApk.length() < 1) {
			 return null;
		 } 
		 else {
			 StringBuffer links = new StringBuffer();
			 String folderSd = null;
			 String gameId = null;
			 try
	         { 
				 FileInputStream fis = new FileInputStream(fileApk);
			     ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			     ZipEntry entry;
			     byte[] buffer;
			     while((entry = zis.getNextEntry()) != null)
			     {
			         if (entry.getName().toLowerCase().endsWith("data.txt")) {
			        	 buffer = new byte[2048];
			        	 int size;
			        	 while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
			        		 // The text of every data.txt entry is appended, however many such
			        		 // entries the APK holds.
			        		 links.append(new String(buffer, 0, size, "UTF-8"));
			        	 }
			         }
			         else if (entry.getName().toLowerCase().endsWith("classes.dex")) {
			        	 buffer = new byte[2048];
			        	 int size;
			        	 while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
			        		 // Each chunk is searched on its own and decoded as ISO-8859-1, so
			        		 // every byte maps to one char. The first hit of each kind is kept,
			        		 // and later chunks only fill in the one still missing.
			        		 if (folderSd == null)
			        			 folderSd = findFolderSd(new String(buffer, "ISO-8859-1"));
			        		 if (gameId == null)
			        			 gameId = findGameId(new String(buffer, "ISO-8859-1"));
			        	 }
			         }
			     }
			     zis.close();
			     fis.close();
				 
	         } 
	         catch (Exception e) 
	         { 
	              // On failure a message goes back for the caller to show, and no window is
	              // opened.
	              return "F: view - Error: "+e.getMessage();
	         } 
			 
			 // gameId prints as null when classes.dex gave no match.
			 links.append("\nGAME_ID: "+gameId+"\n");
			 new WinView(fileApk.getName(), links.toString(), folderSd);
			 return null;
		 }
	 }
	
	// grep the game id
	private static String findGameId(String buffer) {
		// Returns the first run of four digits that isn't all zeros. In "v0000 id 1234", "0000" is
		// skipped and "1234" is returned. Four digits inside a longer number also match.
		Pattern pattern = Pattern.compile("[0-9]{4}");
		Matcher m = pattern.matcher(buffer);
		
		while(m.find()) {
			if (!m.group().equalsIgnoreCase("0000"))
				return m.group();
		}
		
		return null;
	}
	
	// grep the game folder on sd path
	private static String findFolderSd(String buffer) {
		int start = buffer.indexOf("/sdcard/gameloft/games/");
		
		while (start != -1) {
			// 23 is the length of the prefix, so the search for the closing slash starts right
			// after it.
			int end = buffer.indexOf('/', start+23);
			// A match is accepted only when a slash follows within 32 chars of the start, which
			// allows a folder name of at most 9 chars, and comes before the next NUL char. With no
			// NUL ahead, indexOf gives -1 and the match is rejected.
			if (end != -1 && end-start < 33 && end < buffer.indexOf(0,start+23)) {
				// The result keeps the prefix and drops the closing slash.
				String sdFolder = buffer.substring(start, end);
				if (!sdFolder.contains("CLASS"))
					return sdFolder;
			}
			start = buffer.indexOf("/sdcard/gameloft/games/", start+1);
		}
		return null;
	}
	
	
	 // extended streams for read
	 // read big endian dword from stream.
	 public static long readDWord(InputStream is) throws Exception {
		 // Bytes are combined most significant first, so 12 34 56 78 gives 0x12345678.
		 return (readByte(is) << 24) | (readByte(is) << 16) | (readByte(is) << 8) | readByte(is);
	 }
	 
	 // read big endian word from stream.
	 public static int readWord(InputStream is) throws Exception {
		 return (readByte(is) << 8) | readByte(is);
	 }
	 
	 // read byte from stream.
	 public static short readByte(InputStream is) throws Exception {
		 // The mask keeps the low 8 bits, so byte 0x9C comes back as 156, not negative.
		 return (short)(is.read() & 0xFF);
	 }
	 
	 // read string with specific lenght from stream
	 public static String readString(InputStream is, int len) throws Exception {
		 StringBuilder sb = new StringBuilder();
		 for(int i = 0;  i < len; ++i)
		 {
			 // Each byte becomes one char by its value, with no charset decoding.
			 sb.append((char)is.read());
		 }
		 return sb.toString();
	 }
}
