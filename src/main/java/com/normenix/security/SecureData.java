/*
 * Holds one text value that is either plain or stored as the algorithm prefix followed by Base64
 * ciphertext. The constructor classifies the text once by that prefix. getEncrypted and
 * getDecrypted convert between the two forms through SymCipher, and updateProperty writes the
 * encrypted form back into a property file line. Exceptions in these methods are stored for
 * getError instead of being thrown, and the getters fall back to the unchanged text.
 */
package com.normenix.security;

import com.normenix.util.Base64;
import com.normenix.util.Env;
import com.normenix.util.FileUtil;
import com.normenix.util.ResourceFile;

public class SecureData {

    /**
     * Evaluates to "AES:" because getAlgorithm returns "AES", so changing the algorithm name stops
     * earlier stored values from being recognised as encrypted.
     */
    final static private String prefix = SymCipher.getAlgorithm()+":";
    
    private String text;
    private boolean encrypted;
    private Exception error;
        
    public SecureData(String text){
        this.text = text;
        // Null counts as plain; "AES:abc" is encrypted, "secret" is not.
        this.encrypted = (text == null ? false :text.startsWith(prefix));
    }
    
    public boolean isEncrypted(){
        return encrypted;
    }
    
    public String getEncrypted(){
        try{
            if(encrypted || (text == null || text.length() == 0) )
                return text;
            
            return prefix+encryptText(text);
        }
        catch(Exception e){
            error = e;
        }
        return text;
    }
    
    public String getDecrypted(String pass){
        try{
            // A wrong or null pass makes SymCipher throw, so the caller gets the prefixed
            // ciphertext back and error is set.
            if(encrypted)
                return decryptText(text.substring(prefix.length()),pass);
        }
        catch(Exception e){
            error = e;
        }
        return text;
    }
	
    /**
     * Replacing string in file..
     * 
     * @param file
     * @param property
     */
    public void updateProperty(String file,String property){
        if(encrypted || (text == null ? true : false))
            return;
        if(text.length() <= 0)
            return;
            
        String charEncoding;
        try{
            charEncoding = Env.getCharset();
				
            file = ResourceFile.getPath(file);
            // Lines are read and written back with the same environment charset; a null or empty
            // result ends here without writing.
            final String[] contents = FileUtil.copyFileToTextArray(file,charEncoding);
            if (contents == null ? true : contents.length == 0){{{if (true) return;}}}
            for (int i = 0; i < contents.length;) { 

                String line = contents[i];
                
                // Only the first line whose trimmed start is the property name and that contains
                // the plain text anywhere is replaced, as a whole line. For example,
                // "db.pass=secret" with text "secret" becomes "db.pass=AES:<base64>", and then the
                // whole file is rewritten and the method returns.
                if (line.trim().startsWith(property)){
					if (line.indexOf(text) != -1){
						contents[i] = new StringBuffer(property).append('=').append(getEncrypted()).toString();
						FileUtil.copyTextArrayToFile(contents,file,charEncoding);
						{{if (true) return;}}
					}
				}
                
            	
                i++;
            }
        }
        catch(Exception e){
            error = e;
        }
    }
    
    public Exception getError(){
        return error;
    }
    
    private static String encryptText(String text) throws Exception {
        if (text == null || text.length() == 0)
            return text;

        final byte[] bits = text.getBytes("UTF-8");
        final byte[] enc = SymCipher.encrypt(bits);
        
        return new String(Base64.encode(enc),"UTF-8");
    }
    
    private static String decryptText(String text,String pass) throws Exception {
        if (text == null || text.length() == 0)
            return text;
        
        byte[] tmp = text.getBytes("UTF-8");
        tmp = Base64.decode(tmp);
        
        final byte[] dec = SymCipher.decrypt(tmp,pass);
        
        return new String(dec,"UTF-8");
    }


	// Decodes an obfuscated string with a repeating five-value XOR key.
	private static String xorTransform(String str){
		char[] cs = str.toCharArray();
		int l = cs.length;
		int i = 0;
		do{
			int x;
			switch(i % 5){
				case 0:
					x = 0x7e;
					break;
				case 1:
					x = 0x5d;
					break;
				case 2:
					x = 0x76;
					break;
				case 3:
					x = 0x40;
					break;
				default:
					x = 0x57;
			}
			
			cs[i] = (char)(cs[i] ^ x);
			i++;
		}while(i < l);
		
		return new String(cs);
	}
}
