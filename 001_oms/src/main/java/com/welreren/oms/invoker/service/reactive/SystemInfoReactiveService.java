package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.info.SystemInfo;

import io.reactivex.Flowable;

/**
 * Source of the "systemInfo" topic served by SubscriptionManager.
 */
public interface SystemInfoReactiveService  {
    /**
     * get flowable of system info. May contain only last appeared data.
     * @return flowable instance
     */
    Flowable<SystemInfo> getSystemInfoFlowable();
}
