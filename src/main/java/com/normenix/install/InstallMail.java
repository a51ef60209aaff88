/*
 * Holds the mail settings from mail.properties for editing and writes them back into the same
 * file. load keeps the file's lines and reads current values from the "mail" properties through
 * PropertyLoader. Setters change fields and clear saved, and save replaces matching lines and then
 * marks saved. Lines for absent keys are not added, so a setting missing from the file stays
 * missing.
 */
package com.normenix.install;

import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

/**
Edits email server properties in the initial configuration file.
*/
public class InstallMail extends Init {
	public InstallMail() throws Exception {
		// initialized4 is per object, so each new InstallMail reloads its values from the
		// properties.
		if(!initialized4){
			load();
			initialized4=true;
		}
	}


	public String getHost(){return host;}
	public void setHost(String newHost){host=newHost;saved=false;}

	public String getUsername(){return username;}
	public void setUsername(String newUsername){username=newUsername;saved=false;}

	public String getPassword(){return password;}
	public void setPassword(String newPassword){password=newPassword;saved=false;}

	public String getReturn(){return returnAddress;}
	public void setReturn(String newReturnAddress){returnAddress=newReturnAddress;saved=false;}

	public void save() throws Exception {
		// saved starts false, so the first save always writes; after that it writes again only
		// once a setter has run.
		if(saved)return;
		for(int i=0;i<lines.length;i++){
			String line = lines[i].trim();

			// Each key is matched as a prefix of the trimmed line and the first match wins; a null
			// field is written as the text "null" by string concatenation.
			int k = line.indexOf("mail.smtp.host=");
			if(k == 0){
				lines[i]="mail.smtp.host=" + host;
				continue;
			}

			k = line.indexOf("mail.smtp.from=");
			if(k == 0){
				lines[i]="mail.smtp.from=" + returnAddress;
				continue;
			}

			k = line.indexOf("mail.user=");
			if(k == 0){
				lines[i]="mail.user=" + username;
				continue;
			}

			k = line.indexOf("mail.password=");
			if(k == 0){
				// The password is written in SecureData's encrypted form, while load puts the
				// property value into the field unchanged, so getPassword returns whatever text
				// the "mail" properties held.
				lines[i]="mail.password=" + new SecureData(password).getEncrypted();
			}
		}
		FileUtil.copyTextArrayToFile(lines,installDir+"/mail.properties",encoding);
		saved=true;
	}

	private void load() throws Exception {
		lines = FileUtil.copyFileToTextArray(installDir+"/mail.properties",encoding);
		Properties p = PropertyLoader.getProperties("mail");
		host = p.getProperty("mail.smtp.host");
		username = p.getProperty("mail.user");
		password = p.getProperty("mail.password");
		returnAddress = p.getProperty("mail.smtp.from");
	}

	private String host;
	private String username;
	private String password;
	private String returnAddress;
	private String[] lines;

	private boolean initialized4=false;
	private boolean saved=false;

	// Decodes an obfuscated string literal: each character is XORed with a key cycling every five positions.
	private static String decode3(String s){
		char[] getNext2 = s.toCharArray();
		int l = getNext2.length;
		int offset = 0;
		do{
			char current = getNext2[offset];
			int secret;
			switch(offset % 5){
				case 0: secret = 56; break;
				case 1: secret = 73; break;
				case 2: secret = 11; break;
				case 3: secret = 28; break;
				default: secret = 21; break;
			}
			current ^= secret;
			getNext2[offset] = current;
			offset++;
		}while(offset < l);
		return new String(getNext2);
	}
}
