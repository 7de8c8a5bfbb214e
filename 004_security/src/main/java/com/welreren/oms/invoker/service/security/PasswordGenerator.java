/*
 * Command-line tool that first prints the build details from AppInfo. For each argument it then
 * prints the argument and its hash, which hashPassword gets from HashUtil.pbkdf2Hex using the salt
 * and length in Constants. With no arguments it prints usage instead, and both paths exit with
 * status 0.
 */
package com.welreren.oms.invoker.service.security;

import org.jetbrains.annotations.NotNull;

public final class PasswordGenerator {

    /**
     * Hash provided password using settings from {@link Constants}
     *
     * @param aPassword password to hash
     * @return hashed password or empty string if not able to hash
     */
    @NotNull
    public static String hashPassword(String aPassword) {
        try {
            return HashUtil.pbkdf2Hex(aPassword, Constants.SALT, Constants.HASH_LENGTH);
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static void main(String[] aArgs) {

        // The format prints the header, then a \n\r pair, then the platform line separator for %n.
        System.out.printf("%s v.%s build %s\n\r%n",
                AppInfo.getName(),
                AppInfo.getVersion(),
                AppInfo.getBuildDate()
        );

        if (aArgs.length == 0) {
            System.out.printf("Generates password hashes for EOMS Core%n");
            System.out.printf("usage: java -jar %s [password [password2 [password3] ...]]%n",
                    AppInfo.getJarName());
            System.exit(0);
        } else {
            for (String password : aArgs) {
                System.out.printf(" Password hash for '%s': '%s'%n",
                        password,
                        hashPassword(password));
            }

            System.exit(0);
        }
    }
}
