package com.normenix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A utility class used to access files and folders.
 */
public class FileUtil {
	
	/**
	 * Gets an input stream for a file on the file system,
	 * a resource or the classpath. The files are searched in
	 * the following order: <br/>
	 *  - resources on the classpath, could be inside or outside
	 *    of jar files <br/>
	 *  - an absolute file on the file system <br/>
	 *  - a file under the directory named by a system property <br/>
	 * 
	 * @param fileName name of the file
	 * @return an InputStream to a resource.
	 * @exception IOException if any unusual error occurs. 
	 */
	public static InputStream getInputStream(String fileName)
		throws IOException
	{
		InputStream in = null;
		
		// try to find the resource in the classpath
		if(fileName != null)
			in = ClassLoaderUtil.getClassLoader().getResourceAsStream(fileName);
		
		// try to find the resource as an absolute disk file
		if(in == null && fileName != null) {
			File file = new File(fileName);
			if(file.isAbsolute()) {
				try {
					in = new FileInputStream(fileName);
				} catch(IOException ex) {}
			} else {
				// try to find the file under the directory given by a system property
				String baseDir = SystemProperties.getProperty("home.dir");
				if((baseDir != null)
					&& (new File(baseDir).exists()))
				{
					try {
						in = new FileInputStream(new File(baseDir, fileName));
					} catch(IOException iex) {}
				}
			}
		}
		
		// check that we found it
		if(in == null) 
			throw new IOException(
				"File not found: " + fileName);
		
		return in;
	}

	/**
	 * Reads available data from a File into a byte array. 
	 * @param file name or absolute path of a textfile
	 * @return byte[] array contents of the file
	 * @exception IOException if any unusual error occurs 
	 */
	public static byte[] read(String file) 
		throws IOException
	{		
		byte[] buf = null;
		InputStream in = null;
		try {
			in = getInputStream(file);
			int len = in.available();
			buf = new byte[len];
			int read = in.read(buf);
		} finally {
			if(in != null)
				in.close();
		}
		return buf;
	}

	/**
	 * Reads available data from a text File into a String. 
	 * The file is located as described in {@link #getInputStream(String)}.
	 * @param txtFile name or absolute path of a textfile
	 * @param encoding the encoding of the file e.g. ISO8859_1, ISO8859_7, UTF8.
	 * If null, the system default encoding is used.
	 * @return a String containing the bytes of the specified InputStream.
	 * @exception IOException if any unusual error occurs 
	 */
	public static String read(String txtFile, String encoding) 
		throws IOException
	{	
		byte buf[] = null;
		InputStream in = null;
		try {
			in = getInputStream(txtFile);
			int len = in.available();
			buf = new byte[len];
			int read = in.read(buf);
			return (encoding != null) ? new String(buf, encoding) : new String(buf);			
		} finally {
			if(in != null)
				in.close();
		}
	}

	public static void cp(String oldPathName, String newPathName) 
		throws IOException
	{
		File oldFile = new File(oldPathName);
		File newFile = new File(newPathName);
		if (!oldFile.exists()) throw new IOException(
		  new StringBuffer("Source not found: ").insert(18, oldPathName).toString());
		String oldAbs = oldFile.getAbsolutePath();
		String newAbs = newFile.getAbsolutePath();
		if ((newAbs + File.separator).startsWith(oldAbs + File.separator)) return;
		if ((oldAbs + File.separator).startsWith(newAbs + File.separator)) return;
		if (oldFile.isFile()) {
			copyFile(oldFile, newFile);
			return;
		}
		if (!newFile.exists()) {
			newFile.mkdirs();
		}
		else if (newFile.isFile()) {
			boolean deleted = newFile.delete();
			if (!deleted) throw new IOException(
			  new StringBuffer(" cannot be deleted").insert(0, newAbs).toString());
			newFile.mkdir();
		}
	
		File[] files = oldFile.listFiles();
		File next = null;
		String nextName = null;
		String childOld = null;
		String childNew = null;
		for (int i = 0; i < files.length; i++) {
			next = files[i];
			if (next.isFile()) {
				copyFile(next, newFile);
				continue;
			}
			nextName = next.getName();
			if (!oldPathName.endsWith(File.separator))
				oldPathName = oldPathName + File.separator;
			if (!newPathName.endsWith(File.separator))
				newPathName = newPathName + File.separator;
			childOld = oldPathName + nextName;
			childNew = newPathName + nextName;
			cp(childOld, childNew);	
		}
	}
	
	private static void copyFile(
		final File oldFile, 
		File newDir)
		throws IOException
	{
		if (!oldFile.exists() || !oldFile.isFile()) throw new IOException(
		  new StringBuffer("File  not found").insert(5, oldFile.getPath()).toString());
		if (newDir.exists()) {
			if (newDir.isFile()) {
				boolean deleted = newDir.delete();
				if (!deleted) throw new IOException(
				  new StringBuffer("File  cannot be deleted").insert(5, newDir.getPath()).toString());
			}
			else {
				// copy into the existing directory under the same name
				String nextName = oldFile.getName();
				newDir = new File(newDir, nextName);
				if (newDir.exists())
					rm(newDir);	
			}
		}
		InputStream in = new FileInputStream(oldFile);
		OutputStream out = new FileOutputStream(newDir);
		copy(in, out);
	}
	
