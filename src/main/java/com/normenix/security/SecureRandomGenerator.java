/*
 * Builds random strings from the 62 ASCII digits and letters, 32 characters by default. Unless the
 * secure.random system property is false, bytes come from a freshly seeded SHA1PRNG and bytes
 * outside the range are discarded. That property is read once at class load and defaults to true.
 * Any failure on that path falls back to java.util.Random with the same alphabet and length.
 */
package com.normenix.security;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generating random alphanumeric text.
 */
public class SecureRandomGenerator {
    private static final String emptyString = "";
    private static final boolean secureEnabled = SystemProperties.getPropertyAsBoolean("secure.random",true);
    
    public final static String get(){
        return get(32);
    }
    
    public final static String get(int length){
		if(!secureEnabled)return(getUnsecure(length));
			
        try{
            final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            final long sts = System.currentTimeMillis();
            
            // generateSeed can block while gathering entropy, so the elapsed time is measured and
            // a warning is logged above 10 seconds; for example, 12500 ms logs 12.
            sr.setSeed(sr.generateSeed(20));
            
            final long eld = System.currentTimeMillis() - sts;
            
            if (eld > 10000){Log.warn("Seeding the secure random generator took seconds: "+eld/1000);}
            
            final char[] chars = new char[length]; 
            int i = 0;
            while(i < chars.length){
                final byte[] bb = new byte[128];
                sr.nextBytes(bb);
                
                int j = 0;
                while(j < bb.length){
                    final byte tmp = bb[j];
                    
                    // Signed bytes span -128 to 127, so only 62 of 256 values pass. A 128-byte
                    // batch yields about 31 characters, so a length of 32 usually needs two
                    // batches.
                    if (
                    (tmp > 47 && tmp < 58) || 
                    (tmp > 64 && tmp < 91) || 
                    (tmp > 96 && tmp < 123)
                    )
                        chars[i++] = (char)tmp;
                        
                    // Stops mid-batch once the array is full; otherwise the next accepted byte
                    // would be written past its end.
                    if(i == chars.length){break;}
                    j++;
                }
            }
            
            return new String(chars);
        }
        catch(Throwable err){
        }
        
        return getUnsecure(length);
    }
    
    public final static String getUnsecure(int length){
        final Random r = new Random();
        final char[] chars = new char[length];
        int i = 0;
        
        while(i < chars.length){ 
            // Draws values from 48 to 122. The 13 punctuation codes in 58–64 and 91–96 are redrawn
            // rather than remapped.
            int j = 48 + r.nextInt(75);
            
            if (
            (j > 47 && j < 58) || 
            (j > 64 && j < 91) || 
            (j > 96 && j < 123)
            ) chars[i++] = (char)j;
        }
        
        return new String(chars);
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
					x = 0x2a;
					break;
				case 1:
					x = 0x24;
					break;
				case 2:
					x = 0x38;
					break;
				case 3:
					x = 0x7;
					break;
				default:
					x = 0x16;
			}
			
			cs[i] = (char)(cs[i] ^ x);
			i++;
		}while(i < l);
		
		return new String(cs);
	}

}
