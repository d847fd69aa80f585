package com.wellato.fabric.containers.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Util class to validate for valid URL.
 *
 */
public final class URLUtil {

	/**
	 * Validates the supplied URL and returns the parsed URL, or null when it is
	 * invalid, has no explicit port or is not http/https.
	 * 
	 * @param urlToValidate
	 */
	public static URL validateURL(String urlToValidate) {
		URL url = null;
		try {
			url = new URL(urlToValidate);
			if (url.getPort() == -1) {
				url = null;
			} else if (!("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol()))) {
				url = null;
			}
		} catch (MalformedURLException e) {
			System.out.print("Unable to validate Fully Qualified URL." + e.getMessage());
		}

		return url;
	}

	private URLUtil() {
		// to prevent initialization
	}

}
