/*
 * Loads the invoker's properties and, as a servlet context listener, copies them into JVM system
 * properties when the web application starts. loadProperties reads the classpath defaults, then,
 * if catalina.home is set and its conf/eoms.invoker.properties exists, loads that file over them
 * so its keys win. Being static, it can also be called without the listener.
 */
package com.welreren.oms.invoker.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SystemPropertiesHelper
       implements ServletContextListener
{
    //constructors /////////////////////////////////////////////////////////////////////////////////

    public SystemPropertiesHelper()
    {

    }

    //public methods ///////////////////////////////////////////////////////////////////////////////

    public void contextDestroyed( ServletContextEvent aEvent )
    {
        this.context = null;
    }

    public void contextInitialized( ServletContextEvent aEvent )
    {
        this.context = aEvent.getServletContext();

        Properties props = SystemPropertiesHelper.loadProperties();

        // Each entry overwrites any system property with the same key, so values set on the
        // command line are replaced.
        for ( Object next : props.keySet() )
        {
            String key = (String) next;
            System.setProperty( key, props.getProperty( key ) );
        }
    }

    public static Properties loadProperties()
    {
        Properties props = new Properties();

        try ( InputStream in = SystemPropertiesHelper.class.getClassLoader().getResourceAsStream("com/welreren/oms/invoker/spring/eoms.invoker.properties") )
        {
            props.load(in);
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "cannot load properties from classpath-file[" + "com/welreren/oms/invoker/spring/eoms.invoker.properties" + "]" );
        }

        String home = System.getProperty( "catalina.home" );

        // Outside Tomcat no home is known, so only the classpath defaults are returned and no
        // system properties are set here.
        if ( home == null )
            return props;

        // enable log4j 1.x compatibility
        System.setProperty("log4j1.compatibility", "true");

        System.setProperty( "eoms.invoker.home", home );
        File file = new File( home, "conf/eoms.invoker.properties" );

        // A missing conf file is not an error; the defaults stand.
        if ( !file.exists() )
            return props;

        try ( InputStream in = new FileInputStream(file) )
        {
            props.load(in);
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "cannot load properties from file[" + file.getAbsolutePath() );
        }

        return props;
    }

    private ServletContext context = null;
}
