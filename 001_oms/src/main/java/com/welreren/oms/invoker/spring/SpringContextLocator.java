/*
 * Gives non-Spring code access to a Spring context that is bound in JNDI as a SpringContextLocator
 * wrapping it. getContext looks up OMS_CONTEXT plus "/" plus INVOKER_NAME, by default
 * java:oms/invoker, on every call without caching, and returns the wrapped context.
 */
package com.welreren.oms.invoker.spring;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringContextLocator
{
    public static String OMS_CONTEXT = "java:oms";
    public static String INVOKER_NAME = "invoker";

    //constructors /////////////////////////////////////////////////////////////////////////////////

    public SpringContextLocator( ClassPathXmlApplicationContext aContext )
    {
        this.ctx = aContext;
    }

    //public methods ///////////////////////////////////////////////////////////////////////////////

    public static ApplicationContext getContext()
    {
        try
        {
            //determine if the context is bound
            SpringContextLocator locator = (SpringContextLocator) new InitialContext().lookup( OMS_CONTEXT + "/" + INVOKER_NAME );
            return locator.ctx;
        }
        catch ( NamingException e )
        {
            // An unbound name becomes an unchecked error, while an object of another type under
            // that name gives a ClassCastException.
            throw new IllegalStateException( "application context is not bound" );
        }
    }

    //member //////////////////////////////////////////////////////////////////////////////////////

    private ClassPathXmlApplicationContext ctx;
}
