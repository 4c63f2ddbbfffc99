/*
 * Small helpers that build strings, either by plain concatenation or by appending to a
 * StringBuilder.
 */
package app.text;

import org.xmlpull.v1.XmlPullParser;

public class Strings {
	
	public static String concatStrings(String prefix, String suffix) {
		return prefix + suffix;
	}

	public static String concatStringIntStringInt(String prefix, int first, String separator, int second) {
		return prefix + first + separator + second;
	}

	public static String concatStringInt(String message, int intValue) {
		return message + intValue;
	}

	public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String listing) {
		sb.append(parser.getPositionDescription());
		sb.append(listing);
		
		// Returns the whole builder, including anything the caller appended before this call.
		return sb.toString();
	}

	public static String concatThreeStrings(String prefix, String middle, String suffix) {
		return prefix + middle + suffix;
	}

	public static String appendClassNames(Class c, StringBuilder sb, String s, String ending) {
		sb.append(c.getSimpleName());
		sb.append(s);
		// The simple name is appended twice, around s: for String with s " vs ", the result ends
		// with "String vs String" followed by ending.
		sb.append(c.getSimpleName());
		sb.append(ending);
		
		return sb.toString();
	}

	public static StringBuilder startBuilder(String prefix) {
		return new StringBuilder().append(prefix);
	}

	public static StringBuilder startBuilderWithInt(String prefix, int intValue, String suffix) {
		// For ("x=", 5, ";") the builder holds "x=5;".
		return new StringBuilder().append(prefix).append(intValue).append(suffix);
	}

}
