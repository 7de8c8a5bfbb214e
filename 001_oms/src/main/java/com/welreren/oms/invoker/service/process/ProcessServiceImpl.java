/*
 * Implements the process lifecycle as moves of a process row between three DAO-backed stores:
 * scheduled, active and terminated. Each public method runs in a serializable Spring transaction.
 * activate, update and terminate first take an exclusive lock on the row, then acquire, extend or
 * release resource locks through LockService, rewrite the row and set the in-memory status.
 * Listeners are never called inline: each mutating method registers a synchronization that logs
 * and notifies listeners only after the transaction commits, so a rollback produces no event.
 * Property updates share one merge routine that also keeps a bounded, timestamped message history.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.exception.NullArgumentException;
import com.welreren.oms.invoker.service.lock.LockService;
import com.welreren.oms.invoker.service.lock.LockServiceException;
import com.welreren.oms.invoker.service.lock.LockToken;
import com.welreren.oms.invoker.service.system.SystemService;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.tomcat.SystemPropertiesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Every public method joins the caller's transaction or starts one at SERIALIZABLE isolation. It
 * rolls back on runtime exceptions, ProcessServiceException or LockServiceException, including
 * checked ones that Spring would otherwise commit.
 */
@Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = { RuntimeException.class,
		ProcessServiceException.class, LockServiceException.class })
public class ProcessServiceImpl implements ProcessService {

	private final Log log = LogFactory.getLog("eoms.invoker.process-service");
	// Used both to register after-commit callbacks and to run lock releases and batch terminations
	// in their own REQUIRES_NEW transactions.
	private AbstractPlatformTransactionManager txManager;
	private ActiveProcessDAO activeDAO;
	private ScheduledProcessDAO scheduledDAO;
	private TerminatedProcessDAO terminatedDAO;
	private LockService lockService;
	private SystemService systemService;
	private WorkerRegistry workerRegistry;
	// Synchronized so registration can happen from other threads. Notifications iterate over a
	// copy, which lets a listener add or remove listeners while it is being called.
	private List<ProcessListener> listeners = Collections.synchronizedList(new ArrayList<ProcessListener>());
	private List<ProcessServiceListener> serviceListeners = Collections.synchronizedList(new ArrayList<ProcessServiceListener>());
	// SimpleDateFormat pattern for the timestamp put in front of each message-history entry.
	private String processMessageDateTimeFormat;
	// max number of process messages kept in the "eoms.process.messages" property
	private int processMessageMaxHistorySize;

