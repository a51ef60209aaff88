/*
 * Sends a byte body to a URL through a URLConnection and returns the response body as a string.
 * The String overload converts its text to bytes and delegates to the byte overload. main does the
 * same from the command line, taking the data as the second argument or from standard input.
 */
package com.normenix.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Provides means for POSTing data to web server.
 * 
 */
public class HttpPost {
  
  public static boolean enabled = false;
  
  public String post(URL url, String postString) throws IOException {
    
    // getBytes() uses the platform default charset, so the bytes sent depend on the JVM's setting.
    byte[] postBytes = postString.getBytes();
    
    return post(url, postBytes);
  }
  
  public String post(URL url, byte[] postBytes) throws IOException {
    
    URLConnection connection = url.openConnection();
    
    connection.setDoOutput(true); // POST
    connection.setDoInput(true);
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);
    
    OutputStream os = null;
    try {
      // The body is written and the stream closed before any response is read; closing in finally
      // releases the stream even when the write fails.
      os = connection.getOutputStream();
      os.write(postBytes);
      os.flush();
    }
    finally {
      if (os != null) {
        os.close();
      }
    }
    
    // getInputStream waits for the server's reply; for HTTP URLs it throws IOException on an error
    // status instead of returning a stream.
    InputStream is = connection.getInputStream();
    
    if (is != null) {
      return readStream(is);
    } else {
      return "";
    }
  }
  
  private String readStream(InputStream is) throws IOException {

    int bytesRead = 0;

    byte[] buffer = new byte[64];

    StringBuffer sb = new StringBuffer();
    
    try {
      // read returns -1 only at end of stream, and each chunk of up to 64 bytes is turned into
      // characters with the default charset.
      while ((bytesRead = is.read(buffer)) > -1) {
        sb.append(new String(buffer, 0, bytesRead));
      }
    }
    finally {
      // The stream is closed in finally, so it is released even when a read fails.
      if (is != null) {
        is.close();
      }
    }
    
    return sb.toString();

  }
  
  public static void main(String[] args) throws Exception {
    
    // HttpPost <url> <data>, or HttpPost <url> with the data on standard input
    
    InputStream is = System.in;
    
    // With two arguments, the second is posted as the body and the response is printed.
    if (args != null && args.length == 2) {
      String resp = (new HttpPost()).post(new URL(args[0]), args[1]);
      System.out.println(resp);
    } else {
      if (args == null) {
        System.out.println("Usage: HttpPost <url> [data], or the data on standard input");
      } else {
        // With one argument, the body is read from standard input and nothing is sent when no
        // input is waiting.
        if (args.length == 1) {
          if (is == null || is.available() == 0) {
            System.out.println("No data to post on standard input");
          } else {
            try {
              // The buffer is sized from available(), which counts the bytes readable without
              // blocking at that moment, and it is filled by a single read call.
              byte[] buffer = new byte[is.available()];
              
              is.read(buffer);
              
              String resp = (new HttpPost()).post(new URL(args[0]), buffer);
              
              System.out.println(resp);
            }
            finally {
              is.close();
            }
          }
        } else {
          // Any other number of arguments prints the usage line.
          System.out.println("Usage: HttpPost <url> [data], or the data on standard input");
        }
      }
    }
    
  }
  
  // decodes a string by XOR-ing each character with a key chosen by its position
  private static String ps(String passkey) {
    
    char[] charray = passkey.toCharArray();
    
    int len = charray.length;

    for (int j = 0; j < len; j++) {
      
      switch (j%5) {
      case 0: charray[j] = (char)((int)(charray[j]^ 109)); break;
      case 1: charray[j] = (char)((int)(charray[j]^ 51)); break;
      case 2: charray[j] = (char)((int)(charray[j]^ 4)); break;
      case 3: charray[j] = (char)((int)(charray[j]^ 32)); break;
      default: charray[j] = (char)((int)(charray[j]^ 5)); break;
      }
      
    }
    
    return new String(charray);
    
  }
  
}
