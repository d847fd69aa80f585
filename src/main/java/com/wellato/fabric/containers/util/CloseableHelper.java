package com.wellato.fabric.containers.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Utility class to close resources quietly.
 */
public final class CloseableHelper {

	/**
	 * Closes the given resource. Does nothing for null, and an IOException of close is swallowed.
	 * 
	 * @param closeable - resource to close
	 */
	public static void safeClose(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do when closing fails
		}
	}

	private CloseableHelper() {
		// to prevent initialization
	}

}
