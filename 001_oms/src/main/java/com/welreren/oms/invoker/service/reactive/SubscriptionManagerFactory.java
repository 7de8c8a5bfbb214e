/*
 * Holds the reactive services and the subscription limit as settable configuration, and builds a
 * new SubscriptionManager for each message consumer from their current values. The setters must
 * run before getSubscriptionManager, because each manager takes the references at construction; a
 * service left unset is passed as null.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.remote.RemoteMessage;

import io.reactivex.functions.Consumer;

public class SubscriptionManagerFactory {

    /**
     * Default limit of 20 per manager. Each manager built here has its own map, so the limit
     * counts one consumer's subscriptions, not a global total.
     */
    private int                         maxSubscriptionsCount = 20;


    private WorkerReactiveService       workerReactiveService;
    private ProcessReactiveService      processReactiveService;
    private SystemInfoReactiveService   systemInfoReactiveService;
    private SystemMonitorReactiveService systemMonitorReactiveService;

    public SubscriptionManager getSubscriptionManager(Consumer<RemoteMessage> aMessageConsumer) {
        return new SubscriptionManager(this.workerReactiveService,
                this.processReactiveService,
                this.systemInfoReactiveService,
                this.systemMonitorReactiveService,
                aMessageConsumer,
                this.maxSubscriptionsCount);
    }


    public void setWorkerReactiveService(WorkerReactiveService aService) {
        this.workerReactiveService = aService;
    }

    public void setProcessReactiveService(ProcessReactiveService aService) {
        this.processReactiveService = aService;
    }

    public void setSystemInfoReactiveService(SystemInfoReactiveService aService) {
        this.systemInfoReactiveService = aService;
    }

    public void setSystemMonitorReactiveService(SystemMonitorReactiveService aService) {
        this.systemMonitorReactiveService = aService;
    }

    public void setMaxSubscriptionsCount(int aMaxSubscriptionsCount) {
        this.maxSubscriptionsCount = aMaxSubscriptionsCount;
    }
}
