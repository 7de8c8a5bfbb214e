/*
 * Translates a worker-control request into a WorkerService.Command and forwards it, with the
 * worker id, to the remote message service. The command text is upper-cased before lookup, so a
 * lower-case command still matches an upper-case constant name. An unknown command gives an
 * "error" reply with code "error.unsupported". Failures from controlWorker itself are not caught
 * here and reach the caller.
 */
package com.welreren.oms.invoker.service.remote.processor;

import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.remote.RemoteMessageService;
import com.welreren.oms.invoker.service.worker.WorkerService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerControlProcessor implements RemoteMessageProcessor {

  private static final Log log = LogFactory.getLog("eoms.invoker.service.remote.processor.worker-control");

  @Override
  public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    String commandStr = aMessage.getStringMandatory("command").toUpperCase();
    long workerID = aMessage.getLongMandatory("worker");

    RemoteMessage message = new RemoteMessage().withCorrelationID(aMessage).with("command", commandStr);

    WorkerService.Command command = null;
    try {
      // Enum.valueOf throws IllegalArgumentException for a name with no matching constant, and the
      // catch below turns that into the error reply.
      command = WorkerService.Command.valueOf(commandStr);
    }
    catch (Throwable t) {
      log.error("unknown command [" + commandStr + "] -> ignoring");

      return message.withType("error").withErrorCode("error.unsupported").withMessage(t.getMessage());
    }

    // -- control worker
    aService.controlWorker(workerID, command);

    return message.withType("worker-control");
  }
}
