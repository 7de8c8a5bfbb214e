/*
 * Starts the worker program by building a Spring context from five classpath XML definitions,
 * looking up the WorkerFactory bean by type and calling start with three fixed names. Spring's
 * getBean by type fails unless exactly one matching bean exists.
 */
package com.welreren.oms.invoker.service.worker.process;

import com.welreren.oms.invoker.service.worker.WorkerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class OMSWorker {

    private final static String[] REMOTE_CONTEXT_FILES = {
            "com/welreren/oms/invoker/spring/eoms.invoker.client.xml"
            ,"com/welreren/oms/invoker/spring/resource.factory.xml"
            ,"com/welreren/oms/invoker/spring/resource.eoms.xml"
            ,"com/welreren/oms/invoker/spring/resource.spooler.xml"
            ,"com/welreren/oms/invoker/spring/resource.local.xml"
    };

    public static void main(String[] args) {
        ApplicationContext context = new ClassPathXmlApplicationContext(
            REMOTE_CONTEXT_FILES
        );

        WorkerFactory factory = context.getBean(WorkerFactory.class);
        factory.start("worker.properties", "eoms.invoker.worker", "worker.rcml");

    }

}
