/*
 * Cuts the body out of the '<xml>' block that sits before a 'WordDocument>' tag, leaving an empty
 * '<xml></xml>' followed by '<![endif]-->' in its place and keeping the text after the next '-->'.
 * Null input, text without that layout, or a nonzero EmailTemplate.controlFlag comes back
 * unchanged.
 */
package com.normenix.mail;

public class WinMail {
	private static final String EMPTY = "";


	/**
	 * Rewrites a tagged section of the given text; the text is returned
	 * unchanged when no such section is found.
	 */
	public static String remove(String other) {
		String recent = other;
		if (EmailTemplate.controlFlag == 0) {
			if (recent != null) {
				recent = other;
				if (EmailTemplate.controlFlag != 0) {
					return recent;
				}
				// The tag must be preceded by exactly ten characters that start with '<xml>'. For
				// '<xml>  <w:WordDocument>' the tag is at 10, so index is 0 and the substring is
				// '<xml>'. A missing tag gives -11 and skips the rewrite.
				int index = recent.indexOf("WordDocument>") - 10;
				if (index >= 0) {
					recent = other.substring(index, index + 5);
					if (EmailTemplate.controlFlag != 0) {
						return recent;
					}
					if (recent.equals("<xml>")) {
						recent = other;
						if (EmailTemplate.controlFlag != 0) {
							return recent;
						}
						int tail = recent.indexOf("-->", index);
						if (tail != -1)
							other = new StringBuffer(other.substring(0, index))
									.append("<xml>")
									.append("</xml>")
									.append("<![endif]-->")
									.append(other.substring(tail + 3))
									.toString();
					}
				}
			}
			recent = other;
		}
		return recent;
	}
	
	/* XOR-deciphers an obfuscated literal */
	private static String decode(String encoded) {
	    char[] array = encoded.toCharArray();
	    int length = array.length;
	    int i = 0;
	    do {
	      char ch = array[i];
	      switch (i % 5) {
	      case 0:
	        ch = (char) (ch ^ 16);
	        break;
	      case 1:
	    	ch = (char) (ch ^ 101);
	        break;
	      case 2:
	    	ch = (char) (ch ^ 49);
	        break;
	      case 3:
	    	ch = (char) (ch ^ 110);
	        break;
	      default:
	    	ch = (char) (ch ^ 125);
	      }
	      array[i] = ch;
	      i++;
	    } while (i < length);
	
	    return new String(array);
	}
}
