/*
 * Supplies Spring Security users from properties entries keyed by username. The constructor loads
 * a required default set and installs it. start and run call updateProperties, which swaps in an
 * external file when it exists and its modification time has changed, and restores the defaults
 * once a file that was seen before is gone. loadUserByUsername reads whatever map is current and
 * splits each value into a password and authorities.
 */
package com.welreren.oms.invoker.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.Resource;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class UserDetailsServiceImpl implements UserDetailsService {

    protected Log log = LogFactory.getLog(getClass());

    /**
     * External users file. It may be absent, and every update checks whether it exists and when it
     * was modified.
     */
    @NotNull
    private final Resource location;
    @NotNull
    private final Properties defaultProperties;
    @NotNull
    private final Properties userProperties = new Properties();

    /**
     * -1 means no external file is in effect. Otherwise this holds the external file's
     * modification time from the last reload attempt.
     */
    private long propertiesLastModified = -1;

    public UserDetailsServiceImpl(@NotNull Resource aDefaultPropertiesLocation, @NotNull Resource aPropertiesLocation) {
        defaultProperties = new Properties();
        try ( InputStream in = aDefaultPropertiesLocation.getInputStream() ) {
            defaultProperties.load( in );
        } catch (IOException exception) {
            // The defaults are required, so a failure to read them aborts construction with an
            // unchecked exception.
            throw new RuntimeException(exception);
        }
        log.info( "default user properties successfully read, overriding with [" + aPropertiesLocation + "]" );
        location = aPropertiesLocation;
        // The defaults hold until an external file is found.
        userProperties.putAll( defaultProperties );
        log.info( "default user properties overridden by custom properties[" + aPropertiesLocation + "]" );
    }

    public void start() {
        updateProperties();
        log.info( "started" );
    }

    public void stop() {
        log.info( "stopped" );
    }

    private void updateProperties() {
        if( location.exists() ) {
            try {
                final long lastModified = location.lastModified();
                if( propertiesLastModified != lastModified ) {
                    log.info( "reloading users" );
                    // The time is recorded before reading, so if this read fails the same file is
                    // not read again until its modification time changes.
                    propertiesLastModified = lastModified;
                    final Properties properties = new Properties();
                    try ( InputStream in = location.getInputStream() ) {
                        properties.load( in );
                    }
                    userProperties.clear();
                    userProperties.putAll( properties );
                    log.info( "users has been reloaded" );
                }
            } catch (Throwable e) {
                log.warn( "cannot read external users properties from[" + location + "], using empty users map", e );
                // An existing but unreadable file empties the map instead of restoring the
                // defaults, so every lookup fails with UsernameNotFoundException.
                userProperties.clear();
            }
        }
        else if( propertiesLastModified != -1 ) {
            propertiesLastModified = -1;
            log.info( "no external users properties file found, using defaults" );
            userProperties.clear();
            userProperties.putAll( defaultProperties );
        }
    }

    public void run() {
        updateProperties();
    }

    /**
     * Entry format: password followed by comma separated authorities.
     */
    @NotNull
    @Override
    public UserDetails loadUserByUsername(@NotNull String aUsername) throws UsernameNotFoundException {
        final String props = userProperties.getProperty( aUsername );
        if( props == null ){
            throw new UsernameNotFoundException( "unknown user:" + aUsername );
        }
        // Copied into a LinkedList because the list from Arrays.asList has a fixed size and
        // remove(0) would throw. For example, secret,ROLE_A,ROLE_B gives password secret and
        // authorities ROLE_A and ROLE_B, and a value without a comma gives no authorities.
        final List<String> parts = new LinkedList<>( Arrays.asList( props.split( "," ) ) );
        final String password = parts.remove( 0 );
        return new User(
            aUsername,
            password,
            true,
            true,
            true,
            true,
            parts.stream().map( SimpleGrantedAuthority::new ).collect( Collectors.toList() )
        );
    }
}
