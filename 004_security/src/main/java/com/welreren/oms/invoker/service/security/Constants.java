/*
 * Holds the salt and hash length that PasswordGenerator passes to HashUtil.pbkdf2Hex.
 */
package com.welreren.oms.invoker.service.security;

public class Constants {
    public static String SALT = "SALT_PLACEHOLDER";
    public static int HASH_LENGTH = 10;

}
