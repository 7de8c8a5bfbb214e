/*
 * Facade for remote callers that forwards each call to the ProcessService injected through the
 * setter. Activation first loads the process by ID with get, so an unknown ID fails there.
 * Termination builds an audit text naming the reason and the authenticated user, appends it to any
 * caller message, and swallows UnknownProcessException, so killing an already-gone process is not
 * an error. start and stop only log.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.lock.LockServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class ProcessServiceRemoteImpl implements ProcessServiceRemote {

	private Log log = LogFactory.getLog("eoms.invoker.remote.process-service");
	private ProcessService processService;

	public void setProcessService(ProcessService aProcessService) {
		processService = aProcessService;
	}

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	@Override
	public Long scheduleProcess(int aPriority, List<String> aResources, Map aProperties) throws ProcessServiceException {
		return processService.schedule(aPriority, aResources, aProperties).getID();
	}

	@Override
	public void activateProcess(Long aID, Long aWorkerID) throws ProcessServiceException, LockServiceException {
		processService.activate(getProcess(aID), aWorkerID);
	}

	@Override
	public void activateProcess(Long aID, Long aWorkerID, Long aConsumerID) throws ProcessServiceException, LockServiceException {
		processService.activate(getProcess(aID), aWorkerID, aConsumerID);
	}

	@Override
	public void terminateProcess(Long aID) throws ProcessServiceException {
		// Terminates with no properties and the fixed reason "remote call", by way of the
		// two-argument overload.
		terminateProcess(aID, new HashMap());
	}

	@Override
	public void terminateProcess(Long aID, Map aProperties) throws ProcessServiceException {
		terminateProcess(aID, aProperties, "remote call");
	}

	/**
	 * Returns the username for a Spring Security User principal and toString for any other
	 * principal. It returns "unknown" when the principal is null or the lookup throws, as it does
	 * when no authentication is present.
	 */
	private String getAuthencticatedPrincipalName() {
		try {
			Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();

			return principal != null ? (principal instanceof User ? ((User) principal).getUsername() : principal.toString()) : "unknown";
		} catch (Throwable t) {
			return "unknown";
		}
	}

	@Override
	public void terminateProcess(Long aID, Map aProperties, String aReason) throws ProcessServiceException {
		// With a null reason and no login, this builds "process killed reason[undefined]
		// user[unknown]".
		StringBuilder sb = new StringBuilder("process killed").append(" reason[").append(aReason != null ? aReason : "undefined").append("]")
				.append(" user[").append(getAuthencticatedPrincipalName()).append("]");

		try {
			// The caller's map is copied, so the message edit does not change it. An existing
			// message becomes "<old> : process killed reason[...] user[...]".
			Map map = new HashMap(aProperties);
			String message = (String) map.get("eoms.process.message");
			message = message == null ? sb.toString() : message + " : " + sb.toString();
			map.put("eoms.process.message", message);

			processService.terminate(aID, map);
		} catch (UnknownProcessException e) {
			// process is already gone, nothing to terminate
		}
	}

	@Override
	public void reset(String aReason) throws ProcessServiceException {
		processService.reset(aReason);
	}

	@Override
	public Process getProcess(Long aID) throws ProcessServiceException {
		return processService.get(aID);
	}

	@Override
	public void updateProcess(Long aID, long aProtractTime, Map aProperties) throws ProcessServiceException, LockServiceException {
		processService.update(aID, aProtractTime, aProperties);
	}

}
