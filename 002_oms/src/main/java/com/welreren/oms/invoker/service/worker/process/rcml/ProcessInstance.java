/*
 * Holds the state of one running RCML process and drives its interpretation. Callers set the
 * compiled script, process, application context and options, then call run, which defines script
 * properties, interprets the script with this instance reachable as an adapter, records any
 * RCMLRuntimeException and always runs the registered shutdown hooks. Elements find the instance
 * through getCurrentInstance, which reads the process ID from the script's process property and
 * looks up an interpreter property of that name. Services and the HTTP client builder come from
 * the Spring application context, and the execution mode is evaluated once and cached.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.http.HttpClientBuilderFactory;
import com.welreren.oms.invoker.rs.BundleFetcher;
import com.welreren.oms.invoker.rs.BundleFetcherFactory;
import com.welreren.oms.invoker.rs.production.RSProductionBundleQuery;
import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;
import com.welreren.oms.invoker.service.resource.ResourceFetcherService;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.worker.WorkerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.compiler.CompilerOutput;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.Interpreter;
import net.rcml.core.interpreter.InterpreterAdaptable;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.ScriptBlock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.springframework.context.ApplicationContext;

public class ProcessInstance {

    protected static Log log = LogFactory.getLog("eoms.invoker.rcml.process-instance");

    /**
     * Returned directly by getCommittedResources, so callers see and can change this live list.
     */
    private final List<ResourceLocator> committedResources = new ArrayList<>();
    /**
     * Run in registration order by tearDown after interpretation ends.
     */
    private final List<Runnable> shutdownHooks = new ArrayList<>();

    private String m_Name;
    private com.welreren.oms.invoker.service.process.Process m_Process;
    private CompilerOutput m_Compiled;
    private RuntimeProcessEnvironment runtimeEnvironment;
    private ApplicationContext applicationContext;
    private ResourceLocator standardOut;
    private ResourceLocator standardError;
    private RCMLRuntimeException runtimeError;
    /**
     * Handed to the script unchanged as the exec.parser-mode property in run.
     */
    private String execParserMode = "eoms-1.3";
    private String execShell = null;
    private StringExpression executionModeExpression;
    /**
     * Cached on the first getExecutionMode call.
     */
    private ExecutionMode executionMode;
    private HttpClientBuilder httpClientBuilder;

    public ProcessInstance() {
    }

    public void setApplicationContext(ApplicationContext aApplicationContext) {
        this.applicationContext = aApplicationContext;
    }

    public void registerShutdownHook(@NotNull Runnable aRunnable) {
        this.shutdownHooks.add(aRunnable);
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public RuntimeProcessEnvironment getRuntimeEnvironment() {
        return runtimeEnvironment;
    }

    public void setRuntimeEnvironment(RuntimeProcessEnvironment runtimeEnvironment) {
        this.runtimeEnvironment = runtimeEnvironment;
    }

    @NotNull
    public WorkerService getWorkerService() {
        // Beans are looked up by name on every call, so setApplicationContext must have been
        // called first.
        return (WorkerService) this.applicationContext.getBean("workerService");
    }

    @NotNull
    public ResourceFetcherService getResourceFetcherService() {
        return (ResourceFetcherService) this.applicationContext.getBean("resourceFetcherService");
    }

    @NotNull
    public ResourceProducerService getResourceProducerService() {
        return (ResourceProducerService) this.applicationContext.getBean("resourceProducerService");
    }

    @NotNull
    public HttpClientBuilder getHttpClientBuilder() {
        // Built once on first use and then reused, so every element of this instance shares one
        // builder.
        if (this.httpClientBuilder == null) {
            HttpClientBuilderFactory factory = (HttpClientBuilderFactory) this.applicationContext.getBean("httpClientBuilderFactory");
            this.httpClientBuilder = factory.getHttpClientBuilder();
        }
        return this.httpClientBuilder;
    }

    /**
     * A fetcher for the bundle server(s) named by aServerIDs (comma separated server or group IDs
     * of the bundle server registry; null means the default server), see BundleFetcherFactory.
     */
    @NotNull
    public BundleFetcher getBundleFetcher(@Nullable String aServerIDs, boolean aRandom, @NotNull RSProductionBundleQuery aQuery) {
        return applicationContext.getBean(BundleFetcherFactory.class).createBundleFetcher(aServerIDs, aRandom, aQuery);
    }

    public String getName() {
        return m_Name;
    }

    public void setName(String aName) {
        this.m_Name = aName;
    }

    public void setCompiled(CompilerOutput aCompiled) {
        this.m_Compiled = aCompiled;
    }

    public com.welreren.oms.invoker.service.process.Process getProcess() {
        return m_Process;
    }

    public RCMLRuntimeException getRuntimeError() {
        return runtimeError;
    }

    public void setProcess(com.welreren.oms.invoker.service.process.Process aProcess) {
        this.m_Process = aProcess;
    }

    public void setExecParserMode(String aMode) {
        this.execParserMode = aMode;
    }

    public void setExecShell(String aShell) {
        this.execShell = aShell;
    }

    public void setExecutionModeExpression(StringExpression aExpression) {
        this.executionModeExpression = aExpression;
    }

    public ExecutionMode getExecutionMode(@NotNull InterpreterContext aContext) throws RCMLRuntimeException {
        // Only the first call evaluates the expression; later calls return the cached mode even
        // when a different context is passed.
        if (this.executionMode == null) {
            this.executionMode = ProcessInstance.evaluate(aContext, this.executionModeExpression);
        }
        return this.executionMode;
    }

    /**
     * Empty hook run at the start of run, inside its try block.
     */
    protected void setUp() throws RCMLRuntimeException {
    }

    protected void tearDown() {

        // Each hook runs even if an earlier one throws; failures are only logged, so tearDown
        // itself does not throw.
        for (Runnable shutdownHook : this.shutdownHooks) {
            try {
                shutdownHook.run();
            } catch (Throwable t) {
                log.warn("exception during the shutdown hook execution", t);
            }
        }
    }

    public void run(@NotNull Interpreter aInterpreter) throws RCMLRuntimeException {
        try {
            // setUp sits inside the try so tearDown still runs when it fails.
            this.setUp();
            aInterpreter.defineProperty("environment", new SystemEnvironment());
            aInterpreter.defineProperty("properties", new SystemProperties());
            aInterpreter.defineProperty("exec.parser-mode", this.execParserMode);
            aInterpreter.defineProperty("exec.shell", this.execShell);
            // Script reads of process[name] resolve to the process's properties;
            // getCurrentInstance relies on this to read eoms.process.
            aInterpreter.defineProperty("process", new ScriptableObject() {
                private static final long serialVersionUID = 1L;

                @Override
                public String getClassName() {
                    return null;
                }

                @Override
                public Object get(String aName, Scriptable aScriptable) {
                    // Requires setProcess to have been called before run.
                    return m_Process.getProperties().get(aName);
                }
            });
            aInterpreter.interpret(this.m_Compiled, new InterpreterAdaptable() {

                @Override
                @Nullable
                public Object getAdapter(Class aAdapter) {
                    // The adapter answers only requests for ProcessInstance and returns null for
                    // every other class.
                    return aAdapter.equals(ProcessInstance.class) ? ProcessInstance.this : null;
                }
            });
        } catch (RCMLRuntimeException e) {
            // Stored so getRuntimeError can report it after run; other exception types pass
            // through without being recorded.
            this.runtimeError = e;
            throw e;
        } finally {
            this.tearDown();
        }
    }

    @NotNull
    public List<ResourceLocator> getCommittedResources() {
        return committedResources;
    }

    public void addCommittedResource(@NotNull ResourceLocator aLocator) {
        this.committedResources.add(aLocator);
    }

    public ResourceLocator getStandardOut() {
        return standardOut;
    }

    public void setStandardOut(ResourceLocator aStandardOut) {
        this.standardOut = aStandardOut;
    }

    public ResourceLocator getStandardError() {
        return standardError;
    }

    public void setStandardError(ResourceLocator aStandardError) {
        this.standardError = aStandardError;
    }

    @NotNull
    public static ProcessInstance getCurrentInstance(@NotNull InterpreterContext aContext) throws RCMLRuntimeException {
        // The ID is read through the script's process property, i.e. the eoms.process entry of the
        // process properties.
        Object processID = aContext.getInterpreter().executeScript(new ScriptBlock("process['eoms.process']", null));
        if (processID == null) {
            throw new RCMLRuntimeException("process-id in current context is NULL");
        }
        // The interpreter must hold this instance as a property named by the process ID; anything
        // else fails this cast.
        ProcessInstance processInstance = (ProcessInstance) aContext.getInterpreter().getProperty(processID.toString());
        if (processInstance == null) {
            throw new RCMLRuntimeException("can not find in current context the process-instance with ID:  " + processID);
        }
        return processInstance;
    }

    /**
     * Levels order the modes: DEBUG is 0 and PRODUCTION is 100.
     */
    public enum ExecutionMode {
        DEBUG(0),
        PRODUCTION(100);

        private final int level;

        ExecutionMode(int aLevel) {
            this.level = aLevel;
        }

        /**
         * For example, PRODUCTION.isHigherOrEquals(DEBUG) is true, while
         * DEBUG.isHigherOrEquals(PRODUCTION) is false.
         */
        public boolean isHigherOrEquals(@NotNull ExecutionMode aMode) {
            return this.level >= aMode.level;
        }
    }

    /**
     * Lookup is case-sensitive, so "Debug" or "PROD" are not recognised and lead to an illegal
     * execution-mode error.
     */
    private static final Map<String, ExecutionMode> MODES = new HashMap<>();

    static {
        MODES.put("debug", ExecutionMode.DEBUG);
        MODES.put("dev", ExecutionMode.DEBUG);
        MODES.put("prod", ExecutionMode.PRODUCTION);
        MODES.put("production", ExecutionMode.PRODUCTION);
    }

    @NotNull
    public static ExecutionMode evaluate(@NotNull InterpreterContext aContext, @NotNull StringExpression aExpression) throws RCMLRuntimeException {
        // Defaults to PRODUCTION when the expression yields null.
        return evaluate(aContext, aExpression, ExecutionMode.PRODUCTION);
    }

    @NotNull
    public static ExecutionMode evaluate(@NotNull InterpreterContext aContext, @NotNull StringExpression aExpression, @NotNull ExecutionMode aDefault) throws RCMLRuntimeException {
        String res = aExpression.evaluate(aContext);
        // A null result takes the default, while a non-null unknown string yields null and the
        // error below; e.g. "dev" gives DEBUG and "test" throws.
        ExecutionMode mode = res != null ? ProcessInstance.MODES.get(res) : aDefault;
        if (mode == null) {
            throw new RCMLRuntimeException("illegal execution-mode[" + res + "]");
        }
        return mode;
    }
}
