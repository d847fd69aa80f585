/*
 * These tests check that EncryptInfo prints a {ServerAES}-prefixed value that EncryptDecryptText
 * decrypts back to the input, and how decryptText treats values with and without that prefix.
 */
package com.wellato.fabric.containers.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.wellato.fabric.containers.ToolRunner;

class EncryptInfoTest {

    @Test
    void mainPrintsPrefixedValueThatDecryptsToTheInput() throws Exception {
        ToolRunner.Result result = ToolRunner.run(Map.of(), EncryptInfo.class.getName(), "my secret");

        // The value is taken from the last line, because the output holds stderr as well.
        String encrypted = result.lastLine();
        assertTrue(encrypted.startsWith("{ServerAES}"), encrypted);
        assertEquals("my secret", EncryptDecryptText.decryptText(encrypted));
    }

    @Test
    void valueWithoutPrefixIsDecryptedWithTheLegacyKey() {
        // made once with the shipped server.legacy.key
        assertEquals("legacy secret", EncryptDecryptText.decryptText("PsVNSsmhypyeFXl+5sUTVg=="));
    }

    @Test
    void valueThatDoesNotDecryptWithItsKeyGivesNull() {
        // the legacy value above, marked as made with the updated key
        assertNull(EncryptDecryptText.decryptText("{ServerAES}PsVNSsmhypyeFXl+5sUTVg=="));
    }
}
