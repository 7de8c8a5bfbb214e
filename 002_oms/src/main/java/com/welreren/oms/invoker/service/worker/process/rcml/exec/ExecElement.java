/*
 * Compiles an RCML exec element and then runs it as an external process. compile reads the work
 * directory, the command line (one string or a list of arguments), environment entries, Velocity
 * params, the override and overwrite flags, and an optional return-code pattern. It stores them in
 * a CompiledExecElement, which it adds to the compiler context. At interpret time that element
 * evaluates the parts and renders each command string through Velocity. It then builds an
 * ExecRuntime and registers it as the element's object. Next it runs it, reports the exit value
 * and run time to the WorkerService, and checks the exit value against the pattern. An interrupt
 * listener stops the process and skips the remaining steps.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.exec;

import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkerService;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLAttribute;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;
import net.rcml.core.interpreter.InterruptedListener;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class ExecElement extends AbstractElementCompiler {

    static {
        try {
            Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
            Velocity.init();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A name/value pair that is put into the Velocity context before the command strings are
     * rendered.
     */
    class Param {
        StringExpression name;
        StringExpression value;
    }


    /**
     * The workdir attribute, the commandline element, and name and value on every param are
     * required. override and overwrite default to false, and the return-code check applies only
     * when result carries a return-code attribute.
     */
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledExecElement exec = new CompiledExecElement(aElement);
        exec.workDir = new ObjectExpression(aElement.requiredAttribute("workdir"));
        compileCommandLine(aElement, exec);
        compileEnvironmentVariables(aElement, exec);
        exec.override = new BooleanExpression(aElement.attribute("override"), false);
        exec.overwrite = new BooleanExpression(aElement.attribute("overwrite"), false);
        for (RCMLElement element : aElement.elements("param")) {
            Param param = new Param();
            param.name = new StringExpression(element.requiredAttribute("name"));
            param.value = new StringExpression(element.requiredAttribute("value"));
            exec.params.add(param);
        }
        RCMLElement result = aElement.element("result");
        if (result != null) {
            RCMLAttribute attribute = result.attribute("return-code");
            if (attribute != null) {
                exec.returnCode = new StringExpression(attribute);
            }
        }
        aContext.addCompiledElement(exec);
    }


    /**
     * With no argument children, the commandline element's own content becomes one command string.
     * Otherwise each argument becomes a list entry and commandLine stays null, which interpret
     * uses to pick the argument-list runtime.
     */
    private void compileCommandLine(RCMLElement aElement, CompiledExecElement aExec) throws RCMLCompilerException {
        RCMLElement commandLine = aElement.requiredElement("commandline");
        List<StringExpression> arguments = new ArrayList();
        for (RCMLElement element : commandLine.elements("argument")) {
            arguments.add(new StringExpression(element));
        }
        if (arguments.size() == 0) {
            aExec.commandLine = new StringExpression(commandLine);
        } else {
            aExec.arguments = arguments;
        }
    }

    private void compileEnvironmentVariables(RCMLElement aElement, CompiledExecElement aExec) {
        List<EnvironmentEntry> env = new ArrayList<EnvironmentEntry>();
        for (RCMLElement element : aElement.elements("environment")) {
            env.add(new EnvironmentEntry(element));
        }
        aExec.environment = env;
    }

    /**
     * An entry is either one name/value pair or a vars expression that yields a whole map. A value
     * without a name, or an entry with neither value nor vars, fails at compile time.
     */
    public  class EnvironmentEntry {
        private StringExpression name;
        private StringExpression value;
        private ObjectExpression vars;

        protected EnvironmentEntry(RCMLElement aElement) {
            RCMLAttribute value = aElement.attribute("value");
            if (value != null) {
                RCMLAttribute name = aElement.attribute("name");
                if (name == null) {
                    throw new IllegalArgumentException("\"value\" attribute is present, but there's no \"name\" attribute");

                }
                this.name = new StringExpression(name);
                this.value = new StringExpression(value);
            }
            else {
                value = aElement.attribute("vars");
                if (value == null) {
                    throw new IllegalArgumentException("tag must have \"value\" or \"vars\" attribute");
                }
                this.vars = new ObjectExpression(value);
            }
        }

        public StringExpression getName() {
            return name;
        }

        public StringExpression getValue() {
            return value;
        }

        public ObjectExpression getVars() {
            return vars;
        }
    }

    class CompiledExecElement extends AbstractCompiledElement implements InterruptedListener {
        /**
         * Volatile because onInterrupt can run on another thread while interpret is working.
         */
        private volatile boolean interrupted;
        private volatile ExecRuntime runtime;
        private ObjectExpression workDir;
        private StringExpression commandLine;
        private ArrayList<Param> params = new ArrayList<Param>();
        private List<StringExpression> arguments = new ArrayList<StringExpression>();
        private List<EnvironmentEntry> environment = new ArrayList<EnvironmentEntry>();
        private StringExpression returnCode;
        private BooleanExpression override;
        private BooleanExpression overwrite;


        protected CompiledExecElement(RCMLElement aElement) {
            super(aElement);
        }

        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            try {
                // The flag is reset and the listener added before any evaluation, so an interrupt
                // during setup is still seen.
                interrupted = false;
                aContext.addInterruptListener(this);
                File dir = (File)workDir.evaluate(aContext);
                VelocityContext context = new VelocityContext();
                // Params are put in order, so when two params share a name, the later value wins.
                for (Param param : params) {
                    String name = param.name.evaluate(aContext);
                    Object value = param.value.evaluate(aContext);
                    context.put(name, value);
                }

                Map<String, String> envMap = new HashMap<String, String>();
                // Entries are merged in order, and a later entry replaces an earlier key. vars
                // maps are merged unchanged.
                for (EnvironmentEntry entry : environment) {
                    envMap.putAll(evaluateEnvironmentEntry(context, aContext, entry));
                }

                // A single command string is run with the interpreter's exec.parser-mode and
                // exec.shell properties. An argument list is passed with no such properties.
                runtime = commandLine != null
                        ? new ExecRuntime(evaluateStringExpression(context, aContext, commandLine)
                            , dir, envMap, (String)aContext.getInterpreter().getProperty("exec.parser-mode"), (String)aContext.getInterpreter().getProperty("exec.shell"))
                        : new ExecRuntime(evaluateArguments(context, aContext, arguments), dir, envMap);
                // Either flag makes the runtime replace an object already registered for this
                // element. override is evaluated only when overwrite is false.
                if (overwrite.evaluate(aContext) || override.evaluate(aContext)) {
                    replaceAndRegisterElementObject(aContext, runtime);
                }
                else {
                    registerElementObject(aContext, runtime);
                }
                // The flag is checked before each stage: an interrupt before execute skips the
                // run, and an interrupt during the run skips reporting and the exit check.
                if (!interrupted) {
                    runtime.execute();
                }
                if (!interrupted) {
                    saveExecutionResults(aContext);
                }
                if (!interrupted) {
                    testExecutionResults(aContext);
                }
            } catch (RCMLRuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new RCMLRuntimeException(t);
            }
            finally {
                aContext.removeInterruptListener(this);
            }
        }

        private List<String> evaluateArguments(VelocityContext aVelocityContext, InterpreterContext aInterpreterContext, List<StringExpression> aArguments) throws Exception {
            List<String> result = new ArrayList<String>();
            for (StringExpression arg : aArguments) {
                result.add(evaluateStringExpression(aVelocityContext, aInterpreterContext, arg));
            }
            return result;
        }

        /**
         * The RCML expression is evaluated first, and its text is then rendered as a Velocity
         * template under the log tag EOMS. Example: with param user set to bob, "run $user"
         * becomes "run bob".
         */
        private String evaluateStringExpression(VelocityContext aVelocityContext, InterpreterContext aInterpreterContext, StringExpression aExpression) throws Exception {
            StringWriter result = new StringWriter();
            Velocity.evaluate(aVelocityContext, result, "EOMS", aExpression.evaluate(aInterpreterContext));
            return result.toString();
        }

        private Map<String, String> evaluateEnvironmentEntry(VelocityContext aVelocityContext, InterpreterContext aInterpreterContext, EnvironmentEntry aEntry) throws Exception {
            ObjectExpression vars = aEntry.getVars();
            if (vars != null) {
                return (Map<String, String>)vars.evaluate(aInterpreterContext);
            }
            else {
                Map<String, String> result = new HashMap<String, String>();
                // Names are upper-cased after rendering, so "path" and "PATH" end up as the same
                // variable. Values keep their case.
                result.put(evaluateStringExpression(aVelocityContext, aInterpreterContext, aEntry.getName()).toUpperCase(),
                        evaluateStringExpression(aVelocityContext, aInterpreterContext, aEntry.getValue()));
                return result;
            }
        }

        /**
         * Sends one update for the current process with status RUNNING, the exit value and the
         * execution time, and a wait of 30000 ms for the next update.
         */
        private void saveExecutionResults(InterpreterContext aContext) throws Exception {
            ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
            WorkerService service = processInstance.getWorkerService();
            UpdateRequest updateRequest = new UpdateRequest();
            Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
            updateRequest.setUpdates(updates);
            ProcessUpdate update = new ProcessUpdate(processInstance.getProcess().getID().longValue(), RuntimeProcessStatus.RUNNING);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("eoms.process.return-code", runtime.getExitValue());
            properties.put("eoms.process.execution-time", runtime.getExecutionTime());
            update.setProperties(properties);
            update.setWaitForNextUpdate(30000L);
            updates.add(update);
            service.updateStatus(updateRequest);
        }

        private void testExecutionResults(InterpreterContext aContext) throws RCMLRuntimeException {
            if (returnCode != null) {
                // A missing exit value is tested as the text NULL.
                String exitValue = runtime.getExitValue() == null ? "NULL" : runtime.getExitValue().toString();
                String returnCodeRegExp = returnCode.evaluate(aContext);
                // String.matches needs the whole string to match. For example, the pattern "0|1"
                // accepts 0 and 1 but rejects 10.
                if (!exitValue.matches(returnCodeRegExp)) {
                    throw new RCMLRuntimeException("execution-result erorr: exit-value [" + exitValue + "] does not match test regexp ["+returnCodeRegExp+"]");
                }
            }
        }

        /**
         * The flag is set before destroy. If the runtime is not yet built, interpret sees the flag
         * and never starts it.
         */
        public void onInterrupt() {
            interrupted = true;
            if (runtime != null) {
                runtime.destroy();
            }
        }

    }


}
