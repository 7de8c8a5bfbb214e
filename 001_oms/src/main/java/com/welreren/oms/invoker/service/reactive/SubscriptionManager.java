/*
 * Tracks one client's live subscriptions to worker, process, system info and monitor streams, and
 * forwards each emitted item to a single message consumer as a "subscription" RemoteMessage tagged
 * with topic and subscription id. A caller first gets an id from getSubscriptionId, then passes
 * that id, the same topic and a parameter map to subscribe. subscribe opens the matching flowable
 * and stores its Disposable under the id, and unsubscribe and unsubscribeAll dispose and forget
 * those handles. The subscriptions map and the id counter are shared state, and the public methods
 * other than the constructor are synchronized on the instance, so they change under one lock.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.process.ProcessContainer;
import com.welreren.oms.invoker.service.process.ProcessSearchFilteringQuery;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.remote.RemoteMessage;
import com.welreren.oms.invoker.service.system.SystemMonitorData;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubscriptionManager {
    private static final Log log                = LogFactory.getLog("eoms.invoker.service.reactive.subscription-manager");
    private static final String                 SUB_PREFIX = "sub";

    private final WorkerReactiveService         workerReactiveService;
    private final ProcessReactiveService        processReactiveService;
    private final SystemInfoReactiveService     systemInfoReactiveService;
    private final SystemMonitorReactiveService  systemMonitorReactiveService;
    /**
     * Upper bound on stored subscriptions: subscribe refuses a new one once the map holds this
     * many, so with a limit of 20 the 21st call fails while the first 20 are still open.
     */
    private final int                           maxSubscriptionsCount;

    /**
     * Maps each subscription id to the Disposable returned by subscribing to the topic's flowable;
     * only subscribe adds entries, and only unsubscribe and unsubscribeAll remove them.
     */
    private final Map<String, Disposable>       subscriptions;
    private final Consumer<RemoteMessage>       messageConsumer;
    /**
     * Shared counter for the topics that get unique ids; each such call bumps it whatever the
     * topic, and as an int it wraps to negative values after Integer.MAX_VALUE.
     */
    private int                                 uidCnt         = 0;
    public SubscriptionManager(WorkerReactiveService aWorkerReactiveService,
                               ProcessReactiveService aProcessReactiveService,
                               SystemInfoReactiveService aSystemInfoReactiveService,
                               SystemMonitorReactiveService aSystemMonitorReactiveService,
                               Consumer<RemoteMessage> aMessageConsumer,
                               int aMaxSubscriptionsCount) {
        workerReactiveService       = aWorkerReactiveService;
        processReactiveService      = aProcessReactiveService;
        systemInfoReactiveService   = aSystemInfoReactiveService;
        systemMonitorReactiveService= aSystemMonitorReactiveService;
        maxSubscriptionsCount       = aMaxSubscriptionsCount;
        messageConsumer             = aMessageConsumer;
        subscriptions               = new HashMap<>();
    }

    /**
     * Builds the id a caller must pass to subscribe. workers, systemInfo and systemMonitorData get
     * a fixed id, so a second subscription to one of them in the same manager fails the duplicate
     * check in subscribe; the other topics append the counter. With a fresh manager, worker gives
     * sub-worker-0, then processes gives sub-processes-1, then processesSearch gives
     * sub-processes-search-2. An unknown topic throws IllegalArgumentException.
     */
    public synchronized String getSubscriptionId(String aTopic) {
        switch(aTopic) {
            case "workers":
                return SUB_PREFIX + "-" + aTopic;
            case "worker":
                return SUB_PREFIX + "-" + aTopic + "-" + (this.uidCnt++);
            case "systemInfo":
                return SUB_PREFIX + "-" + aTopic;
            case "systemMonitorData":
                return SUB_PREFIX + "-" + aTopic;
            case "processes":
                return SUB_PREFIX + "-" + aTopic + "-" + (this.uidCnt++);
            case "processesSearch":
                return SUB_PREFIX + "-processes-search-" + (this.uidCnt++);
            case "process":
                return SUB_PREFIX + "-" + aTopic + "-" + (this.uidCnt++);
            default:
                throw new IllegalArgumentException("unknown topic '"+aTopic+"'");
        }

    }

    /**
     * The limit check runs before the duplicate check, so a full manager reports the limit even
     * for a duplicate id. The id is not checked against the topic, so any string not yet in use is
     * accepted. Parameter errors (missing id, bad status, unparsable query) throw before any
     * flowable is subscribed, which leaves the map unchanged.
     */
    public synchronized void subscribe(String subscriptionId, String aTopic, Map<String, Object> aParams) {
        int subscriptionsCount = this.subscriptions.size();
        if(subscriptionsCount>=this.maxSubscriptionsCount) {
            throw new IllegalStateException("too many subscriptions["+subscriptionsCount+"], maximal value ["+this.maxSubscriptionsCount +"]");
        }
        if(this.subscriptions.containsKey(subscriptionId)) {
            throw new IllegalStateException("already existing subscription with id '"+subscriptionId+"'");
        }

        // Stays null for a topic with no case below, which makes the check after the switch reject
        // it.
        Disposable d = null;

        switch(aTopic) {
            case "worker": {
                // The id may be a number or any object whose toString parses as a long, for
                // example 17 or "17"; a missing or non-numeric value throws IllegalStateException.
                long workerId = getLongMandatory(aParams, "id");
                // Only an onNext handler is given to subscribe here and in the other cases; each
                // item is wrapped in a subscription message and handed to messageConsumer.
                d = this.workerReactiveService.getWorkerFlowable(workerId).subscribe(new Consumer<WorkerDescriptorContainer>() {
                    @Override
                    public void accept(WorkerDescriptorContainer aWorkerContainer) throws Exception {
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("worker", aWorkerContainer));
                    }
                });
                break;
            }
            case "workers": {
                d = this.workerReactiveService.getWorkersListFlowable().subscribe(new Consumer<List<WorkerDescriptor>>() {
                    @Override
                    public void accept(List<WorkerDescriptor> aWorkersList) throws Exception {
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("workers", aWorkersList));
                    }
                });
                break;
            }
            case "systemInfo": {
                d = this.systemInfoReactiveService.getSystemInfoFlowable().subscribe(new Consumer<SystemInfo>() {
                    @Override
                    public void accept(SystemInfo aSystemInfo) throws Exception {
                        // subscriptionsCount is read when each item arrives, not at subscribe
                        // time. If the flowable replays a stored value during subscribe, as the
                        // BehaviorProcessor in SystemInfoReactiveServiceImpl does, the first
                        // message is sent before the put at the end of this method and so counts
                        // one fewer.
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("subscriptionsCount", SubscriptionManager.this.subscriptions.size())
                                .with("systemInfo", aSystemInfo));
                    }
                });
                break;
            }
            case "systemMonitorData": {
                d = this.systemMonitorReactiveService.getSystemMonitorDataFlowable().subscribe(new Consumer<SystemMonitorData>() {
                    @Override
                    public void accept(SystemMonitorData aSystemMonitorData) throws Exception {
                        // Same counting behaviour as the systemInfo case.
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("subscriptionsCount", SubscriptionManager.this.subscriptions.size())
                                .with("systemMonitorData", aSystemMonitorData));
                    }
                });
                break;
            }
            case "process": {
                // Same id parsing and failure as the worker case.
                long processId = getLongMandatory(aParams, "id");
                d = this.processReactiveService.getProcessFlowable(processId).subscribe(new Consumer<ProcessContainer>() {
                    @Override
                    public void accept(ProcessContainer aProcessContainer) throws Exception {
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("process", aProcessContainer));
                    }
                });
                break;
            }
            case "processes": {
                // status is mandatory. Its text is upper-cased before the enum lookup, so the
                // lower-case name of an existing constant is accepted, and a name with no matching
                // constant makes valueOf throw IllegalArgumentException.
                String  statusString = getStringMandatory(aParams, "status");
                ProcessStatus status = ProcessStatus.valueOf(statusString.toUpperCase());
                // limit is optional: an absent or a non-numeric value both yield null, which
                // selects the overload without a limit, so a value like "1o" silently drops the
                // limit.
                Integer limit = getInt(aParams, "limit");
                Flowable<ProcessReactiveService.ProcessesByStatus> fl = (limit == null )
                        ? this.processReactiveService.getProcessListFlowable(status)
                        : this.processReactiveService.getProcessListFlowable(status, limit.intValue());
                d = fl.subscribe(new Consumer<ProcessReactiveService.ProcessesByStatus>() {
                    @Override
                    public void accept(ProcessReactiveService.ProcessesByStatus aProcesses) throws Exception {
                        // Each ProcessesByStatus item is split into the process list and the
                        // per-status counts under two separate keys.
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("processes", aProcesses.processes)
                                .with("status-counts", aProcesses.statusCounts));
                    }
                });
                break;
            }
            case "processesSearch": {
                Integer limit = getInt(aParams, "limit");
                // A null query, from an absent or blank query parameter, is passed on as is to the
                // service.
                ProcessSearchFilteringQuery q = getQuery(aParams);
                Flowable<List<com.welreren.oms.invoker.service.process.Process>> f = (limit==null)
                        ? this.processReactiveService.getProcessListFlowable(q)
                        : this.processReactiveService.getProcessListFlowable(q, limit.intValue());
                d = f.subscribe(new Consumer<List<com.welreren.oms.invoker.service.process.Process>>() {
                    @Override
                    public void accept(List<com.welreren.oms.invoker.service.process.Process> aProcesses) throws Exception {
                        SubscriptionManager.this.messageConsumer.accept(new RemoteMessage()
                                .withType("subscription")
                                .with("topic", aTopic)
                                .with("subscriptionId", subscriptionId)
                                .with("processes", aProcesses));
                    }
                });
                break;
            }
            default: break; // nothing to do;
        }
        // d is null here only for unknown topics, since each case above assigns the result of
        // subscribe.
        if(d==null) {
            throw new IllegalArgumentException("can't subscribe to unknown topic '"+aTopic+"'");
        }
        // Stored only after a successful subscribe, so a failing case adds nothing to the map.
        this.subscriptions.put(subscriptionId, d);
    }

    /**
     * Turns the query parameter into a filter on one process id. null or whitespace gives null, "
     * 42 " is trimmed and gives a query with ID 42, and anything Long.parseLong rejects, such as
     * "abc", becomes an IllegalArgumentException carrying the parse error.
     */
    private ProcessSearchFilteringQuery getQuery(Map<String, Object> aParams) {
        String queryString = getString(aParams, "query");
        if(queryString==null) {
            return null;
        }
        queryString = queryString.trim();
        if(queryString.length()==0) {
            return null;
        }

        try {
            ProcessSearchFilteringQuery q = new ProcessSearchFilteringQuery();
            q.setID(Long.parseLong(queryString));
            return q;
        } catch(Throwable t) {
            throw new IllegalArgumentException("can't parse query '"+queryString+"'", t);
        }
    }

    /**
     * The entry is removed before dispose, so the id is gone even if dispose throws. An unknown or
     * already removed id throws IllegalStateException, so a second unsubscribe of the same id
     * fails.
     */
    public synchronized void unsubscribe(String aSubscriptionId) {
        Disposable disposable = this.subscriptions.remove(aSubscriptionId);
        if(disposable==null) {
            throw new IllegalStateException("can't find subscription with id '"+aSubscriptionId+"'");
        }
        disposable.dispose();
    }

    /**
     * Disposes each stored handle and then empties the map, after which fixed ids such as
     * sub-workers can be subscribed again.
     */
    public synchronized void unsubscribeAll() {
        for(Disposable d : this.subscriptions.values()) {
            d.dispose();
        }
        this.subscriptions.clear();
    }


    /**
     * Any value is converted with toString, so a numeric 5 becomes "5"; only a missing key or a
     * null value gives null.
     */
    private String getString(Map<String, Object> aMap, String aKey) {
        Object result = aMap.get(aKey);
        return (result==null) ? null : result.toString();
    }
    /**
     * Throws IllegalStateException, not IllegalArgumentException, when the key is missing or its
     * value is null.
     */
    private String getStringMandatory(Map<String, Object> aMap, String aKey) throws IllegalStateException {
        String result = getString(aMap, aKey);
        if(result == null) {
            throw new IllegalStateException("string with key["+aKey+"] is required");
        }
        return result;
    }
    /**
     * A missing key makes result null and toString throw; that and any parse failure are caught,
     * so null means absent or unparsable. For example, "12" gives 12 and "12.5" gives null.
     */
    private Integer getInt(Map<String, Object> aMap, String aKey) {
        Object result = aMap.get(aKey);
        try {
            return Integer.parseInt(result.toString());
        } catch(Throwable t) {
            return null;
        }
    }

    /**
     * Same rules as getInt over the long range, so "3000000000" parses here but gives null in
     * getInt.
     */
    private Long getLong(Map<String, Object> aMap, String aKey) {
        Object result = aMap.get(aKey);
        try {
            return Long.parseLong(result.toString());
        } catch(Throwable t) {
            return null;
        }
    }

    /**
     * Unboxes after the null check, so callers always get a primitive long.
     */
    private long getLongMandatory(Map<String, Object> aMap, String aKey) throws IllegalStateException {
        Long result = getLong(aMap, aKey);
        if(result == null) {
            throw new IllegalStateException("long with key["+aKey+"] is required");
        }
        return result;
    }

}
