/*
 * Computes an HMAC-SHA256 signature over a parameter map, using a UTF-8 secret fixed at
 * construction, and wraps the lowercase hex result in a Token that adds HEADER in front. Because
 * the parameters pass through a TreeMap, the signature does not depend on the iteration order of
 * the caller's map.
 */
package com.welreren.oms.invoker.service.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Signs request parameters for the spooler with a secret shared with it: HMAC-SHA256 over the
 * parameters sorted by name, each written as "name=value\n".
 */
public class SecureSignatureService {
    public static final String HEADER = "hmac-sha256:";

    private final byte[] secret;

    public SecureSignatureService(String aSecret) {
        // A null secret throws NullPointerException here, at construction.
        secret = aSecret.getBytes(StandardCharsets.UTF_8);
    }

    public Token getToken(Map<String, String> aParameters) throws GeneralSecurityException {
        StringBuilder data = new StringBuilder();
        // TreeMap sorts keys in natural String order and throws NullPointerException on a null
        // key; a null value is appended as the text null. Example: {b=2, a=1} becomes
        // "a=1\nb=2\n".
        for (Map.Entry<String, String> next : new TreeMap<>(aParameters).entrySet()) {
            data.append(next.getKey()).append('=').append(next.getValue()).append('\n');
        }
        // A new Mac is created for each call, so concurrent calls share nothing but the secret
        // bytes.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        // The 32-byte digest becomes a 64-character lowercase hex string.
        return new Token(Hex.encodeHexString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))));
    }

    public static class Token {
        private final String signature;

        public Token(String aSignature) {
            signature = aSignature;
        }

        public String getSignatureWithHeader() {
            return HEADER + signature;
        }
    }
}
