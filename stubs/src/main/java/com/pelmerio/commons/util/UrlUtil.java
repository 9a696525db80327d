// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding with UTF-8.
 */
public class UrlUtil {

	/** The URL (form) encoding of the UTF-8 bytes of the string. */
	public static String encodeUtf8(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String decodeUtf8(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
