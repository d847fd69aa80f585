package com.wellato.fabric.containers.util;

import com.solvavo.middleware.common.EncryptDecryptText;

/**
 * Utility class to encrypt the data
 */
public final class EncryptInfo {

	/**
	 * @param args - Argument to encrypt
	 */
	public static void main(String[] args) {

		String inputText = args[0];

		String encryptedText = EncryptDecryptText.encryptText(inputText);

		System.out.println(encryptedText);
	}

	private EncryptInfo() {
		// to prevent initialization
	}

}
