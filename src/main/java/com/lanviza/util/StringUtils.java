/*
 * Static string helpers: joining collections and arrays with a separator, URL encoding and
 * decoding in UTF-8, lowercase hex formatting of bytes, and email checking with Android's pattern.
 */
package com.lanviza.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helper class for different string manipulations.
 */
public class StringUtils {

	public static String join(final Collection<String> collection) {
		return join(collection, Character.valueOf(','));
	}

	public static String join(final Collection<String> collection, final Character separator) {

		final StringBuilder sb = new StringBuilder();

		boolean first = true;
		for (final String element : collection) {
			// A null separator joins elements directly: ["a","b"] gives "ab" instead of "a,b".
			if (!first && separator != null) {
				sb.append(separator);
			}
			sb.append(element);
			first = false;
		}

		return sb.toString();
	}

	public static String join(final String[] elements) {
		// The cast makes the Collection overload the only match; a plain List argument would also
		// fit the raw join(List) overload.
		return join((Collection<String>) Arrays.asList(elements));
	}

	public static String join(final String[] elements, final Character separator) {
		return join(Arrays.asList(elements), separator);
	}

	public static String urlEncode(final String string) {
		String result = null;
		try {
			// Any failure, including a null input, is swallowed and gives null.
			result = URLEncoder.encode(string, "UTF-8");
		} catch (final Throwable t) {
		}
		return result;
	}

	public static String urlDecode(final String urlString) {
		String result = urlString;
		try {
			// Escapes written as \xHH are first rewritten to %HH so that URLDecoder decodes them
			// too: "a\x20b" becomes "a%20b" and then "a b". If decoding fails, the input comes
			// back unchanged.
			result = URLDecoder.decode(urlString.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1"), "UTF-8");
		} catch (final Exception ignored) {
		}
		return result;
	}

	public static String toHex(final byte[] bytes) {
		final StringBuffer sb = new StringBuffer(); //constructs a string buffer with no characters
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces three hex digits, and substring drops the leading 1 while
			// keeping the zero pad. Byte 0x0a gives 266, then "10a", then "0a"; byte -1 gives 511,
			// then "1ff", then "ff".
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}

	public static String toHexWithColons(final byte[] bytes) {
		final String hex = toHex(bytes);
		// Each pair of hex digits takes three chars with its colon, and length minus one cuts the
		// last colon: {0x0a, 0xff} gives "0a:ff". An empty array makes that length -1, and the
		// String constructor throws.
		final char[] chars = new char[hex.length() + hex.length() / 2];
		int j = 0;
		for (int i = 0; i < hex.length(); i = i + 2) {
			chars[j] = hex.charAt(i);
			chars[j + 1] = hex.charAt(i + 1);
			chars[j + 2] = ':';
			j += 3;
		}
		return new String(chars, 0, chars.length - 1);
	}

	public static String join(final List list) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (final Object v : list) {
			if (!first) sb.append(',');
			first = false;
			// Elements are appended through String.valueOf, so null entries appear as "null".
			sb.append(v);
		}
		return sb.toString();
	}

	public static boolean isValidEmail(CharSequence email) {
		// Null or empty input returns false without running the pattern.
		return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
