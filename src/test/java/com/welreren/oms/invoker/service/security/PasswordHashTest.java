/*
 * Checks that PasswordGenerator.hashPassword gives the same hash for the same password and
 * different hashes for different ones. It also checks that CreatePassword prints "Password hash
 * for '<password>': <hash>" both for a command-line argument and for a line read from standard
 * input.
 */
package com.welreren.oms.invoker.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.welreren.oms.invoker.auth.CreatePassword;

public class PasswordHashTest {

    @Test
    public void hashIsStableForTheSameInputAndDiffersForAnother() {
        String hash = PasswordGenerator.hashPassword("secret");
        // The hash string is exactly twice Constants.HASH_LENGTH characters long.
        assertEquals(2 * Constants.HASH_LENGTH, hash.length());
        assertEquals(hash, PasswordGenerator.hashPassword("secret"));
        assertNotEquals(hash, PasswordGenerator.hashPassword("secret2"));
    }

    @Test
    public void createPasswordHashesArgumentsAndStandardInput() throws Exception {
        String hash = PasswordGenerator.hashPassword("secret");
        // With null input the real standard input stays in place, and the arguments are hashed.
        assertTrue(run(null, "secret", "other").contains("Password hash for 'secret': " + hash));
        assertTrue(run("secret\n").contains("Password hash for 'secret': " + hash));
    }

    /**
     * Swaps System.out for a buffer and, when aInput is given, System.in for that text. It then
     * runs CreatePassword.main, restores both streams in finally even if main throws, and returns
     * what main printed.
     */
    private static String run(String aInput, String... aArgs) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            if (aInput != null) {
                System.setIn(new ByteArrayInputStream(aInput.getBytes(StandardCharsets.UTF_8)));
            }
            CreatePassword.main(aArgs);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString("UTF-8");
    }
}