	public static void mv(String oldPathName, String newPathName) 
		throws IOException
	{
		File oldFile = new File(oldPathName);
		if (!oldFile.exists()) throw new IOException(
		  new StringBuffer("File  not found").insert(5, oldPathName).toString());
	 	File newFile = new File(newPathName);
		if (newFile.exists()) {
			boolean deleted = rm(newFile);
			if (!deleted && newFile.exists())  
				throw new IOException(
		  			new StringBuffer("File  cannot be deleted").insert(5, newPathName).toString());
		}
		oldFile.renameTo(newFile);
	}
	
	/**
	 * Removes a file from the file system, supposing SecurityManager allows it.
	 * @return true if and only if the file or directory tree is successfully deleted
	 * @param fileName the complete path of the file to be deleted
	 */
	public static boolean rm(final String fileName)
	{
		File file = new File(fileName);
		return rm(file);
	}
	
	/**
	 * Removes a file or a directory tree from the file system,
	 * supposing SecurityManager allows it.
	 * @return true if and only if the file or directory tree is successfully deleted
	 * @param file the File to be deleted
	 */
	public static boolean rm(final File file)
	{
		boolean deleted = false;
		if (!file.exists()) {
			deleted = false;
		}	
		else if (file.isFile()) {
			deleted = file.delete();
		}
		else {
			File[] files = file.listFiles();
			if (files.length == 0) {
				deleted = file.delete();
			}
			else { 
				for (int i = 0; i < files.length; i++) {
					deleted = rm(files[i]);
					if (!deleted) break;
				}
				if (deleted) {
					deleted = file.delete();		
				}
			}
		}	
		return deleted;
	}

	public static void copyTextArrayToFile(
		String[] lines, 
		String file, 
		String charset) 
		throws IOException
	{
		rm(file);
		BufferedOutputStream out = null;
		byte[] endOfLine = System.getProperty("line.separator").getBytes();
		byte[] next = null; 
		try {
			if (charset == null)
				charset = "UTF-8";
			out = new BufferedOutputStream(new FileOutputStream(file));
			for (int i = 0; i < lines.length; i++) {
				if (i > 0)
					out.write(endOfLine);
				next = lines[i].getBytes(charset);
				out.write( next );
			}
			out.flush();
		} 
		finally {
			if (out != null)
				out.close();  
		}
	}

	public static String[] copyFileToTextArray(String file, String charset)
		throws IOException
	{
		if (charset == null) charset = "UTF-8";
		String contents = copyFileToString(file, charset);
		return StringUtil.makeLines(contents);
	}

	public static String copyFileToString(String file, String charset)
		throws IOException
	{
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			int len = in.available();
			byte buf[] = new byte[len];
			int read = in.read(buf);
			return (charset != null) ? new String(buf, charset) : new String(buf);
		} 
		finally {
			if (in != null)
				in.close();
		}
	}

	public static void copy(InputStream rawIn, OutputStream out) 
	  throws IOException
	{
		InputStream in = null;
		try {
			in = new BufferedInputStream(rawIn);
			final int BLOCKSIZE = 1024;
			byte[] buffer = new byte[BLOCKSIZE];
			int numread;  
			while ( ( numread = in.read( buffer ) ) > -1 ) {
				out.write(buffer, 0, numread );
				out.flush();
			}
		}
		finally {
			if (out != null)
				out.close();
			if (in != null) 	
				in.close();
		}
	}

	/**
	 * Writes an array of bytes to a File, without converting it to another encoding.
	 * @param bytes array of bytes to be written to the file 
	 * @param file file the file to write to
	 * @param append whether the file must be overwritten or appended to
	 * @exception IOException a general IOException occured.
	 */	
	public static void copyToFile(byte[] bytes, File file, boolean append) 
		throws IOException
	{
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(bytes);
			out.flush();
		} finally {
			if(out != null)
				out.close();
		}
	}

	/**
	* Converts a File to a URL using File.toURI().toURL(), falling back to
	* File.toURL() if the former is not available.
	* @param file the File to convert
	* @return the result of applying File.toURI().toURL() or File.toURL() to the File
	* @throws MalformedURLException if conversion to URL fails
	*/
	public static URL toURL (File file) 
		throws MalformedURLException
	{
		URL url = null;
		try {
			url = file.toURI().toURL();
		} catch (LinkageError err) {
			url = file.toURL();
		}
		return url;
	}
	
	/**
	* Determines whether arg can be written to.
	*
	* @param file java.io.File to check
	* @return boolean indicating if arg can be written to
	*/
	public static boolean canWrite(File file) {

		boolean rc = file.canWrite();
		if (!rc)
			return rc;

		OutputStream fos = null;
		try {
			if (file.isFile()) {
				fos = new FileOutputStream(file, true);
			} else {
				File testFile = new File(file, "write.tmp");
				boolean tFileExists = testFile.exists();
				fos = new FileOutputStream(testFile, tFileExists);
				if (!tFileExists) {
					fos.close();
					testFile.delete();
				}
			}
		} catch (IOException x) {
			rc = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception x) {
					//ignore exceptions
				}
			}
		}
		return rc;
	}

	/**
	 * Decodes an encoded string literal by XOR-ing each character
	 * with a repeating five-value key.
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		int length = cs.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 119;
					break;
				default:
					key = 51;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < length);
		return new String(cs);
	}
		
}
