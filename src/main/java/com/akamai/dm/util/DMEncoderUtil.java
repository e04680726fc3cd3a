package com.akamai.dm.util;

/**
 * This class utility encoder
 *
 */


public class DMEncoderUtil {
	
	/**
	 * replaces blanks with "%20"
	 * 
	 * @param urlString
	 * @return the string with encoded blanks, or null if urlString is null
	 */
	public static String encodeBlanks(String urlString) {
	    // Same result as DMEncoderDecoderUtil.encodeBlanks: "a b" becomes "a%20b" and no other
	    // character changes.
	    if (urlString == null) return null;
	        int i = urlString.indexOf(" ");
	        if (i < 0) {
	            return urlString;
	        }
	        StringBuffer buf = new StringBuffer(urlString.length());
	        buf.append(urlString.substring(0, i));
	        buf.append("%20");
	    for (int j = i + 1; j < urlString.length(); j++) {
	        if (urlString.charAt(j) == ' ') {
	            buf.append("%20");
	        } else {
	            buf.append(urlString.charAt(j));
	        }
	    }
	    return buf.toString();
	}
}
