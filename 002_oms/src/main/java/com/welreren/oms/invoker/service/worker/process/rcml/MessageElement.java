/*
 * Sends a progress message for the running process. Compile turns the required text and optional
 * time, log and mode attributes into expressions. Interpret drops the message when the element's
 * mode ranks below the process's execution mode; otherwise it optionally logs the text and posts a
 * RUNNING status update to the worker service carrying the text under the property
 * eoms.process.message.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.welreren.oms.invoker.service.worker.WorkerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageElement extends AbstractElementCompiler {

    private static Log log = LogFactory.getLog("eoms.invoker.rcml.message");

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledMessageElement compiled = new CompiledMessageElement(aElement);
        compiled.textExpression = new StringExpression(aElement.requiredAttribute("text"));
        compiled.timeExpression = new IntegerExpression(aElement.attribute("time"));
        compiled.logExpression = new BooleanExpression(aElement.attribute("log"));
        compiled.modeExpression = new StringExpression(aElement.attribute("mode"));
        aContext.addCompiledElement(compiled);
    }

    class CompiledMessageElement extends AbstractCompiledElement {

        private StringExpression textExpression;
        private IntegerExpression timeExpression;
        private BooleanExpression logExpression;
        private StringExpression modeExpression;

        protected CompiledMessageElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
            ProcessInstance.ExecutionMode processMode = processInstance.getExecutionMode(aContext);
            // When the mode expression yields null, ProcessInstance.evaluate falls back to
            // PRODUCTION, so an element without a mode counts as production.
            ProcessInstance.ExecutionMode elementMode = ProcessInstance.evaluate(aContext, modeExpression);

            // PRODUCTION (100) passes for either process mode, DEBUG (0) only when the process
            // itself runs in DEBUG; e.g. a mode="debug" message in a production process is
            // dropped.
            if (!elementMode.isHigherOrEquals(processMode)) {
                return;
            }

            Object res;
            String msg = textExpression.evaluate(aContext);
            res = timeExpression.evaluate(aContext);
            // Without a time value, 30000 is passed to setWaitForNextUpdate below.
            long time = res != null ? (Integer) res : 30000;
            res = logExpression.evaluate(aContext);
            // Logging is off unless the log attribute evaluates to true.
            boolean logMessage = res != null ? ((Boolean) res) : false;
            try {
                if (logMessage) {
                    // Log lines are prefixed with the process ID in brackets so messages of
                    // concurrent processes can be told apart.
                    MessageElement.log.info("[" + processInstance.getProcess().getID() + "] " + msg);
                }
                WorkerService workerService = processInstance.getWorkerService();
                UpdateRequest updateRequest = new UpdateRequest();
                Set<ProcessUpdate> ups = new HashSet<>();
                updateRequest.setUpdates(ups);
                // A single update for this process, keeping its status at RUNNING while carrying
                // the message as a property.
                ProcessUpdate update = new ProcessUpdate(processInstance.getProcess().getID().longValue(), RuntimeProcessStatus.RUNNING);
                Map<String, Object> prp = new HashMap<>();
                prp.put("eoms.process.message", msg);
                update.setProperties(prp);
                update.setWaitForNextUpdate(time);
                ups.add(update);
                workerService.updateStatus(updateRequest);
            } catch (Throwable t) {
                // Any failure, including one from the worker service, becomes an
                // RCMLRuntimeException with the cause's message appended.
                throw new RCMLRuntimeException("can not send message -> " + t.getMessage(), t);
            }
        }
    }
}
