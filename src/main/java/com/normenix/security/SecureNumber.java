/*
 * Encrypts a positive long as Base64 of the AES ciphertext of its BigInteger byte form, and
 * reverses it. Failures come back as null or 0 rather than as exceptions. main prints the
 * encrypted form of its first argument.
 */
package com.normenix.security;

import com.normenix.util.Base64;

import java.math.BigInteger;

/**
 * A class to encrypt and decrypt numbers (long). 
 */

public class SecureNumber {
	
	public static String encrypt(long number){
		try{
			// Zero and negatives give null, the same as a failure, so for values made here a 0
			// from decrypt marks missing or failed input.
			if (number <= 0){{return null;}}
			
			final byte[] bits = SymCipher.encrypt(BigInteger.valueOf(number).toByteArray());
			
			return new String(Base64.encode(bits),"UTF-8");
		}
		catch(Exception e){
			return null;
		}
	}
	
	public static long decrypt(String encText,String pass){
		try{
			if (encText == null){{return 0L;}}
			if (encText.length() == 0){{return 0L;}}
			
			byte[] tmp = encText.getBytes("UTF-8");
			tmp = Base64.decode(tmp);
			
			final byte[] dec = SymCipher.decrypt(tmp,pass);
	
			// Bytes from encrypt came from a long, so longValue restores it exactly; for example,
			// 300 round-trips through {0x01, 0x2C}.
			return new BigInteger(dec).longValue();
		}
		catch(Exception e){
			return 0L;
		}
	}
	
	public static void main(String[] args) throws Exception {
		final String n = encrypt(Long.parseLong(args[0]));
		System.out.println(n);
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
					x = 0x47;
					break;
				case 1:
					x = 0x12;
					break;
				case 2:
					x = 0x6a;
					break;
				case 3:
					x = 0x18;
					break;
				default:
					x = 0x52;
			}
			
			cs[i] = (char)(cs[i] ^ x);
			i++;
		}while(i < l);
		
		return new String(cs);
	}   
}
