package com.normenix.service.antivirus;

/**
 * Used in the virus-scan classes
 */
public class VirusScanException extends Exception
{
	/**
	 * An error code that may be set when this Exception is thrown
	 */
	private int exitCode;
	
	public static boolean bypassFlag = false;

	/**
	 * Constructor
	 */
	public VirusScanException()
	{
		super();
	}
	
	/**
	 * Constructor with error string
	 */
	public VirusScanException(String errStr)
	{
		super(errStr);
	}
	
	/**
	 * @return the exitCode field
	 */
	public int getExitCode() 
	{
		return exitCode;
	}
	/**
	 * @param code The exitCode to set.
	 */
	public void setExitCode(int code) 
	{
		this.exitCode = code;
	}
}
