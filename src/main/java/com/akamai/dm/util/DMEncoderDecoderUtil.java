/*
 * Converts spaces in URL and path strings to "%20" and back, and turns the escapes %26, %3D and
 * %3F into their characters. Each method returns null for null input and returns its argument
 * unchanged when nothing needs changing. Any other escape is copied as it is.
 */
package com.akamai.dm.util;

public class DMEncoderDecoderUtil {

	public static String encodeBlanks(String urlString) {
		if (urlString == null)
			return null;
		// Text before the first space is copied in one piece and the loop handles the rest, so "my
		// file.txt" becomes "my%20file.txt".
		int i = urlString.indexOf(" ");
		if (i < 0) {
			return urlString;
		}
		StringBuffer buf = new StringBuffer(urlString.length());
		buf.append(urlString.substring(0, i));
		buf.append("%20");
		for (int j = i + 1; j < urlString.length(); j++) {
			if (urlString.charAt(j) == ' ')
				buf.append("%20");
			else
				buf.append(urlString.charAt(j));
		}

		return buf.toString();
	}

	public static String decodeBlanks(String urlString) {
		if (urlString == null)
			return null;
		
		// Separators are swapped for the platform before any decoding, and even when no '%' is
		// present, so on Windows "a/b%20c" gives "a\b c".
		if (DMUtils.isWin()) {
			urlString = urlString.replace('/', '\\');
		} else { 
			urlString = urlString.replace('\\', '/');
		}
		int i = urlString.indexOf("%");
		if (i < 0 || i + 3 > urlString.length()) {
			return urlString;
		}
		StringBuffer buf = new StringBuffer(urlString.length());
		buf.append(urlString.substring(0, i));
		while (i + 3 <= urlString.length()) {
			String code = urlString.substring(i + 1, i + 3);
			int pos = i + 3;
			
			if (code.equalsIgnoreCase("20"))
				buf.append(" ");
			else
				buf.append("%" + code);
			// Only a '%' with two characters after it starts another escape. Otherwise i jumps to
			// the end, the tail (such as a trailing "%2") is copied as is, and the loop stops.
			i = urlString.indexOf("%", pos);
			if (i == -1 || i + 3 > urlString.length())
				i = urlString.length();
			buf.append(urlString.substring(pos, i));
		}

		return buf.toString();
	}

	public static String decodeEscapedValues(String escapedString) {
		if (escapedString == null)
			return null;
		int i = escapedString.indexOf("%");
		if (i < 0 || i + 3 > escapedString.length()) {
			return escapedString;
		}
		StringBuffer buf = new StringBuffer(escapedString.length());
		buf.append(escapedString.substring(0, i));
		while (i + 3 <= escapedString.length()) {
			String code = escapedString.substring(i + 1, i + 3);
			int pos = i + 3;
			// Example: "a%3Db%26c%2F" gives "a=b&c%2F".
			if (code.equalsIgnoreCase("26"))
				buf.append("&");
			else
			if (code.equalsIgnoreCase("3D"))
				buf.append("=");
			else
			if (code.equalsIgnoreCase("3F"))
				buf.append("?");
			else
				buf.append("%" + code);
			i = escapedString.indexOf("%", pos);
			if (i == -1 || i + 3 > escapedString.length())
				i = escapedString.length();
			buf.append(escapedString.substring(pos, i));
		}

		return buf.toString();
	}

}
