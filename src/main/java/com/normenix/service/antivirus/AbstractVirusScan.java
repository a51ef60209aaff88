package com.normenix.service.antivirus;

import com.normenix.util.FileUtil;
import com.normenix.util.IdGenerator;
import com.normenix.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base virus scanner. Rejects files with a configured invalid extension and
 * otherwise writes the content to a temporary file and scans that file with
 * {@link #scan(String)}. When the scan is disabled only the extension check is done.
 */
public abstract class AbstractVirusScan implements VirusScan 
{
    private static String tempDir = null;
    //scan is disabled, only check for invalid extensions
    private static boolean scanDisabled = false;
    //a set of invalid file extensions
    private static Set invalidExtensions = null;
    static {
        try
        {
            tempDir = Log.getLogDir();
        }
        catch (Throwable t)
        {
            tempDir = System.getProperty("java.io.tmpdir");
        }
    }

    /**
     * Checks the extension of the original file name and scans the content
     * from a temporary file.
     */
    public void scan(byte[] fileContentBytes, String orgFileName) throws VirusScanException
    {
        byte[] contentBytes = fileContentBytes;
        checkExtension(orgFileName);
        if (scanDisabled) return;
        if (contentBytes == null || contentBytes.length == 0) return;
        File tempFile = null;

        try {

            // get the file extension: substring from the last dot to the end
            //e.g. for "1.doc": substring(1) => ".doc"
            int lastDot = orgFileName == null ? -1 : orgFileName.lastIndexOf('.');
            String fileExt = (lastDot == -1) ? ".tmp" : orgFileName.substring(lastDot);
            String fileName = IdGenerator.getIdAsStringBuffer(fileExt.length()).append(fileExt).toString();

            tempFile = new File(tempDir, fileName);
            FileUtil.copyToFile(fileContentBytes, tempFile, true);
            this.scan(tempFile.getAbsolutePath());
        }
        catch (IOException ioe)
        {
            Log.error(ioe);
            throw new VirusScanException(ioe.toString());
        }
        finally
        {
            try
            {
                //remove the temporary file
                if (tempFile != null && tempFile.exists())
                    tempFile.delete();
            }
            catch (Throwable t)
            {
                Log.error(t);
            }
        }
    }
    /**
     * do the scan of the file
     * @param absoluteFileName the path to the file to scan
     * @throws VirusScanException if the scan finds a problem
     */
    public abstract void scan(String absoluteFileName) throws VirusScanException;

    /**
     * disable the scanning (only the extension check remains)
     */
    static protected void disableScan()
    {
        scanDisabled = true;
    }

    /**
     * set the file extensions that are rejected with a VirusScanException
     * @param extensions a string with one or more tokens (file extensions)
     */
    static protected void setInvalidFileExtensions(String extensions)
    {
        if (extensions != null)
        {
            for (StringTokenizer st = new StringTokenizer(extensions, ", ;"); st.hasMoreTokens(); )
            {
                if (invalidExtensions == null)
                {
                    invalidExtensions = new HashSet(st.countTokens());
                }
                String fileExtension = st.nextToken();
                invalidExtensions.add(fileExtension.toLowerCase());
            }
        }
    }

    /**
     * throws a VirusScanException when the extension of the file name is invalid
     * @param fileName the file name to check
     */
    private void checkExtension(String fileName) throws VirusScanException
    {
        if (invalidExtensions == null || fileName == null)
            return;

        //will see if this is a valid-file extension ... if not throw exception
        int lastDotIdx = fileName.lastIndexOf('.');
        if (lastDotIdx == -1 || lastDotIdx++ >= fileName.length())
            return;

        String ext = fileName.substring(lastDotIdx).toLowerCase();
        if (invalidExtensions.contains(ext))
        {
            throw new VirusScanException(new StringBuffer().append("Invalid file extension: ").append(ext).toString());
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
                case 1: key = 39; break;
                case 2: key = 58; break;
                case 3: key = 125; break;
                default: key = 28; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }

}
