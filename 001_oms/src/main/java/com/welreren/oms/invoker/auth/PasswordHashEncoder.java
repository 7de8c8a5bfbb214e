package com.welreren.oms.invoker.auth;

import com.welreren.oms.invoker.service.security.PasswordGenerator;

import org.jetbrains.annotations.NotNull;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * This class is using {@link PasswordGenerator#hashPassword(String)} instead of build-in password encoder.
 */
public class PasswordHashEncoder implements PasswordEncoder {
    @Override
    public boolean matches(@NotNull CharSequence aRawPassword, @NotNull String aEncodedPassword) {
        // Compares by re-hashing, so PasswordGenerator.hashPassword must return the same hash for the same
        // input.
        return aEncodedPassword.equals(this.encode(aRawPassword));
    }

    @Override
    public String encode(@NotNull CharSequence aPassword) {
        return PasswordGenerator.hashPassword(String.valueOf(aPassword));
    }
}
