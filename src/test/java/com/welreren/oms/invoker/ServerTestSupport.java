package com.welreren.oms.invoker;

import com.welreren.oms.invoker.service.system.SystemDAO;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds the server from its Spring XML behind the serial-number check (test code only): the
 * systemService bean's start() is not called; its fields are set as a passing start() leaves
 * them: the ID range read from SystemDAO, processing not on hold, an empty listener list.
 * As an ApplicationContextInitializer it also serves a web application context.
 */
public class ServerTestSupport implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    public static final String SERVER_XML = "com/welreren/oms/invoker/spring/oms.local.xml";

    /** Builds and refreshes a context of the given XML files (default: the server's). */
    public static ClassPathXmlApplicationContext start(String... aConfigLocations) {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(
                aConfigLocations.length == 0 ? new String[] {SERVER_XML} : aConfigLocations, false);
        new ServerTestSupport().initialize(ctx);
        ctx.refresh();
        return ctx;
    }

    /**
     * For tests: the server on a fresh in-memory Derby database of the given name, its scheduled
     * tasks held off so that the tests run them.
     */
    public static ClassPathXmlApplicationContext startOnMemoryDatabase(String aDatabaseName) {
        System.setProperty("eoms.invoker.derby.url", "jdbc:derby:memory:" + aDatabaseName + ";create=true");
        System.setProperty("derby.stream.error.file", System.getProperty("java.io.tmpdir") + "/eoms-test-derby.log");
        for (String task : new String[] {"pool-activator", "collectors", "system-info", "monitor"})
            System.setProperty("eoms.invoker.delay." + task, "3600000");
        return start();
    }

    @Override
    public void initialize(ConfigurableApplicationContext aContext) {
        aContext.addBeanFactoryPostProcessor(aFactory -> {
            aFactory.getBeanDefinition("systemService").setInitMethodName(null);
            aFactory.addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object aBean, String aName) {
                    if ("systemService".equals(aName))
                        startPastSerialCheck(aBean);
                    return aBean;
                }
            });
        });
    }

    private static void startPastSerialCheck(Object aSystemService) {
        try {
            SystemDAO dao = (SystemDAO) field(aSystemService, "systemDAO").get(aSystemService);
            long interval = dao.interval();
            long low = dao.next();
            field(aSystemService, "interval").setLong(aSystemService, interval);
            field(aSystemService, "low").setLong(aSystemService, low);
            field(aSystemService, "top").setLong(aSystemService, low + interval);
            field(aSystemService, "processingOnHold").setBoolean(aSystemService, false);
            field(aSystemService, "listeners").set(aSystemService, new ArrayList<>());
        } catch (Exception e) {
            throw new IllegalStateException("can not start systemService", e);
        }
    }

    private static Field field(Object aObject, String aName) throws NoSuchFieldException {
        Field field = aObject.getClass().getDeclaredField(aName);
        field.setAccessible(true);
        return field;
    }
}
