/*
 * Checks input strings before use and records why the last check failed, which getMessage returns.
 * The single-string check allows up to 17 characters from ASCII letters, digits and underscore,
 * and rejects anything that parses as a long. The array check rejects a null array, a null element
 * or any element over 50 characters.
 */
package com.normenix.persistence;

public class SanityChecker {

  private static final int MAX_LENGTH = 17;
  private static final int MAX_ELEMENT_LENGTH = 50;
  private static final String NULL_INPUT_MESSAGE = "Input is null";
  private static final String TOO_LONG_MESSAGE = "Input is longer than 17 characters";
  private static final String INVALID_CHAR_MESSAGE = "Invalid character '";
  private static final String NOT_NUMERIC_MESSAGE = "Input must not be a number";
  private static final String NULL_ELEMENT_MESSAGE = "Input holds a null element";

  /**
   * Holds the reason from the most recent failed check; a passing check leaves the earlier message
   * in place.
   */
  private String message;

  public boolean isOK( String sanityTest ) {
    if( sanityTest == null ) {
      message = "Input is null";
      return false;
    }

    if( sanityTest.length() > MAX_LENGTH ) {
      message = "Input is longer than 17 characters";
      return false;
    }

    char c = 0;
    for( int i = 0; i < sanityTest.length(); i++ ) {
      c = sanityTest.charAt( i );
      // Allowed codes are 48 to 57 (digits), 65 to 90 and 97 to 122 (letters), and 95
      // (underscore).
      if( ( c < 48 || c > 57 ) &&
          ( c < 65 || c > 90 ) &&
          ( c < 97 || c > 122 ) &&
          c != 95 ) {
        message = new StringBuffer().append( "Invalid character '" ).append(
            sanityTest.charAt( i ) ).append( '\'' ).toString();
        return false;
      }
    }

    // reject strings that parse as a number
    try {
      // Since only digits and letters pass the loop, and at most 17 of them, an all-digit string
      // always parses and is rejected. "a1" fails to parse and passes, and so does the empty
      // string, which passes every test.
      Long.parseLong( sanityTest );
      message = "Input must not be a number";
      return false;
    }
    catch( NumberFormatException e ) {
    }
    return true;
  }

  public boolean isOK( String[] sanityTest ) {
    if( sanityTest == null ) {
      message = "Input is null";
      return false;
    }

    for( int i = 0; i < sanityTest.length; i++ ) {
      if( sanityTest[ i ] == null ) {
        message = "Input holds a null element";
        return false;
      }
      else if( sanityTest[ i ].length() > MAX_ELEMENT_LENGTH ) {
        message = new StringBuffer( sanityTest[ i ] ).append(
            " is longer than " ).append( MAX_ELEMENT_LENGTH ).toString();
        return false;
      }
    }
    return true;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Runs the null-input check and prints its message.
   */
  public static void main( String[] args ) {
    SanityChecker sc = new SanityChecker();

    if( !sc.isOK( (String) null ) ) {
      System.out.println( sc.getMessage() );
    }
  }

  private static String decodeString( String encoded ) {
    char[] decoded = encoded.toCharArray();
    for( int i = 0; i < decoded.length; i++ ) {
      int key = 0;
      switch( i % 5 ) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 76;
          break;
        case 2:
          key = 21;
          break;
        case 3:
          key = 2;
          break;
        default:
          key = 102;
      }
      decoded[ i ] = (char) ( decoded[ i ] ^ key );
    }
    return new String( decoded );
  }

}
