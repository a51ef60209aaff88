/*
 * Converts file names to and from URI-encoded form using the given charset, and finds a name not
 * yet present in a map. encode removes a ".bak" ending before encoding and appends ".original"
 * instead, and decode swaps that marker back after decoding, so the suffix is never passed through
 * the URI encoder. getUniqueFileName inserts an increasing counter before the last dot until the
 * name is not a key of the map.
 */
package com.normenix.util;

import java.util.Map;

public class FileNameEncoder {

    private static final String encodedSuffix = ".original";
    private static final String spareSuffix = ".bak";

    public static String encode(String fileName, String charset) {
        int spareEnd= 0;
        // Example: "a b.txt.bak" is encoded as "a b.txt" and then gets ".original"; a name that is
        // exactly ".bak" leaves spareEnd 0, so nothing is appended.
        if (fileName.endsWith(".bak")) {
            spareEnd= fileName.length() - 4;
            fileName= fileName.substring(0, spareEnd);
        }
      fileName= URIParameterEncoder.encode(fileName, charset);
      if (spareEnd > 0) fileName += ".original";
      return fileName; 
    }

    public static String decode(String fileName, String charset) {
        int spareEnd= 0;
        if (fileName.endsWith(".original")) {
            // Nine is the length of ".original", so the marker is cut off before decoding and
            // replaced by ".bak" afterwards.
            spareEnd= fileName.length() - 9;
            fileName= fileName.substring(0, spareEnd);
        }
        fileName= URIParameterEncoder.decode(fileName, charset);
        if (spareEnd > 0) fileName += ".bak";
        return fileName; 
    }

    public static String getUniqueFileName(String fileName, Map existingFileNames) {
        // The name comes back unchanged when it or the map is null or when it is not already a
        // key; only keys are checked.
        if (fileName != null && existingFileNames != null && existingFileNames.containsKey(fileName)) {
            StringBuffer fname= new StringBuffer(fileName);
            // The counter goes before the last dot, for example "archive.tar.gz" becomes
            // "archive.tar1.gz"; without a dot it is appended at the end.
            int insertAt= fileName.lastIndexOf('.');
            if (insertAt == -1) insertAt= fileName.length();
            int num= 0;
            fileName= fname.insert(insertAt, ++num).toString();
            while (existingFileNames.containsKey(fileName)) {
                //digits of the number currently inserted
                int numlen= 1;
                if (num > 9) ++numlen;
                if (num > 99) ++numlen;
                if (num > 999) ++numlen;
                fileName= fname.delete(insertAt, insertAt + numlen).insert(insertAt, ++num).toString();
            }
        }
        return fileName;
    }

    /*
     * Restores a masked string literal.
     */
    private static String unmask(String s) {
        char[] chars= s.toCharArray();
        for (int i =0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key= 57; break;
                case 1: key= 77; break;
                case 2: key= 87; break;
                case 3: key= 4; break;
                default: key= 44; break;
            }
            chars[i]= (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
