/*
 * Publishes worker state from the WorkerRegistry as RxJava Flowables that are driven by registry
 * listener events. Each call for a single worker builds its own BehaviorProcessor. That processor
 * is seeded from the registry and fed by a throttled upstream whose listener reacts only to that
 * worker's ID, and the upstream is disposed once its last subscriber leaves. The list of all
 * workers is built once, lazily, and shared: every registry event triggers a fresh read of the
 * whole list. Both pipelines keep at most the last event in each 5-second window on the io
 * scheduler and deliver on the single scheduler.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.process.ActiveProcessDAO;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
import com.welreren.oms.invoker.service.worker.WorkerRegistry;
import com.welreren.oms.invoker.service.worker.WorkerRegistryException;
import com.welreren.oms.invoker.service.worker.WorkerRegistryListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkerReactiveServiceImpl implements WorkerReactiveService {

    private static Log log = LogFactory.getLog("eoms.invoker.reactive.worker-service");

    private WorkerRegistry workerRegistry;
    private ActiveProcessDAO activeProcessDAO;

    /**
     * Created on the first getWorkersListFlowable call and then returned to every caller. The list
     * mapper also reads its current value as a fallback.
     */
    private BehaviorProcessor<List<WorkerDescriptor>> workersListFlowable;

    @Override
    public synchronized Flowable<WorkerDescriptorContainer> getWorkerFlowable(long aWorkerID) {
        // A BehaviorProcessor replays its latest container to each new subscriber, so a late
        // subscriber gets the current worker state at once instead of waiting for the next event.
        final BehaviorProcessor<WorkerDescriptorContainer> containerFlowable = BehaviorProcessor.create();

        // Subscribing here runs the onSubscribe at once, so the registry listener is attached
        // before any caller subscribes. LATEST keeps only the newest event when downstream lags.
        // throttleLast forwards the last event of each 5-second window, so three updates within 2
        // seconds yield one container. observeOn(single) serialises the onNext calls into the
        // processor.
        final Disposable upstream = Flowable.create(createFlowableOnSubscribe(aWorkerID), BackpressureStrategy.LATEST)
                .throttleLast(5, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(new Consumer<WorkerDescriptorContainer>() {

                    @Override
                    public void accept(WorkerDescriptorContainer aContainer) throws Exception {
                        containerFlowable.onNext(aContainer);
                    }

                });

        try {
            // Seeds the processor. If getByID throws, there is no initial value and subscribers
            // see nothing until the first matching registry event.
            containerFlowable.onNext(getWorkerDescriptorContainer(workerRegistry.getByID(aWorkerID)));
        } catch (WorkerRegistryException e) {
            log.error("can't load initial data", e);
        }

        return containerFlowable.doFinally(new Action() {

            @Override
            public void run() throws Exception {
                // The registry listener and the throttle stop once the last subscriber has gone.
                if (!containerFlowable.hasSubscribers()) {
                    upstream.dispose();
                }
            }

        });
    }

    /**
     * Wraps a descriptor together with its active processes. For a null descriptor, setProcesses
     * is never called. Any DAO failure becomes an empty process list, so the stream never errors
     * from here.
     */
    private WorkerDescriptorContainer getWorkerDescriptorContainer(WorkerDescriptor aWorker) {
        WorkerDescriptorContainer container = new WorkerDescriptorContainer();
        container.setWorkerDescriptor(aWorker);
        if (container.getWorkerDescriptor() != null) {
            try {
                container.setProcesses(activeProcessDAO.selectByWorker(aWorker.getID()));
            } catch (Exception e) {
                container.setProcesses(new ArrayList<>());
            }
        }

        return container;
    }

    /**
     * The Disposable installed on the emitter is what upstream.dispose() reaches: disposing it
     * removes the listener from the registry. isDisposed asks the registry whether the listener is
     * still present.
     */
    private FlowableOnSubscribe<WorkerDescriptorContainer> createFlowableOnSubscribe(final long aWorkerID) {
        return new FlowableOnSubscribe<WorkerDescriptorContainer>() {

            @Override
            public void subscribe(FlowableEmitter<WorkerDescriptorContainer> aEmitter) throws Exception {
                final WorkerRegistryListener listener = createWorkerListener(aEmitter, aWorkerID);
                workerRegistry.addListener(listener);
                aEmitter.setDisposable(new Disposable() {

                    @Override
                    public boolean isDisposed() {
                        return !workerRegistry.hasListener(listener);
                    }

                    @Override
                    public void dispose() {
                        workerRegistry.removeListener(listener);
                    }

                });
            }

        };
    }


    /**
     * The container, including its DAO query, is built on the thread that fires the registry event
     * and before throttling. Every matching event therefore costs one process lookup, even when
     * throttleLast later drops it. Unregistration emits a container like any other event and does
     * not complete the stream.
     */
    private WorkerRegistryListener createWorkerListener(final FlowableEmitter<WorkerDescriptorContainer> aEmitter, final long aWorkerID) {
        return new WorkerRegistryListener() {

            @Override
            public void workerRegistered(WorkerDescriptor aDescriptor) {
                if (aDescriptor.getID() == aWorkerID) {
                    aEmitter.onNext(getWorkerDescriptorContainer(aDescriptor));
                }
            }

            @Override
            public void workerUpdated(WorkerDescriptor aDescriptor) {
                if (aDescriptor.getID() == aWorkerID) {
                    aEmitter.onNext(getWorkerDescriptorContainer(aDescriptor));
                }
            }

            @Override
            public void workerUnregistered(WorkerDescriptor aDescriptor) {
                if (aDescriptor.getID() == aWorkerID) {
                    aEmitter.onNext(getWorkerDescriptorContainer(aDescriptor));
                }
            }

        };
    }

    @Override
    public synchronized Flowable<List<WorkerDescriptor>> getWorkersListFlowable() {
        // The synchronized method together with this null check creates the shared processor, its
        // upstream and the initial read exactly once.
        if (workersListFlowable == null) {
            workersListFlowable = BehaviorProcessor.create();

            // The mapper runs after the throttle, so the registry is read at most once per
            // 5-second window no matter how many events arrive.
            Flowable.create(createFlowableOnSubscribe(), BackpressureStrategy.LATEST)
                    .throttleLast(5, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(Schedulers.single())
                    .map(createListMapper())
                    .subscribe(workersListFlowable);

            try {
                // If this read fails, the first list arrives only after a registry event, and the
                // mapper then has no previous value to fall back on.
                workersListFlowable.onNext(workerRegistry.getAll());
            } catch (WorkerRegistryException e) {
                log.error("can't load initial data", e);
            }
        }

        return workersListFlowable;
    }

    private FlowableOnSubscribe<WorkerDescriptor> createFlowableOnSubscribe() {
        return new FlowableOnSubscribe<WorkerDescriptor>() {

            @Override
            public void subscribe(final FlowableEmitter<WorkerDescriptor> aEmitter) throws Exception {
                workerRegistry.addListener(createWorkerListListener(aEmitter));
            }

        };
    }

    /**
     * The event's descriptor is ignored. Each emission is the full list read fresh from the
     * registry, or the last known list when that read fails.
     */
    private Function<WorkerDescriptor, List<WorkerDescriptor>> createListMapper() {
        return new Function<WorkerDescriptor, List<WorkerDescriptor>>() {

            @Override
            public List<WorkerDescriptor> apply(WorkerDescriptor aDescriptor) throws Exception {
                // This starts from the last published list, so a failed getAll repeats it. If
                // nothing was ever published, an empty list is returned.
                List<WorkerDescriptor> list = workersListFlowable.getValue();
                try {
                    list = workerRegistry.getAll();
                } catch (WorkerRegistryException e) {
                    log.info("can't load list or workers -> ", e);
                }

                return list != null ? list : new ArrayList<WorkerDescriptor>();
            }
        };
    }

    /**
     * Forwards every event with no ID filter. The descriptor serves only as a trigger, since the
     * mapper discards it.
     */
    private WorkerRegistryListener createWorkerListListener(final FlowableEmitter<WorkerDescriptor> aEmitter) {
        return new WorkerRegistryListener() {

            @Override
            public void workerRegistered(WorkerDescriptor aDescriptor) {
                aEmitter.onNext(aDescriptor);
            }

            @Override
            public void workerUpdated(WorkerDescriptor aDescriptor) {
                aEmitter.onNext(aDescriptor);
            }

            @Override
            public void workerUnregistered(WorkerDescriptor aDescriptor) {
                aEmitter.onNext(aDescriptor);
            }

        };
    }

    /**
     * Used directly by both flowable methods, so it must be set before either one is called.
     */
    public void setWorkerRegistry(WorkerRegistry aRegistry) {
        workerRegistry = aRegistry;
    }

    /**
     * Must be set before the first container is built. Any exception from the DAO is absorbed into
     * an empty process list.
     */
    public void setActiveProcessDAO(ActiveProcessDAO aActiveProcessDAO) {
        activeProcessDAO = aActiveProcessDAO;
    }

}
