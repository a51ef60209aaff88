package com.normenix.service.antivirus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The scanner used when no scanner class is configured; its own scan does nothing.
 */
public class DefaultVirusScan extends AbstractVirusScan 
{
	//no scanning by default
	public void scan(String fileName) throws VirusScanException
	{
		
	}
	
	protected void scan_Symantec(String fileName, String scanCommand)  throws VirusScanException
    { 
		if (fileName == null)
			return;
		
 		StringBuffer command = new StringBuffer(fileName);
 		StringBuffer output = null;
 		BufferedReader reader = null;
 		
 		if (fileName.indexOf(' ') != -1)
 			command.insert(0,'"').append('"');
 		
 		command.insert(0, ' ').insert(0, scanCommand);
 		try
 		{
			final java.lang.Process virusScan = Runtime.getRuntime().exec(command.toString());
			//get the stdout
			reader = new BufferedReader(new InputStreamReader(virusScan.getInputStream()));
			String line;
			//collect the output lines
			while ((line = reader.readLine())!= null) 
			{				
				output = output == null ? 
					(new StringBuffer().append(line)) : 
					(output.append('\n').append(line)); 
			}
			
 		}
		catch (IOException ioe) 
		{
			throw new RuntimeException(ioe.getMessage());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException ioe) 
			{
			}
		}
		if (output == null)
			return;

		//get the string input
		String result = output.toString();
		
		//the value after the last space char tells whether a virus was found
		int lastSpace = result.lastIndexOf(' ');
		if (lastSpace == -1)
			return;
		
		String possiblePositiveVaalue = result.substring(lastSpace + 1).trim();
		if (possiblePositiveVaalue.length() == 0)
			return;
		
		// first character of possiblePositiveVaalue will tell if we have virus exists
		char possibleVirusCode = possiblePositiveVaalue.charAt(0);
		//if virus code is '1' or '2' then VirusScanException
		if (possibleVirusCode == '1' || possibleVirusCode == '2')
			throw new VirusScanException(result);
	 }
	 
	protected void scan_McAfee(String fileName, String scanCommand) throws VirusScanException
	{
		String[] command = {"cmd", "/c", null};
		try
		{
			command[2] = new StringBuffer(scanCommand).append(' ').append('"').append(fileName).append('"').toString();
			int exitCode = Runtime.getRuntime().exec(command).waitFor();
			//a non-zero exit code means the scan failed
			if (exitCode != 0)
				throw new VirusScanException(new StringBuffer().append("The virus scan failed with the exit code ").append(exitCode).toString());
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe.getMessage());
		}
		catch (InterruptedException ie)
		{
			throw new RuntimeException(ie.getMessage());
		}
	}

	//decodes a string hidden by XOR
	static private String decodeString(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; ++i)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 9; break;
				case 1: key = 16; break;
				case 2: key = 35; break;
				case 3: key = 23; break;
				default: key = 19; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
	
}
