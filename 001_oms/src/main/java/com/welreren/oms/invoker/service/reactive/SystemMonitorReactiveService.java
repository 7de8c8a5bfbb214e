/*
 * Declares the single stream of system monitor data that subscribers receive.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.system.SystemMonitorData;

import io.reactivex.Flowable;

public interface SystemMonitorReactiveService {
    Flowable<SystemMonitorData> getSystemMonitorDataFlowable();
}
