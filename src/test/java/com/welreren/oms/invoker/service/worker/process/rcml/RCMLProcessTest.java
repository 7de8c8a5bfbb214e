/*
 * Compiles small RCML catalogues with the process language, interprets them in a child of the root
 * interpreter, takes the ProcessInstance stored under the process id and runs it against a Process
 * whose input is set as a property. A proxy WorkerService in a Spring context copies the
 * properties of each update it receives into updates, so the tests can check both the order of
 * updates and the properties left on the Process. The language is set up once for the whole class.
 * The interpreter field is shared with a second thread in the interrupt test.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkerService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.rcml.core.RCMLInterruptedException;
import net.rcml.core.compiler.CompilerFactory;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterImpl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.StaticApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs RCML processes the way AbstractWorker does: compile the catalogue, interpret it, take the
 * ProcessInstance named by "eoms.process" and run it. The worker service records the updates.
 */
public class RCMLProcessTest {

    /**
     * Holds the catalogues, work directory and vol files of a test; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Properties of every ProcessUpdate, in the order the worker service received them. JUnit 4
     * makes a new test instance per method, so the list starts empty in each test.
     */
    private final List<Map<?, ?>> updates = new ArrayList<>();
    private final StaticApplicationContext context = new StaticApplicationContext();
    /**
     * Volatile because run assigns it on the async thread while
     * interruptFromAnotherThreadStopsSleep polls it on the test thread.
     */
    private volatile Interpreter interpreter;

    @BeforeClass
    public static void setUpLanguage() throws Exception {
        ProcessLanguage.initialize();
    }

    @AfterClass
    public static void tearDownLanguage() {
        ProcessLanguage.dispose();
    }

    @Before
    public void setUp() {
        // Every call on the proxy, whatever the method, treats its first argument as an
        // UpdateRequest and returns null.
        WorkerService workerService = (WorkerService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{WorkerService.class}, (aProxy, aMethod, aArgs) -> {
            for (ProcessUpdate update : ((UpdateRequest) aArgs[0]).getUpdates()) {
                updates.add(update.getProperties());
            }
            return null;
        });
        // The bean must be registered before refresh, so it is in the context that each
        // ProcessInstance is given.
        context.getBeanFactory().registerSingleton("workerService", workerService);
        context.refresh();
    }

    /**
     * Wraps aBody in a process with id "p", which is why most tests pass "p" as the process id,
     * and returns the URL of a new temporary file.
     */
    private URL document(String aBody) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), "<rcml><process id=\"p\">" + aBody + "</process></rcml>");
        return file.toURI().toURL();
    }

    /**
     * The order is needed: compile, interpret into a new child interpreter with a symbol resolver
     * that answers null for every symbol, then give the instance its Process and context before
     * run. The interpreter field is set before interpret so that another thread can interrupt it.
     */
    private Process run(URL aCatalogue, String aProcessID, String aInput) throws Exception {
        CompilerOutput output = CompilerFactory.createCompiler(ProcessLanguage.PROCESS_LANGUAGE, new ProcessCompilerListener()).compile(aCatalogue);
        interpreter = InterpreterImpl.getRootInterpreter().createChildInterpreter(true);
        interpreter.interpret(output, aSymbol -> null);
        Process process = new Process();
        process.setID(7L);
        process.getProperties().put("eoms.process", aProcessID);
        process.getProperties().put("eoms.process.input", aInput);
        ProcessInstance instance = (ProcessInstance) interpreter.getProperty(aProcessID);
        instance.setProcess(process);
        instance.setApplicationContext(context);
        instance.run(interpreter);
        return process;
    }

    @Test
    public void elementsRunInOrderOnProcessPropertiesAndShellOutput() throws Exception {
        // Trace: first is "in=abc" from the input; sh prints 6 * 7 = 42; the exit code 0 is
        // recorded; stdout is split on the marker, and the trimmed text after the first marker
        // gives "42".
        Process process = run(document(
                "<update-variable name=\"first\" value=\"in=${process['eoms.process.input']}\"/>"
                + "<workdir id=\"wd\" home=\"" + folder.getRoot() + "\"/>"
                + "<exec id=\"run\" workdir=\"${wd}\"><commandline><argument>sh</argument><argument>-c</argument>"
                + "<argument>echo $((6 * 7))</argument></commandline><result return-code=\"0\"/></exec>"
                + "<update-variable name=\"output\" value=\"${run.getStdOutAsString().split('----------EOMS-END----------')[1].trim()}\"/>"),
                "p", "abc");

        // The indices check that the three steps reported their updates in document order, each
        // under the "eoms.process." prefix.
        assertEquals("in=abc", updates.get(0).get("eoms.process.first"));
        assertEquals(0, updates.get(1).get("eoms.process.return-code"));
        assertEquals("42", updates.get(2).get("eoms.process.output"));
        assertEquals("42", process.getProperties().get("eoms.process.output"));
    }

    @Test
    public void interruptFromAnotherThreadStopsSleep() throws Exception {
        // The 60000 ms sleep far outlasts the 10 s wait below, so the test can only pass if the
        // interrupt ends it.
        URL document = document("<sleep time=\"60000\"/><update-variable name=\"after\" value=\"x\"/>");
        CompletableFuture<Process> running = CompletableFuture.supplyAsync(() -> {
            try {
                return run(document, "p", "");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Busy-wait until run has created the interpreter; the extra 500 ms gives the sleep time
        // to begin.
        while (interpreter == null) {
            Thread.sleep(10);
        }
        Thread.sleep(500);
        interpreter.interrupt();
        try {
            // get wraps the RuntimeException thrown in the lambda in an ExecutionException, so the
            // exception from run is the cause of the cause.
            running.get(10, TimeUnit.SECONDS);
            fail("interrupted process ended normally");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause().getCause()), e.getCause().getCause() instanceof RCMLInterruptedException);
        }
        // The update-variable after the sleep never runs, so no update is sent.
        assertTrue(updates.isEmpty());
    }

    @Test(expected = RCMLCompilerException.class)
    public void unknownTagIsACompileError() throws Exception {
        // Only compiles, without interpreting, so the compiler alone rejects the unknown element.
        CompilerFactory.createCompiler(ProcessLanguage.PROCESS_LANGUAGE, new ProcessCompilerListener()).compile(document("<no-such-step/>"));
    }

    @Test
    public void workerCatalogueEchoesInput() throws Exception {
        // worker.rcml comes from the test classpath; its process "echo" reports a start message
        // and copies the input into output.
        Process process = run(getClass().getResource("/worker.rcml"), "echo", "hello worker");

        assertEquals("process echo started", updates.get(0).get("eoms.process.message"));
        assertEquals("hello worker", process.getProperties().get("eoms.process.output"));
    }

    @Test
    public void volFileVariableWithoutValueReadsEmpty() throws Exception {
        // Variable b has no value element, unlike a.
        File vol = folder.newFile("job.vol");
        Files.writeString(vol.toPath(), "<vol><variables><variable name=\"a\"><value>1</value></variable>"
                + "<variable name=\"b\"/></variables></vol>");
        // The lookup uses 'B' while the file names 'b'; the brackets make an empty result visible
        // as "[]".
        Process process = run(document("<volfile id=\"v\" path=\"" + vol + "\"/>"
                + "<update-variable name=\"b\" value=\"[${v.getVar('B')}]\"/>"), "p", "");

        assertEquals("[]", process.getProperties().get("eoms.process.b"));
    }
}
