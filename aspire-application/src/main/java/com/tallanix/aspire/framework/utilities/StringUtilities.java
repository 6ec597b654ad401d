package com.tallanix.aspire.framework.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Null-tolerant helpers for strings.
 *
 */
public final class StringUtilities {

	private StringUtilities() {}	// private constructor

	/**
	 * True for null or "". The value is not trimmed, so " " is not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The opposite of isEmpty: true when the value holds at least one character.
	 */
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Returns "" for null, otherwise the value itself.
	 */
	public static String emptyNull(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * The same as emptyNull.
	 */
	public static String noNull(String s) {
		return emptyNull(s);
	}

	/**
	 * Returns "N/A" for null, otherwise the value itself.
	 */
	public static String NANull(String s) {
		return (s == null) ? "N/A" : s;
	}

	/**
	 * Returns dflt when the value is null, otherwise the value itself.
	 */
	public static String defaultNull(String s, String dflt) {
		return (s == null) ? dflt : s;
	}

	/**
	 * Null-safe equality: two nulls are equal, null and a value are not.
	 */
	public static boolean equals(String s1, String s2) {
		if (s1 == null) return s2 == null;
		return s1.equals(s2);
	}

	/**
	 * Null-safe equality ignoring case: two nulls are equal, null and a value are not.
	 */
	public static boolean equalsIgnoreCase(String s1, String s2) {
		if (s1 == null) return s2 == null;
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * Returns the full stack trace of the throwable, as printStackTrace writes it.
	 */
	public static String exceptionTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

	/**
	 * True when every character is '0' to '9'. A sign is not accepted; null and "" give false.
	 */
	public static boolean isAllDigits(String s) {
		if (isEmpty(s)) return false;
		int l = s.length();
		for (int i = 0; i < l; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') return false;
		}
		return true;
	}

	/**
	 * An empty sequence counts as all whitespace.
	 */
	public static boolean isAllWhiteSpace(CharSequence s) {
		int l = s.length();
		for (int i = 0; i < l; i++) {
			if (!Character.isWhitespace(s.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * True when the location starts with a URL scheme followed by ':' (file:, http:, jar:, bundle:
	 * ...). A scheme is a letter followed by letters, digits, '+', '-' or '.'. A single letter
	 * is a Windows drive ("C:\..."), not a scheme, so it gives false, as does a relative path.
	 */
	public static boolean hasProtocol(String location) {
		if (location == null) return false;
		int colon = location.indexOf(':');
		if (colon < 2) return false;
		if (!isAsciiLetter(location.charAt(0))) return false;
		for (int i = 1; i < colon; i++) {
			char c = location.charAt(i);
			if (!(isAsciiLetter(c) || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))
				return false;
		}
		return true;
	}

	private static boolean isAsciiLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