	public void setWorkerRegistry(WorkerRegistry aWorkerRegistry) {
		workerRegistry = aWorkerRegistry;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setActiveDAO(ActiveProcessDAO aActiveDAO) {
		activeDAO = aActiveDAO;
	}

	public void setScheduledDAO(ScheduledProcessDAO aScheduledDAO) {
		scheduledDAO = aScheduledDAO;
	}

	public void setTerminatedDAO(TerminatedProcessDAO aTerminatedDAO) {
		terminatedDAO = aTerminatedDAO;
	}

	public void setLockService(LockService aLockService) {
		lockService = aLockService;
	}

	public void setProcessMessageDateTimeFormat(String aProcessMessageDateTimeFormat) {
		processMessageDateTimeFormat = aProcessMessageDateTimeFormat;
	}

	public void setProcessMessageMaxHistorySize(int aProcessMessageMaxHistorySize) {
		processMessageMaxHistorySize = aProcessMessageMaxHistorySize;
	}

	//
	// listeners
	//

	@Override
	public void addProcessListener(ProcessListener aListener) {
		listeners.add(aListener);
	}

	@Override
	public void removeProcessListener(ProcessListener aListener) {
		listeners.remove(aListener);
	}

	@Override
	public boolean hasProcessListener(ProcessListener aListener) {
		return listeners.contains(aListener);
	}

	// Replaces the whole list, dropping any listeners added before.
	public void setListeners(List<ProcessListener> aListeners) {
		listeners = aListeners;
	}

	@Override
	public void addProcessServiceListener(ProcessServiceListener aListener) {
		serviceListeners.add(aListener);
	}

	@Override
	public void removeProcessServiceListener(ProcessServiceListener aListener) {
		serviceListeners.remove(aListener);
	}

	public void setServiceListeners(List<ProcessServiceListener> aListeners) {
		serviceListeners = aListeners;
	}

	@Override
	public void reset(final String aReason) throws ProcessServiceException {
		try {
			Properties props = SystemPropertiesHelper.loadProperties();
			// Reset is refused unless the system property eoms.invoker.reset-allowed is "true" in
			// any letter case. A missing value counts as "false", and the refusal reaches the
			// caller wrapped in ProcessServiceException.
			if (!"true".equalsIgnoreCase(props.getProperty("eoms.invoker.reset-allowed", "false").trim()))
				throw new IllegalStateException("reset is not allowed");

			// A null or blank reason is logged as "undefined".
			String reasonTrimmed = aReason == null ? "" : aReason.trim();
			final String reason = reasonTrimmed.length() == 0 ? "undefined" : reasonTrimmed;

			log.info("***** RESETTING PROCESS DATABASE, reason: " + reason + " *****");
			log.info("resetting: scheduled, active and terminated processes");

			activeDAO.reset();
			scheduledDAO.reset();
			terminatedDAO.reset();

			// Limits synchronization to real transactions. When none is active, the DAO work has
			// already run, but the completion log and the listener calls are skipped; the same
			// pattern recurs in every mutating method.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						// Listeners hear of the reset only after a commit, never after a rollback.
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info("reset complete: scheduled, active and terminated processes");

							for (ProcessServiceListener listener : new ArrayList<>(serviceListeners))
								listener.processesReset();

							log.info("***** PROCESS DATABASE RESET, reason: " + reason + " *****");
						}
					}
				});
			}
		} catch (Throwable t) {
			throw new ProcessServiceException(t);
		}
	}

	@Override
	public Process get(long aID) throws ProcessServiceException {
		try {
			// Stores are searched in the order active, scheduled, terminated, and the status is
			// set from the first store that returns a row.
			Process result = activeDAO.selectByID(aID);

			if (result != null)
				result.setStatus(ProcessStatus.ACTIVE);

			if (result == null) {
				result = scheduledDAO.selectByID(aID);

				if (result != null)
					result.setStatus(ProcessStatus.SCHEDULED);
			}

			if (result == null) {
				result = terminatedDAO.selectByID(aID);

				if (result != null)
					result.setStatus(ProcessStatus.TERMINATED);
			}

			if (result == null)
				throw new UnknownProcessException(aID);

			return result;
		} catch (ProcessServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new ProcessServiceException(t);
		}
	}

	@Override
	public Process schedule(int aPriority, List<String> aResources, Map aProperties) throws ProcessServiceException {
		try {
			Process process = new Process();
			process.setPriority(aPriority);
			process.setCreated(new Date());
			process.setProperties(aProperties);

			// Without resources, the process keeps the resource list a new Process starts with.
			// Each given resource ID starts with no lock ID until activation.
			if (aResources != null) {
				List<ProcessResource> resources = new ArrayList<>();

				for (String aResource : aResources)
					resources.add(new ProcessResource(aResource, null));

				process.setResources(resources);
			}

			// The ID is set before the insert, so the stored row and the returned object share it.
			process.setID(systemService.next());

			scheduledDAO.insert(process);

			process.setStatus(ProcessStatus.SCHEDULED);

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							StringBuilder sb = new StringBuilder("process scheduled: ");
							sb.append(process.getID());

							// The log line reads "process scheduled: <id>:<name>:<group>", leaving
							// out name or group when the property is absent.
							Object name = process.getProperties().get("eoms.process");
							if (name != null)
								sb.append(":").append(name);

							Object group = process.getProperties().get("eoms.process.group");
							if (group != null)
								sb.append(":").append(group);

							log.info(sb.toString());

							for (ProcessListener listener : new ArrayList<>(listeners))
								listener.processScheduled(process);
						}
					}
				});
			}

			return process;
		} catch (Throwable t) {
			throw new ProcessServiceException(t);
		}
	}

	// Locks each resource for 60000 ms with no limit on lock count, then replaces the resource
	// list with entries that carry the returned lock IDs. If any acquire throws, the exception
	// propagates and the list is left as it was.
	private void acquireLocks(Process aProcess) throws LockServiceException {
		List<ProcessResource> acquiredResources = new ArrayList<>();
		long initialLockTime = 60000L;
		int maxLocksNumber = Integer.MAX_VALUE;
		for (ProcessResource resource : aProcess.getResources()) {
			LockToken token = lockService.acqure(resource.getResourceID(), initialLockTime, maxLocksNumber);
			acquiredResources.add(new ProcessResource(token.getResourceID(), token.getID()));
		}
		aProcess.setResources(acquiredResources);
	}

	// Extends every lock held by the process by aTime milliseconds, stopping at the first
	// LockServiceException.
	private void protractLocks(Process aProcess, long aTime) throws LockServiceException {
		for (ProcessResource aProcessResource : aProcess.getResources())
			lockService.protract(aProcessResource.getLockID(), aTime);
	}

	// Rebuilds the resource list with every lock ID cleared, whether or not each release
	// succeeded.
	private void releaseLocks(Process aProcess) {
		List<ProcessResource> resources = new ArrayList<>();
		for (ProcessResource aProcessResource : aProcess.getResources())
			resources.add(releaseLock(aProcessResource));
		aProcess.setResources(resources);
	}

	// Each release runs in its own REQUIRES_NEW transaction. A failure is rolled back and logged
	// on its own, and successful releases stay committed even if the calling transaction later
	// rolls back.
	private ProcessResource releaseLock(ProcessResource aResource) {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(false);

		TransactionStatus status = txManager.getTransaction(def);
		try {
			lockService.release(aResource.getLockID());
			txManager.commit(status);
		} catch (LockServiceException e) {
			txManager.rollback(status);
			log.warn("can not release resource-lock: " + aResource + ". reason: " + e.getMessage());
		} catch (Throwable t) {
			txManager.rollback(status);
			log.error("can not release resource-lock: " + aResource, t);
		}

		return new ProcessResource(aResource.getResourceID(), null);
	}

	// Merges aProperties into the process map; a null or empty map changes nothing.
	private void updateProcessProperties(Process aProcess, Map aProperties) {
		if (aProperties == null || aProperties.isEmpty())
			return;
		Map p = aProcess.getProperties();
		// A new "eoms.process.message" is also appended to the "eoms.process.messages" history as
		// "<time>: <text>". The time comes from ProcessUpdateContextHolder, or is now when that
		// holds no date.
		if (aProperties.containsKey("eoms.process.message")) {
			SimpleDateFormat dt = new SimpleDateFormat(processMessageDateTimeFormat);
			Date d = ProcessUpdateContextHolder.getDate();
			d = d == null ? new Date() : d;
			String newMessage = (String) aProperties.get("eoms.process.message");
			// On first use, the history is seeded with the existing single message, stamped with
			// the process creation time.
			if (!p.containsKey("eoms.process.messages")) {
				ArrayList<String> messages = new ArrayList<String>();
				if (p.containsKey("eoms.process.message")) {
					messages.add(dt.format(aProcess.getCreated()) + ": " + p.get("eoms.process.message").toString());
				}
				p.put("eoms.process.messages", messages);
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> messages = (ArrayList<String>) p.get("eoms.process.messages");
			messages.add(dt.format(d) + ": " + newMessage);
			// Oldest entries are dropped first. With a maximum of 3, history [a, b, c] plus d
			// becomes [b, c, d]; a maximum of 0 leaves it empty.
			while (messages.size() > processMessageMaxHistorySize)
				messages.remove(0);
			p.put("eoms.process.messages", messages);
		}
		// putAll runs after the history step, so the single-message key ends up holding the newest
		// text.
		p.putAll(aProperties);

		aProcess.setProperties(p);
	}

	// Records the registered worker's name under "eoms.process.worker". A null ID, or an ID the
	// registry does not know, only logs a warning and leaves the properties unchanged.
	private void setWorkerDetails(Process aProcess, Long aWorkerID) throws Exception {
		if (aWorkerID == null) {
			log.warn("can't set worker-details: process[" + aProcess.getID() + "], worker-id[" + aWorkerID + "] -> invalid worker-id");
			return;
		}

		WorkerDescriptor worker = workerRegistry.getByID(aWorkerID);
		if (worker != null) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("eoms.process.worker", worker.getName());

			updateProcessProperties(aProcess, properties);
		} else {
			log.warn("can't set worker-details: process[" + aProcess.getID() + "], worker-id[" + aWorkerID + "] -> unknown worker");
		}
	}

	// Blocks activation while the system service reports processing on hold.
	private void checkProcessingHoldOn() throws Exception {
		if (systemService.isProcessingOnHold())
			throw new ProcessServiceException("processing on-hold");
	}

	@Override
	public void activate(final Process aProcess, final Long aWorkerID, final Long aConsumerID) throws ProcessServiceException, LockServiceException {
		// Thrown before the try, so it is not wrapped in ProcessServiceException.
		if (aProcess == null)
			throw new NullArgumentException("process");

		try {
			checkProcessingHoldOn();

			// A false result means no scheduled row could be locked for this ID, which is reported
			// as an unknown process.
			if (!scheduledDAO.getExclusiveLock(aProcess.getID()))
				throw new UnknownProcessException(aProcess.getID());

			// Resource locks are taken before any row changes, so a lock failure leaves the
			// process in the scheduled store.
			acquireLocks(aProcess);

			Date started = new Date();
			// Expiry is 60 s after start, matching the initial lock time; update later extends
			// both.
			Date expires = new Date(started.getTime() + 60000L);

			aProcess.setWorker(aWorkerID);
			aProcess.setConsumerID(aConsumerID);
			aProcess.setStarted(started);
			aProcess.setExpires(expires);

			setWorkerDetails(aProcess, aWorkerID);

			// Delete then insert moves the row from scheduled to active inside the same
			// transaction.
			scheduledDAO.delete(aProcess.getID());
			activeDAO.insert(aProcess);

			aProcess.setStatus(ProcessStatus.ACTIVE);

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							String sb = "process activated: " + aProcess.getID() + ":" + aWorkerID + ":" + aConsumerID;
							log.info(sb);

							for (ProcessListener listener : new ArrayList<>(listeners))
								listener.processActivated(aProcess);
						}
					}
				});
			}
		} catch (LockServiceException | ProcessServiceException e) {
			// Lock and service exceptions are rethrown as they are, so callers see the original
			// type.
			throw e;
		} catch (Throwable t) {
			throw new ProcessServiceException(t);
		}
	}

	@Override
	public void activate(Process aProcess, Long aWorkerID) throws ProcessServiceException, LockServiceException {
		// The worker ID doubles as the consumer ID.
		activate(aProcess, aWorkerID, aWorkerID);
	}

	@Override
	public void update(final long aID, final long aProtractTime, final Map aProperties) throws ProcessServiceException, LockServiceException {
		try {
			// Only active processes can be updated; if no active row can be locked, the process is
			// reported as unknown.
			if (!activeDAO.getExclusiveLock(aID))
				throw new UnknownProcessException(aID);

			final Process process = activeDAO.selectByID(aID);

			// A zero or negative protract time only triggers a warning. The update still runs and
			// sets an expiry at or before now.
			if (aProtractTime <= 0)
				log.warn("process-protract value is low: " + aProtractTime + " -> process: " + aID);

			protractLocks(process, aProtractTime);

			// Expiry is measured from now, not from the old expiry: a protract time of 30000 gives
			// an expiry 30 s after this call.
			Date expires = new Date(System.currentTimeMillis() + aProtractTime);

			process.setExpires(expires);

			updateProcessProperties(process, aProperties);

			activeDAO.update(process);

			process.setStatus(ProcessStatus.ACTIVE);

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info("process updated: " + process.getID());

							for (ProcessListener listener : new ArrayList<>(listeners))
								listener.processUpdated(process);
						}
					}
				});
			}
		} catch (LockServiceException | ProcessServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new ProcessServiceException(t);
		}
	}

	@Override
	public void terminate(final long aID, final Map aProperties) throws ProcessServiceException {
		try {
			Process process;
			ProcessDAO originDAO;
			// Scheduled is tried before active, so either kind can be terminated. The row is later
			// deleted from whichever store was locked.
			if (scheduledDAO.getExclusiveLock(aID)) {
				process = scheduledDAO.selectByID(aID);
				originDAO = scheduledDAO;
			} else if (activeDAO.getExclusiveLock(aID)) {
				process = activeDAO.selectByID(aID);
				originDAO = activeDAO;
			} else
				throw new UnknownProcessException(aID);

			if (process == null)
				throw new UnknownProcessException(aID);

			// Clears the lock IDs on the resources, so the terminated row carries resource IDs
			// only.
			releaseLocks(process);

			process.setTerminated(new Date());

			updateProcessProperties(process, aProperties);

			originDAO.delete(process.getID());
			terminatedDAO.insert(process);

			process.setStatus(ProcessStatus.TERMINATED);

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info("process terminated: " + process.getID());

							for (ProcessListener listener : new ArrayList<>(listeners))
								listener.processTerminated(process);
						}
					}
				});
			}

		} catch (ProcessServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new ProcessServiceException(t);
		}
	}

	@Override
	public void terminate(List<Process> aProcesses, String aMessage) {
		// The message is stored under both keys, so it also lands in the message history. A null
		// message terminates with no property change.
		Map<String, String> map = new HashMap<String, String>();
		if (aMessage != null) {
			map.put("system-message", aMessage);
			map.put("eoms.process.message", aMessage);
		}
		// Each process is terminated in its own new transaction, so a failure rolls back only
		// that process.
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		for (Process process : aProcesses) {
			// Null entries are skipped.
			if (process != null) {
				TransactionStatus status = txManager.getTransaction(def);
				try {
					terminate(process.getID(), map);
					txManager.commit(status);
				} catch (UnknownProcessException e) {
					// process is already gone, nothing to terminate
					txManager.rollback(status);
				} catch (Exception e) {
					// The commit itself may have failed and completed the status, in which case a
					// second rollback is skipped.
					if (!status.isCompleted())
						txManager.rollback(status);
					log.warn("can not terminate process[" + process.getID() + "]: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public List<Process> getWorkerActiveProcesses(long aWorkerID) throws Exception {
		return activeDAO.selectByWorker(aWorkerID);
	}

	@Override
	public long getCount(ProcessStatus aStatus) {
		try {
			// A null status makes the switch throw, which, like any DAO failure, surfaces as
			// IllegalStateException.
			switch (aStatus) {
			case SCHEDULED:
				return scheduledDAO.count();
			case ACTIVE:
				return activeDAO.count();
			case TERMINATED:
				return terminatedDAO.count();
			}
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}

		throw new IllegalStateException("unreachable code");
	}
}
