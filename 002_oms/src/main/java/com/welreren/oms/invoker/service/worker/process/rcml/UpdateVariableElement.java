/*
 * Compiles the update-variable tag into an element that publishes one process variable at run
 * time. The element normalizes the evaluated name, sends a RUNNING status update through the
 * worker service carrying the value under an "eoms.process." key, then writes the same key into
 * the process object's own property map. compile only builds the three expressions; interpret
 * evaluates them against the current process instance, which ProcessInstance.getCurrentInstance
 * finds through the interpreter context.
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
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class UpdateVariableElement extends AbstractElementCompiler {
  public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
    CompiledMessageElement element = new CompiledMessageElement(aElement);
    // name and value are required attributes, so a missing one fails at compile time; time is
    // optional and its expression may evaluate to null.
    element.nameExpression = new StringExpression(aElement.requiredAttribute("name"));
    element.valueExpression = new StringExpression(aElement.requiredAttribute("value"));
    element.timeExpression = new IntegerExpression(aElement.attribute("time"));
    aContext.addCompiledElement(element);
  }

  class CompiledMessageElement extends AbstractElementCompiler.AbstractCompiledElement {

    private StringExpression nameExpression;
    private StringExpression valueExpression;
    private IntegerExpression timeExpression;

    protected CompiledMessageElement(RCMLElement aElement) {
      super(aElement);
    }

    public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {

      Object result = nameExpression.evaluate(aContext);
      String name = (String) result;

      if (name == null) throw new RCMLRuntimeException("update's variable name can not be NULL");
      // Names ignore case and surrounding whitespace: " Foo " and "foo" both become "foo", stored
      // under "eoms.process.foo". The empty check follows the trim, so a name made only of blanks
      // is rejected too.
      name = name.toLowerCase().trim();

      if (name.length() <= 0) throw new RCMLRuntimeException("update's variable name can not be EMPTY");

      result = valueExpression.evaluate(aContext);
      String value = (String) result;

      result = timeExpression.evaluate(aContext);
      // time defaults to 30000 when absent; an Integer result is widened to long and passed to
      // setWaitForNextUpdate.
      long time = (result != null) ? (Integer) result : 30000L;

      ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);

      try {
        WorkerService service = processInstance.getWorkerService();

        UpdateRequest updateRequest = new UpdateRequest();
        Set<ProcessUpdate> updates = new HashSet<ProcessUpdate>();
        updateRequest.setUpdates(updates);

        // The update reports the process as RUNNING and carries only the one changed variable, not
        // the full property map.
        ProcessUpdate update = new ProcessUpdate(processInstance.getProcess().getID(), RuntimeProcessStatus.RUNNING);

        Map<String, Object> properties = new HashMap<String, Object>();
        final String processVariableName = "eoms.process." + name;
        properties.put(processVariableName, value);
        update.setProperties(properties);
        update.setWaitForNextUpdate(time);
        updates.add(update);

        // The remote update goes first; if it throws, the local property map is left unchanged and
        // the error is wrapped with its message.
        service.updateStatus(updateRequest);
        com.welreren.oms.invoker.service.process.Process process = processInstance.getProcess();
        // The same key and value are then put into the process object's own property map, and the
        // map is set back on it.
        Map processProperties = process.getProperties();
        processProperties.put(processVariableName, value);
        process.setProperties(processProperties);
      } catch (Throwable t) {
        throw new RCMLRuntimeException("can not update variable -> " + t.getMessage(), t);
      }
    }
  }

}
