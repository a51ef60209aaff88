package com.normenix.service.antivirus;

/**
 * A virus scanner for file contents.
 */
public interface VirusScan 
{
	/**
	 * @param fileContentBytes an array of bytes to scan
 	 * @param orgFileName the original file name
	 * @throws VirusScanException if the content is rejected
	 */
	public void scan(byte[] fileContentBytes, String orgFileName) throws VirusScanException;
}
