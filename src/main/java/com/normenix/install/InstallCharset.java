/*
 * Reads normenix.properties from installDir into memory and rewrites its charset lines to match a
 * UTF-8 choice. load takes the line array from the file but takes the current setting from the
 * "normenix" properties through PropertyLoader. setUnicode changes only the field, and save writes
 * the file back only if some line changed.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

/**
Edits encoding properties in the initial configuration file.
*/
public class InstallCharset extends Init {
	public InstallCharset() throws Exception {
		// initialized2 is an instance field starting false, so each new object runs load again.
		if(!initialized2){
			load();
			initialized2=true;
		}
	}

	public boolean isUnicode(){return unicode;}

	public void setUnicode(boolean newUnicode){unicode=newUnicode;}

	public void save() throws Exception {
		int k;
		boolean cont=false;
		BREAK_OUTER: for(int i=0;i<lines.length;i++){
			String line = lines[i].trim();
			k = line.indexOf("charset=");
			// With the static flag set, every line is skipped, so nothing changes and the file is
			// not written.
			if(flag)continue BREAK_OUTER;
			// Only lines that start with "charset=" after trimming are replaced, and the
			// replacement drops their indentation. In UTF-8 mode a line already reading
			// charset=UTF-8 is left alone. Otherwise each such line is rewritten, even one already
			// set to ISO-8859-1, and that still triggers a write.
			if(k != -1){
				if(unicode){
					if(k == 0 && !line.equals("charset=UTF-8")){
						lines[i]="charset=UTF-8";
						cont=true;
					}
				}
				else {
					k=line.indexOf("charset=");
					if(k == 0){
						lines[i]="charset=ISO-8859-1";
						cont=true;
					}
				}
			}
		}

		if(cont)
			FileUtil.copyTextArrayToFile(lines,installDir+"/normenix.properties",encoding);
	}

	private void load() throws Exception {
		lines = FileUtil.copyFileToTextArray(installDir+"/normenix.properties",encoding);
		Properties p = PropertyLoader.getProperties("normenix");
		unicode = "UTF-8".equalsIgnoreCase(p.getProperty("charset"));
	}

	private String[] lines;
	private boolean unicode;

	private boolean initialized2=false;

	// Decodes an obfuscated string literal: each character is XORed with a key cycling every five positions.
	private static String decode2(String s){
		char[] getNext2 = s.toCharArray();
		int l = getNext2.length;
		int offset = 0;
		do{
			char current = getNext2[offset];
			int secret;
			switch(offset % 5){
				case 0: secret = 68; break;
				case 1: secret = 61; break;
				case 2: secret = 111; break;
				case 3: secret = 17; break;
				default: secret = 59; break;
			}
			current ^= secret;
			getNext2[offset] = current;
			offset++;
		}while(offset < l);
		return new String(getNext2);
	}
}
