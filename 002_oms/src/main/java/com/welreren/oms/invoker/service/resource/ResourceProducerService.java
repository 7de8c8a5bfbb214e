package com.welreren.oms.invoker.service.resource;

import org.jetbrains.annotations.NotNull;

/**
 * Factory provides access to producers of local and global resources suitable to use in jobs/api-s to store effective
 * storage of produced data (like files, images, compound containers etc).
 */
public interface ResourceProducerService {
    /*
     * activates service
     */
    public void start();

    /*
     * deactivates service and release all resources
     */
    public void stop();

    /**
     * Creates and allocate producer to use in job
     * 
     * @param aHints
     *            properties which controls how it will be created
     * @return producer with resource that should be involved in transaction - consumption or production
     */
    @NotNull
    public ResourceProducer createProducer(@NotNull ResourceProducerHints aHints);

    /**
     * Creates resource-producer service descriptor for purposes of distributed resource processing
     * 
     * @return descriptor ready to serialization
     */
    @NotNull
    public ResourceProducerServiceDescriptor createProducerServiceDescriptor();
}
