/*
 * Turns process-service listener callbacks into RxJava Flowables for three views: a single process
 * by ID, a query-filtered list, and per-status lists paired with counts of all statuses. Each view
 * first loads its data into a BehaviorProcessor, then feeds it throttled updates from a
 * ProcessListener. Per-ID and per-query streams are built anew on every call. Per-status streams
 * are built once per status, kept in processFlowables, and share the cachedProcesses maps, through
 * which a process moves from one status's cache to the next. Both services must be injected
 * through the setters before any stream is requested.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessContainer;
import com.welreren.oms.invoker.service.process.ProcessListener;
import com.welreren.oms.invoker.service.process.ProcessSearchFilteringQuery;
import com.welreren.oms.invoker.service.process.ProcessSearchService;
import com.welreren.oms.invoker.service.process.ProcessSearchServiceException;
import com.welreren.oms.invoker.service.process.ProcessService;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessReactiveServiceImpl implements ProcessReactiveService {

	private static final Log log = LogFactory.getLog("eoms.invoker.reactive.process-service");

	/**
	 * Caps the initial per-status load in getInitialProcessList and is the default limit for
	 * status lists.
	 */
	private static final int MAX_PROCESSES_LIMIT = 100;

	private ProcessSearchService searchService;

	private ProcessService processService;
	
    /**
     * One ID-keyed map per status, shared by every status stream. The cache handlers lock on this
     * outer map while moving a process between status caches, and populateCache replaces a
     * status's map wholesale.
     */
    private final Map<ProcessStatus, Map<Long, Process>> cachedProcesses;
    
    /**
     * One base stream per status, built on the first request for it and reused by every later
     * caller, who adds only a limit.
     */
    private final Map<ProcessStatus, Flowable<ProcessesByStatus>> processFlowables;
    
	/**
	 * All three statuses get a map here, so the cache handler finds one for any of them.
	 */
	public ProcessReactiveServiceImpl() {
		super();
		cachedProcesses = new ConcurrentHashMap<>();
		cachedProcesses.put(ProcessStatus.SCHEDULED, new ConcurrentHashMap<>());
        cachedProcesses.put(ProcessStatus.ACTIVE, new ConcurrentHashMap<>());
        cachedProcesses.put(ProcessStatus.TERMINATED, new ConcurrentHashMap<>());
        
        processFlowables = new ConcurrentHashMap<>();
	}

    /**
     * Every call builds a new processor and source, so two calls for the same ID share nothing.
     */
    @Override
    public synchronized Flowable<ProcessContainer> getProcessFlowable(long aProcessID) { 
    	// BehaviorProcessor replays the latest container to late subscribers. The listener is
    	// registered on the first subscription and removed once all subscribers cancel.
    	BehaviorProcessor<ProcessContainer> containerFlowable = BehaviorProcessor.create();
    	// LATEST plus throttleLast collapses bursts of events for this process to the last one per
    	// second. Updates only feed the processor, which emits them.
    	final Flowable<ProcessContainer> updates = Flowable.create(createFlowableOnSubscribe(aProcessID), BackpressureStrategy.LATEST)
    			.throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
        		.observeOn(Schedulers.single())
    			.doOnNext(containerFlowable::onNext)
    			.filter(aContainer -> false);
    	
    	// If this load fails, the processor stays empty and subscribers see nothing until the
    	// first event for this ID passes the throttle.
    	try {
			containerFlowable.onNext(new ProcessContainer(processService.get(aProcessID)));
		}catch (Throwable t) {
			log.error("can't load initial data", t);
		}
    	return containerFlowable.mergeWith(updates).replay(1).refCount();
    }
    
	/**
	 * Each subscription registers its own listener. Dispose removes it, and isDisposed reports
	 * true once the process service no longer holds it.
	 */
	private FlowableOnSubscribe<ProcessContainer> createFlowableOnSubscribe(final long aProcessID) {
		return new FlowableOnSubscribe<ProcessContainer>() {
    		public void subscribe(final @NonNull FlowableEmitter<ProcessContainer> aEmitter) {
    			final ProcessListener listener = createProcessListener(aEmitter, aProcessID);
    			processService.addProcessListener(listener);
    			aEmitter.setDisposable(new Disposable() {
					
					@Override
					public void dispose() {
						processService.removeProcessListener(listener);
					}
					
					@Override
					public boolean isDisposed() {
						return !processService.hasProcessListener(listener);
					}
				});
    		}
    	};	
	}
	
	/**
	 * Wraps each matching event in a new ProcessContainer. Scheduling events are ignored.
	 */
	private ProcessListener createProcessListener(final FlowableEmitter<ProcessContainer> aEmitter, final long aProcessID) {
		return new ProcessListener() {
			
			@Override
			public void processTerminated(Process aProcess) {
				if (aProcess.getID() == aProcessID) {
					aEmitter.onNext(new ProcessContainer(aProcess));
				}
			}
			
			@Override
			public void processUpdated(Process aProcess) {
				if (aProcess.getID() == aProcessID) {
					aEmitter.onNext(new ProcessContainer(aProcess));
				}
			}
			
			@Override
			public void processScheduled(Process aProcess) {}
			
			@Override
			public void processActivated(Process aProcess) {
				if (aProcess.getID() == aProcessID) {
					aEmitter.onNext(new ProcessContainer(aProcess));
				}				
			}
		};
	}
	
    @Override
    public Flowable<List<Process>> getProcessListFlowable(ProcessSearchFilteringQuery aQuery) {
        
    	final int MAX_PROCESSES_QUERY_LIMIT = 100;
    	
    	return getProcessListFlowable(aQuery, MAX_PROCESSES_QUERY_LIMIT);
    }

    /**
     * The limit goes straight to the search service and is reused to trim updates. Unlike the
     * status lists, it is not clamped to MAX_PROCESSES_LIMIT.
     */
    @Override
    public synchronized Flowable<List<Process>> getProcessListFlowable(ProcessSearchFilteringQuery aQuery, int aLimit) {

    	BehaviorProcessor<List<Process>> containerFlowable = BehaviorProcessor.create();
    	
		List<Process> processes;
		try {
			// A null query loads the last aLimit processes, and match then accepts every process.
			// The result is copied into an ArrayList that this call's listeners append to and lock
			// on.
			final List<Process> searchResult = aQuery == null ? searchService.getLast(aLimit): searchService.getByQuery(aQuery, aLimit);
			processes = new ArrayList<Process>(searchResult);
		} catch (ProcessSearchServiceException e) {
			log.error("can't load initial data", e);
			processes = new ArrayList<Process>();
		}
    	
    	// The listener appends matches to this same list, which is ascending by ID, so a copy of
    	// its last aLimit entries is emitted. Updates only feed the processor, which emits them.
    	final Flowable<List<Process>> updates = Flowable.create(createFlowableOnSubscribe(aQuery, processes), BackpressureStrategy.LATEST)
    			.throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
    			.<List<Process>>map(aList -> {
    				synchronized (aList) {
    					// Keeps the tail of the list. With 105 entries and aLimit 100, the copy is
    					// entries 5 to 104; with 3 entries, max(0, -97) gives 0 and all 3 are
    					// kept.
    					return new ArrayList<Process>(aList.subList(Math.max(0, aList.size() - aLimit), aList.size()));
    				}
    			})
        		.observeOn(Schedulers.single())
    			.doOnNext(containerFlowable::onNext)
    			.filter(aList -> false);
    	// A copy is emitted, so later appends to processes don't change what subscribers already
    	// hold.
    	containerFlowable.onNext(new ArrayList<Process>(processes));
    	return containerFlowable.mergeWith(updates).replay(1).refCount();
    }
    
    private FlowableOnSubscribe<List<Process>> createFlowableOnSubscribe(final @Nullable ProcessSearchFilteringQuery aQuery, final @NonNull List<Process> aProcesses) {
		return new FlowableOnSubscribe<List<Process>>() {
    		public void subscribe(final @NonNull FlowableEmitter<List<Process>> aEmitter) {
    			final ProcessListener listener = createProcessListener(aEmitter, aQuery, aProcesses);
    			processService.addProcessListener(listener);
    			aEmitter.setDisposable(new Disposable() {
					
					@Override
					public void dispose() {
						processService.removeProcessListener(listener);
					}
					
					@Override
					public boolean isDisposed() {
						return !processService.hasProcessListener(listener);
					}
				});
    		}
		};
    }
    
    private ProcessListener createProcessListener(final @NonNull FlowableEmitter<List<Process>> aEmitter, final @Nullable ProcessSearchFilteringQuery aQuery, final @NonNull List<Process> aProcesses) {
		return new ProcessListener() {
			
			private void testAndAdd(final @NonNull Process aProcess) {				
				synchronized (aProcesses) {
					// contains uses Process.equals, so a process already in the list, including
					// one from the initial load, is never appended again, and its later events
					// emit nothing.
					if (!aProcesses.contains(aProcess) && match(aQuery, aProcess)) {					
						aProcesses.add(aProcess);
						// The shared list itself is emitted; the map step downstream copies its
						// tail under this same lock.
						aEmitter.onNext(aProcesses);
					}
				}
			}

			// A null query accepts everything; an exception from test is logged and counts as no
			// match.
			private boolean match(final @Nullable ProcessSearchFilteringQuery aQuery, @NonNull final Process aProcess) {
				try {
					return aQuery == null ||
						   aQuery.test(aProcess);
				} catch (Throwable t) {
					log.error("error while testing process", t);
				}	
				return false;
			}
			
			@Override
			public void processActivated(final @NonNull Process aProcess) {
				testAndAdd(aProcess);
			}
			
			@Override
			public void processUpdated(final @NonNull Process aProcess) {
				testAndAdd(aProcess);
			}
			
			@Override
			public void processTerminated(final @NonNull Process aProcess) {
				testAndAdd(aProcess);
			}
			
			@Override
			public void processScheduled(final @NonNull Process aProcess) {
				testAndAdd(aProcess);
			}
		};    	
    }	

	@Override
    public synchronized Flowable<ProcessesByStatus> getProcessListFlowable(final @NonNull ProcessStatus aStatus, int aLimit) {            
		
		// synchronized makes the lookup and put atomic, so concurrent first requests for a status
		// build one base stream.
		Flowable<ProcessesByStatus> flowable = processFlowables.get(aStatus);
		if (flowable == null) {
			flowable = createBaseFlowable(aStatus);
			processFlowables.put(aStatus, flowable);
		}
		// Each caller trims the shared sorted list to its own limit; the status counts pass
		// through unchanged.
		final Function<List<Process>, List<Process>> limitFn = limitProcesses(aLimit);
		return flowable.map(new Function<ProcessesByStatus, ProcessesByStatus>() {
			@Override
			public ProcessesByStatus apply(@NonNull ProcessesByStatus aProcessesByStatus) throws Exception {
				return new ProcessesByStatus(limitFn.apply(aProcessesByStatus.processes), aProcessesByStatus.statusCounts);
			}
		});
	}

	private Function<List<Process>, List<Process>> limitProcesses(final int aLimit) {
		return new Function<List<Process>, List<Process>>() {
			@Override
			public List<Process> apply(@NonNull List<Process> aList) {				
				synchronized (aList) {
					// The list is sorted by descending ID, so this keeps the highest IDs. With
					// aLimit 10 and 25 entries it copies entries 0 to 9; with 3 entries, Math.min
					// gives 3 and all are kept.
					return new ArrayList<Process>(aList.subList(0, Math.min(aLimit, aList.size())));
				}
			}			
		};
	}

	@Override
    public  synchronized Flowable<ProcessesByStatus> getProcessListFlowable(final @NonNull ProcessStatus aStatus) {
        return getProcessListFlowable(aStatus, MAX_PROCESSES_LIMIT);
    }	
	
    private Flowable<ProcessesByStatus> createBaseFlowable(final ProcessStatus aStatus) {
    	
        BehaviorProcessor<Map<ProcessStatus, Long>> statusesFlowable = BehaviorProcessor.create();
		// Subscribed at once, so the listener is registered when the base stream is built, not
		// when a caller subscribes. Any process event, at most one per second, triggers a fresh
		// count of all three statuses.
		Flowable.create(createFlowableOnSubscribe(), BackpressureStrategy.MISSING)		                
                .throttleLast(1, TimeUnit.SECONDS)
                .map(new Function<Process, Map<ProcessStatus, Long>>() {
        			@Override
        			public Map<ProcessStatus, Long> apply(@NonNull Process ignored) {
        				return getStatusCountsMap();
        			}
                })
        		.observeOn(Schedulers.single())
                .subscribe(statusesFlowable);
		
    	BehaviorProcessor<List<Process>> listFlowable = BehaviorProcessor.create();		    	
    	// Only events that changed this status's cache yield a list, and at most one list per
    	// second reaches listFlowable.
    	Flowable.create(createFlowableOnSubscribe(aStatus), BackpressureStrategy.MISSING)
    			.map(createCacheHandler(aStatus))
    			.filter(new Predicate<Optional<List<Process>>>() {
    				@Override
                    public boolean test(@NonNull Optional<List<Process>> aProcessList) {
                        return aProcessList.isPresent();
                    }
                })
    			.map(new Function<Optional<List<Process>>, List<Process>>() {
    				@Override
                    public List<Process> apply(@NonNull Optional<List<Process>> processes) {
                        return processes.get();
                    }
                })
    			.throttleLast(1, TimeUnit.SECONDS)
        		.observeOn(Schedulers.single())
    			.subscribe(listFlowable);
    	
        // preload initial data
        try {
        	// combineLatest emits nothing until both processors hold a value, so preloading makes
        	// the first result available at once. A failure escapes before processFlowables.put,
        	// so the next request builds the stream again.
        	statusesFlowable.onNext(getStatusCountsMap());
        	listFlowable.onNext(populateCache(aStatus));
        } catch (Throwable t) {
        	throw new IllegalStateException(t);
        }    	
    	// A new counts map or a new list each yields a ProcessesByStatus paired with the latest
    	// value of the other.
    	return Flowable.combineLatest(statusesFlowable, listFlowable, new BiFunction<Map<ProcessStatus,Long>, List<Process> , ProcessesByStatus>() {
			@Override
			@NonNull
			public ProcessesByStatus apply(@NonNull Map<ProcessStatus, Long> aStatusCounts, @NonNull List<Process> aProcesses) {
                return new ProcessesByStatus(aProcesses, aStatusCounts);
			}
		});    	    	
    }

	/**
	 * Loads up to MAX_PROCESSES_LIMIT processes, keyed by ID so that duplicates collapse, and
	 * replaces this status's cache with them. On failure the error is logged and the cache becomes
	 * empty.
	 */
	private List<Process> populateCache(ProcessStatus aStatus) {
		final Map<Long, Process> processes = new HashMap<>();
		try {
			for (Process p : getInitialProcessList(aStatus, MAX_PROCESSES_LIMIT)) {
				processes.put(p.getID(), p);
			}
		} catch (Throwable t) {
			log.error("Error while getting PROCESSES list", t);
		}
		cachedProcesses.put(aStatus, processes);
		return sortProcesses(new ArrayList<Process>(processes.values()));
	}

    /**
     * Moves a process into the cache of its current status; a stream for an earlier status
     * (SCHEDULED, then ACTIVE, then TERMINATED) drops it from its own cache. A list is returned only if the cache for aStatus
     * gained or lost the process, and it is a copy sorted by descending ID.
     */
    private Function<Process, Optional<List<Process>>> createCacheHandler(final @NonNull ProcessStatus aStatus) {
    	return new Function<Process, Optional<List<Process>>> () {
			@Override
        	public Optional<List<Process>> apply(@NonNull Process aProcess) {				
				// The process goes into the cache of its own status, and updated starts true only
				// if that status is the stream's. Example: a TERMINATED event reaches the ACTIVE
				// stream, which removes the ID from the ACTIVE cache; updated becomes true and
				// ACTIVE emits its smaller list.
				final ProcessStatus processStatus = aProcess.getStatus();   					
				final Map<Long, Process> processes = cachedProcesses.get(processStatus);	
				boolean updated = aStatus == processStatus;
				switch (processStatus) {
				case SCHEDULED: {
					synchronized (cachedProcesses) {
						processes.put(aProcess.getID(), aProcess);	
					}	
					break;
				}	
				case ACTIVE: {
					synchronized (cachedProcesses) {		
						// Each stream removes only from its own cache, so another stream's handler
						// cannot take the removal first.
						updated = (aStatus == ProcessStatus.SCHEDULED && cachedProcesses.get(ProcessStatus.SCHEDULED).remove(aProcess.getID()) != null) || updated;
						processes.put(aProcess.getID(), aProcess);
					}
					break;
				}
				case TERMINATED: {
					synchronized (cachedProcesses) {
						updated = (aStatus == ProcessStatus.SCHEDULED && cachedProcesses.get(ProcessStatus.SCHEDULED).remove(aProcess.getID()) != null) ||  
								  (aStatus == ProcessStatus.ACTIVE && cachedProcesses.get(ProcessStatus.ACTIVE).remove(aProcess.getID()) != null) ||
								  updated;
						processes.put(aProcess.getID(), aProcess);
					}
					break;
				}
				default:
					// Thrown inside map, so a status outside these three ends this list stream
					// with an error.
					throw new IllegalArgumentException("unknown process status " + processStatus);
				}
				if (!updated) {
					return Optional.empty();
				} 
				List<Process> list;
				synchronized (cachedProcesses) {
					// Copied under the same lock that the moves take, then sorted by descending ID
					// outside it.
					list = new ArrayList<Process>(cachedProcesses.get(aStatus).values());	
				}
				sortProcesses(list);
				return Optional.of(list);
			}
		};
	}
    
    /**
     * Limits above MAX_PROCESSES_LIMIT are clamped with a warning, so 250 becomes 100; smaller
     * values pass unchanged.
     */
    private List<Process> getInitialProcessList(ProcessStatus aStatus, final int aLimit) throws ProcessSearchServiceException {
    	
    	int limit = aLimit;
    	if (limit > MAX_PROCESSES_LIMIT) {
    		limit = MAX_PROCESSES_LIMIT;
    		log.warn("requested processes limit[" + 
    		          aLimit + "] is more than maximal[" + MAX_PROCESSES_LIMIT + "] -> limiting to max value");
    	}
		return sortProcesses(searchService.getByStatus(aStatus, limit));
	}
	
	/**
	 * Sorts in place by descending ID and returns the same list, so the argument must be mutable.
	 * IDs 3, 7, 5 become 7, 5, 3.
	 */
	private List<Process> sortProcesses(List<Process> aProcesses) {
		aProcesses.sort(new Comparator<Process>() {
			@Override
			public int compare(Process aFirst, Process aSecond) {
				return Long.compare(aSecond.getID(), aFirst.getID());
			}				
		});
		return aProcesses;
	}
    
	@NonNull
	private ProcessListener getProcessListener(@NonNull final FlowableEmitter<Process> aEmitter, final @NonNull ProcessStatus aStatus) {
		switch (aStatus) {
		case SCHEDULED: {
			return new ProcessListener() {
				@Override
				public void processScheduled(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}
				
				@Override
				public void processActivated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}
				
				@Override
				public void processUpdated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}
				
				@Override
				public void processTerminated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}				
			};
		}
		case ACTIVE: {
			return new ProcessListener() {
				@Override
				public void processScheduled(Process aProcess) {}
				
				@Override
				public void processActivated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}
				
				@Override
				public void processUpdated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}
				
				@Override
				public void processTerminated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}				
			};
		}
		case TERMINATED:  {
			return new ProcessListener() {
				@Override
				public void processScheduled(Process aProcess) {}
				
				@Override
				public void processActivated(Process aProcess) {}
				
				@Override
				public void processUpdated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}
				
				@Override
				public void processTerminated(Process aProcess) {
					aEmitter.onNext(aProcess);		
				}				
			};
		}
		default:
			throw new IllegalArgumentException("unknown process status [" + aStatus + "]");
		}
	}
	
    /**
     * Sets no disposable, so cancelling a subscription does not call removeProcessListener.
     */
    private  FlowableOnSubscribe<Process> createFlowableOnSubscribe(final @NonNull ProcessStatus aStatus) {
    	return new FlowableOnSubscribe<Process>() {
    		public void subscribe(final @NonNull FlowableEmitter<Process> aEmitter) {
    			processService.addProcessListener(getProcessListener(aEmitter, aStatus));
        	}
    	};
    }
    
    /**
     * Uses the SCHEDULED listener because it forwards every event kind, so any change triggers a
     * recount.
     */
    private FlowableOnSubscribe<Process> createFlowableOnSubscribe() {
    	return new FlowableOnSubscribe<Process>() {
    		public void subscribe(final @NonNull FlowableEmitter<Process> aEmitter) {
    			final ProcessListener listener = getProcessListener(aEmitter, ProcessStatus.SCHEDULED);
                processService.addProcessListener(listener);
            }
    	};
    }
    
    private Map<ProcessStatus, Long> getStatusCountsMap() {
    	final Map<ProcessStatus, Long> result = new HashMap<>();
    	result.put(ProcessStatus.ACTIVE, processService.getCount(ProcessStatus.ACTIVE));    	
    	result.put(ProcessStatus.TERMINATED, processService.getCount(ProcessStatus.TERMINATED));    	
    	result.put(ProcessStatus.SCHEDULED, processService.getCount(ProcessStatus.SCHEDULED));    	    	
    	
    	return result;    	
    }
	
	/**
	 * Must be set before any stream is requested; every stream method calls processService.
	 */
	public void setProcessService(ProcessService aService) {
		this.processService = aService;
	}

	/**
	 * Used only for initial loads, of query lists and of per-status caches.
	 */
	public void setProcessSearchService(ProcessSearchService aService) {
		this.searchService = aService;
	}

}
