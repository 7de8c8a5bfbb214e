/*
 * Exposes system monitor data as one lazily built shared stream, sampled so subscribers get at
 * most one value per half second. The first synchronized call wires a listener-backed Flowable
 * into a BehaviorProcessor and seeds it with the current data; later calls return that same
 * processor.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.system.SystemMonitorData;
import com.welreren.oms.invoker.service.system.SystemMonitorService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class SystemMonitorReactiveServiceImpl implements SystemMonitorReactiveService {
    private static final Log            log = LogFactory.getLog("eoms.invoker.reactive.system-monitor-service");
    /**
     * Sampling window for throttleLast. With updates at 100, 200 and 450 ms into a window, only
     * the 450 ms value is emitted when the 500 ms window closes; a window with no update emits
     * nothing.
     */
    private static final int            INTERVAL_DURATION_MS = 500;

    private SystemMonitorService                    systemMonitorService;
    private BehaviorProcessor<SystemMonitorData>    systemMonitorDataFlowable;

    @NotNull
    @Override
    public synchronized Flowable<SystemMonitorData> getSystemMonitorDataFlowable() {
        if(systemMonitorDataFlowable==null) {
            systemMonitorDataFlowable = BehaviorProcessor.create();
            Flowable
                    .create(createFlowableOnSubscribe(), BackpressureStrategy.LATEST)
                    .throttleLast(INTERVAL_DURATION_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe(this.systemMonitorDataFlowable);
            // The seed bypasses throttling and is pushed from the caller's thread. A null result
            // is skipped, which leaves new subscribers without a value until the first throttled
            // update.
            SystemMonitorData monitorData = this.systemMonitorService.getMonitorData();
            if(monitorData!=null) {  systemMonitorDataFlowable.onNext(monitorData);  }
        }
        return systemMonitorDataFlowable;
    }

    private FlowableOnSubscribe<SystemMonitorData> createFlowableOnSubscribe() {
        return new FlowableOnSubscribe<SystemMonitorData>() {
            @Override
            public void subscribe(@NotNull final FlowableEmitter<SystemMonitorData> aEmitter) {
                SystemMonitorReactiveServiceImpl.this.systemMonitorService.addListener(new SystemMonitorService.Listener() {
                    @Override
                    public void onDataUpdated(@NonNull SystemMonitorData aSystemMonitorData) {
                        aEmitter.onNext(aSystemMonitorData);
                    }
                });
            }
        };
    }

    public void setSystemMonitorService(SystemMonitorService aService) {
        this.systemMonitorService = aService;
    }
}
