package com.welreren.oms.invoker.service.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;

public final class HashUtil {
    private static final int PBKDF2_ITERATIONS = 10000;

    private HashUtil() {
    }

    /**
     * PBKDF2 (HMAC-SHA256) hash of a password.
     *
     * @param aPassword password to hash
     * @param aSalt     salt
     * @param aLength   length of the derived key in bytes
     * @return the derived key as lower-case hex, twice aLength characters
     */
    @NotNull
    public static String pbkdf2Hex(@NotNull String aPassword, @NotNull String aSalt, int aLength)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(aPassword.toCharArray(), aSalt.getBytes(StandardCharsets.UTF_8),
                PBKDF2_ITERATIONS, aLength * 8);
        return Hex.encodeHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded());
    }
}
