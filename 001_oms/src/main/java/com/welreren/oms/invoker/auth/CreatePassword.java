package com.welreren.oms.invoker.auth;

import com.welreren.oms.invoker.service.security.PasswordGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Simple utility class to generate password hash for plain text password.
 */
public class CreatePassword {
    public static void main(String[] args) throws Exception {
        // With no arguments, one password is read from standard input. Otherwise each argument is
        // hashed in turn.
        if (args.length < 1) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String password;
            System.out.print("password: ");
            password = in.readLine();
            System.out.println("Password hash for '" + password + "': " + PasswordGenerator.hashPassword(password));
        } else {
            for (int i = 0; i < args.length; i++) {
                System.out.println("Password hash for '" + args[i] + "': " + PasswordGenerator.hashPassword(args[i]));
            }
        }
    }
}
