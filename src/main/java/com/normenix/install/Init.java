/*
 * Finds the installation directories once per loaded class and gives subclasses shared static
 * state for editing settings files. The first constructor call runs initPaths, which locates
 * normenix.properties through ResourceFile and throws a RuntimeException if the file is missing or
 * not writable. It stores the file's directory in installDir and that directory's parent in home.
 * Subclasses read and rewrite files under installDir, while makePair separately parses key=value
 * lines from a classpath resource.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;
import com.normenix.util.ResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
Initializes the installation paths.
The base class for classes which edit the initial configuration parameters.
*/
public class Init {

	/**
	 * Because initialized is static, path lookup runs only for the first Init or subclass
	 * constructed; later constructions reuse installDir and home.
	 */
	public Init(){
		if(!initialized){
			initPaths();
			initialized=true;
		}
	}

	public String getHome(){return home;}


	// Reads key=value pairs from a classpath resource, skipping comment lines.
	public Pair[] makePair(String iFilename) throws IOException {
		InputStream s = ClassLoader.getSystemResourceAsStream(iFilename);
		if(s == null)throw new IOException("Resource not found: "+iFilename);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(s));
			String line;
			int l;
			ArrayList<Pair> options = new ArrayList<Pair>();
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Lines without '=' are dropped before the comment checks, so a line like "# a=b"
				// reaches those checks and is dropped there. Only the first '=' splits, so "a=b=c"
				// gives key "a" and value "b=c", with neither side trimmed around the '='.
				if((l = line.indexOf('=')) == -1)
					continue;
				if(line.indexOf('#') == 0)
					continue;
				if(line.indexOf('!') == 0)
					continue;
				if(line.indexOf("//") == 0)
					continue;

				// When the static flag is set, reading stops at the first line that would become a
				// pair, so the result is an empty array.
				if(flag)
					break;

				options.add( new Pair(line.substring(0,l),line.substring(l+1)) );
			}

			return options.toArray(new Pair[0]);
		}
		finally {
			if(br != null)
				br.close();
		}
	}

	protected static boolean notWindows;
	protected static String encoding=null;
	private static boolean initialized=false;
	public static boolean flag;
	public static boolean finished;

	protected final static String fileSeparator = System.getProperty("file.separator");
	protected final static String javaHome = System.getProperty("java.home");
	protected final static String userHome = System.getProperty("user.home");

	protected static String installDir;
	protected static String home;

	private void initPaths(){
		String os = System.getProperty("os.name");
		// A missing os.name is handled like any non-Windows name: notWindows becomes true whenever
		// the lower-cased name lacks "windows".
		if(os ==null)System.out.println("os.name is not set: the system is taken for one other than Windows");
		if(os ==null || os.toLowerCase().indexOf("windows")<0)
			notWindows=true;

		File installFile = ResourceFile.getFile("normenix.properties");
		String message=null;
		if(installFile == null || !installFile.exists()){
			message = "normenix.properties is not on the class path: start the wizard with the application's WEB-INF/classes directory on the class path";
		}else if(!FileUtil.canWrite(installFile)){
			// The message names the file's grandparent directory, or the nearest ancestor present
			// in the path, as the place that must be writable.
			File candidate0 = installFile;
			if(candidate0.getParentFile()!=null){
				candidate0 = candidate0.getParentFile();
				if(candidate0.getParentFile()!=null){
					candidate0 = candidate0.getParentFile();
				}
			}
			message =  "The directory "+candidate0+" cannot be written."
				+ " The wizard writes the settings files under it."
				+ " Start the wizard as a user who may write there,"
				+ " or give that user the right to write there.";
		}
		// Throwing here leaves initialized false, so the next constructor call tries the lookup
		// again.
		if(message!=null)throw new RuntimeException(message);

		// For .../WEB-INF/classes/normenix.properties, installDir becomes .../WEB-INF/classes and
		// home becomes .../WEB-INF.
		installDir = installFile.getParent();
		home = installFile.getParentFile().getParent();

	}

	// Decodes an obfuscated string literal: each character is XORed with a key cycling every five positions.
	private static String decode(String s){
		char[] getNext = s.toCharArray();
		int l = getNext.length;
		int offset = 0;
		do{
			char current = getNext[offset];
			int secret;
			switch(offset % 5){
				case 0: secret = 95; break;
				case 1: secret = 6; break;
				case 2: secret = 20; break;
				case 3: secret = 125; break;
				default: secret = 86; break;
			}
			current ^= secret;
			getNext[offset] = current;
			offset++;
		}while(offset < l);
		return new String(getNext);
	}
}
