package com.welreren.oms.invoker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * Test launcher: the web application (001_oms/src/main/webapp/WEB-INF/web.xml, the built classes
 * as WEB-INF/classes) in an embedded Tomcat 9 at http://localhost:PORT/eoms, on an in-memory
 * Derby database (settings in a temporary catalina.home), with the systemService put past start() by ServerTestSupport, which only this
 * launcher adds (contextInitializerClasses), instead of the serial-number check.
 * Run from the project root (test classpath):
 * java -cp target/test-classes:target/classes:DEPENDENCIES com.welreren.oms.invoker.WebTestServer [port]
 */
public class WebTestServer {
    public static final String CONTEXT_PATH = "/eoms";

    private final Tomcat tomcat = new Tomcat();
    /** System properties before the start: the application copies its settings into them. */
    private final Properties systemProperties = (Properties) System.getProperties().clone();

    public WebTestServer(int aPort, String aDatabaseName) throws Exception {
        // As in a real Tomcat: settings in ${catalina.home}/conf/eoms.invoker.properties (the base dir).
        File base = Files.createTempDirectory("eoms-tomcat").toFile();
        new File(base, "conf").mkdirs();
        Files.write(new File(base, "conf/eoms.invoker.properties").toPath(), Arrays.asList(
                "eoms.invoker.derby.url=jdbc:derby:memory:" + aDatabaseName + ";create=true",
                "eoms.invoker.delay.pool-activator=500",
                "eoms.invoker.delay.monitor=2000",
                // where the test log4j.properties writes it
                "eoms.invoker.monitor.history-file=" + new File(System.getProperty("java.io.tmpdir"), "eoms.monitor-history.log")));
        System.setProperty("derby.stream.error.file", new File(base, "derby.log").getPath());
        tomcat.setBaseDir(base.getPath());
        tomcat.setPort(aPort);
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp(CONTEXT_PATH, new File("001_oms/src/main/webapp").getAbsolutePath());
        // The classes the JVM runs on, so that the container finds the websocket endpoint there.
        WebResourceRoot resources = new StandardRoot(context);
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
                new File(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "/"));
        context.setResources(resources);
        ((StandardContext) context).setDelegate(true);
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // What a real Tomcat's conf/web.xml gives every application (without JSP): requests reach
        // the websocket filter only through a mapped servlet.
        Tomcat.addServlet(context, "default", "org.apache.catalina.servlets.DefaultServlet");
        context.addServletMappingDecoded("/", "default");
        context.addParameter("contextInitializerClasses",
                ServerTestSupport.class.getName() + "," + ClassLoaderInitializer.class.getName());
        tomcat.start();
        if (!context.getState().isAvailable())
            throw new IllegalStateException("web application did not start");
    }

    /**
     * The application's classes come from the JVM's class loader (delegate): its Spring context
     * loads beans and defines their proxies there too, also when a second application starts.
     */
    public static class ClassLoaderInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext aContext) {
            ((DefaultResourceLoader) aContext).setClassLoader(WebTestServer.class.getClassLoader());
        }
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        System.setProperties(systemProperties);
    }

    public static void main(String[] aArgs) throws Exception {
        WebTestServer server = new WebTestServer(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8080, "eoms-web");
        System.out.println("EOMS web application at http://localhost:" + server.getPort() + CONTEXT_PATH
                + "/ (REST: rest/, websocket: websocket); user worker, password worker");
        server.tomcat.getServer().await();
    }
}
