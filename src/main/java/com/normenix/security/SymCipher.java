/*
 * Holds one AES key shared by the whole process, built in the static initializer after making sure
 * the SunJCE provider is registered. encrypt and decrypt create a new Cipher on each call with the
 * bare "AES" transformation, so mode and padding are the provider defaults. decrypt first requires
 * a fixed pass value. If initialisation fails, the error and the installed providers are logged
 * and key stays null.
 */
package com.normenix.security;

import com.normenix.security.internal.ByteHex;
import com.normenix.util.log.Log;

import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt and decrypt methods for symmetric keys.
 */

public class SymCipher {

	private final static String providerName = "SunJCE";
    private final static String emptyName = "";
    private static SecretKey key;
    
    static{
        try{
            Provider p = Security.getProvider("SunJCE");
            if(p == null){
	            // Instantiated by reflection and registered only when the lookup by name finds
	            // nothing.
	            p = (Provider)Class.forName("com.sun.crypto.provider.SunJCE").newInstance();
	            Security.addProvider(p);
	        }
            
            final byte[] byteKey = ByteHex.convert("6e6f726d656e69785f73796d5f6b6579");
            // Cipher.init rejects keys whose byte count is not a valid AES length of 16, 24 or 32.
            key = new SecretKeySpec(byteKey,"AES");
        }
        catch(Exception e){
            try{
				StringBuffer buffer = null;
                Provider[] p = Security.getProviders();
	            
	            // Joins the installed providers with ", " for the log line; with none installed,
	            // the log shows null.
	            if(p != null && p.length > 0){
	                for(int i = 0;i<p.length;i++){
	                    if(buffer == null){
	                        buffer = new StringBuffer();
	                    }
	                    else buffer.append(',').append(' ');
	                    
	                    buffer.append(p[i]);
	                }
	            }
	            
	            Log.error(new StringBuffer().append("Cannot initialize the cipher: ").append(e.toString()).append(", providers: ").append(buffer == null ? null : buffer.toString()).toString());
            }
            catch(Throwable err){
            }
        }
    }
    
    public static byte[] encrypt(byte[] bits) throws Exception {
        final Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE,key);
        
        return c.doFinal(bits);
    }

    public static byte[] decrypt(byte[] bits, String pass)
            throws Exception {

        // A null or different pass throws before any cipher is created; SecureData and
        // SecureNumber catch this and fall back.
        if (pass == null || !pass.equals("normenix"))
            throw new Exception("Decryption is not allowed");

        final Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE,key);

        return c.doFinal(bits);
    }
    
    //Provide the algorithm to check if text are encrypted or not...
    public static String getAlgorithm(){
        // SecureData derives its "AES:" prefix from this value.
        return "AES";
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
					x = 0x67;
					break;
				case 1:
					x = 0x61;
					break;
				case 2:
					x = 0x7f;
					break;
				case 3:
					x = 0x3f;
					break;
				default:
					x = 0x5;
			}
			
			cs[i] = (char)(cs[i] ^ x);
			i++;
		}while(i < l);
		
		return new String(cs);
	}
}
