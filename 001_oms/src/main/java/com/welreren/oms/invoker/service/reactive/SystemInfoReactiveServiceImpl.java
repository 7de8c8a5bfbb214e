/*
 * Exposes system info as one shared hot stream built lazily on first request. The first call
 * creates a BehaviorProcessor, subscribes it to a Flowable that registers a listener on
 * SystemInfoService, and seeds it with the current info. Later calls return the same processor, so
 * each subscriber sees the latest value first and then the filtered updates delivered on the
 * single scheduler. systemInfoService must be set before the first call.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.info.SystemInfo;
import com.welreren.oms.invoker.service.info.SystemInfoService;
import com.welreren.oms.invoker.service.info.SystemInfoServiceException;
import com.welreren.oms.invoker.service.info.SystemInfoServiceListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiPredicate;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemInfoReactiveServiceImpl implements SystemInfoReactiveService {
    private static final Log log = LogFactory.getLog("eoms.invoker.reactive.system-info-service");
    private SystemInfoService systemInfoService;

    private BehaviorProcessor<SystemInfo> systemInfoFlowable;

    @Override
    public synchronized Flowable<SystemInfo> getSystemInfoFlowable() {
        // The synchronized method together with this null check means the pipeline and its
        // listener are set up once per instance.
        if (this.systemInfoFlowable == null) {
            // keeps the last emitted system info for new subscribers
            this.systemInfoFlowable = BehaviorProcessor.create();
            // feed listener updates into the processor, skipping unchanged data
            Flowable
                    .create(createFlowableOnSubscribe(), BackpressureStrategy.LATEST)
                    .distinctUntilChanged(new BiPredicate<SystemInfo, SystemInfo>() {
                        @Override
                        public boolean test(@NonNull SystemInfo aFirst, @NonNull SystemInfo aSecond) {
                            // Returning true marks the pair as equal and drops the second item.
                            // That happens only for two different objects with the same onHold,
                            // processes and processesScheduled, so the same instance sent twice
                            // passes through.
                            return      aFirst!=aSecond
                                    &&  aFirst.getOnHold() == aSecond.getOnHold()
                                    &&  aFirst.getProcesses().equals(aSecond.getProcesses())
                                    &&  aFirst.getProcessesScheduled().equals(aSecond.getProcessesScheduled());
                        }
                    })
                    .observeOn(Schedulers.single())
                    .subscribe(this.systemInfoFlowable);
            // The seed goes straight into the processor from the calling thread, bypassing the
            // duplicate filter and the single scheduler. If loading fails, the error is only
            // logged and subscribers get nothing until the listener fires.
            try {
                this.systemInfoFlowable.onNext(this.systemInfoService.getSystemInfo());
            } catch (SystemInfoServiceException e) {
                log.error("can't load initial data", e);
            }
        }

        return this.systemInfoFlowable;
    }

    private FlowableOnSubscribe<SystemInfo> createFlowableOnSubscribe() {
        return new FlowableOnSubscribe<SystemInfo>() {
            @Override
            public void subscribe(@NonNull final FlowableEmitter<SystemInfo> aEmitter) {
                log.info("adding systemInfo listener");
                SystemInfoReactiveServiceImpl.this.systemInfoService.addListener(new SystemInfoServiceListener() {
                    @Override
                    public void updated(SystemInfo aSystemInfo) {
                        aEmitter.onNext(aSystemInfo);
                    }
                });
            }
        };
    }

    public void setSystemInfoService(SystemInfoService aService) {
        this.systemInfoService = aService;
    }
}
