package com.normenix.util.http;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Provides means for checking whether an http server responds.
 */
public class HttpPing {
  
  public static boolean isAlive(URL url) {
    boolean retVal = false;
        
    try {
      int responseCode = ((HttpURLConnection)url.openConnection()).getResponseCode();
      
        // 1xx, 2xx and 3xx responses count as alive, as does 405 (Method Not Allowed)
        retVal = responseCode == 405 || (responseCode > 99 && responseCode < 400);
    }
    catch (Exception e) {
      retVal = false;
    }
    
    return retVal;
  }
}
