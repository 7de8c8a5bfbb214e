package com.welreren.oms.invoker;

import com.welreren.oms.invoker.spring.SpringContextLocator;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts OMS as a regular Java application from the local Spring context
 * and keeps it running until the process is stopped.
 */
public class Start {
    private final static String[] SPRING_FILES = {"com/welreren/oms/invoker/spring/oms.local.xml"};

    /**
     * @param args command-line arguments
     * @throws Exception if OMS context can not be started
     */
    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext ctx = null;
        try {
            // If building the context throws, ctx stays null and there is nothing to close.
            ctx = new ClassPathXmlApplicationContext(SPRING_FILES);
            bind(ctx);

            // Keeps the main thread alive. Only an interruption ends the loop, and then finally
            // closes the context.
            for (; ; ) {
                Thread.sleep(1000);
            }
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Binds the context at java:oms/invoker, where SpringContextLocator (the servlets and filters
     * of the JNDI family) looks it up.
     */
    static void bind(ClassPathXmlApplicationContext aContext) throws NamingException {
        new InitialContext().rebind(SpringContextLocator.OMS_CONTEXT + "/" + SpringContextLocator.INVOKER_NAME,
                new SpringContextLocator(aContext));
    }
}
