/*
 * Declares worker streams: one flowable per worker id carrying its descriptor container, and one
 * carrying the full worker descriptor list.
 */
package com.welreren.oms.invoker.service.reactive;

import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;

import io.reactivex.Flowable;

import java.util.List;

public interface WorkerReactiveService {

    Flowable<WorkerDescriptorContainer> getWorkerFlowable(long aWorkerId);
    Flowable<List<WorkerDescriptor>> getWorkersListFlowable();
}
