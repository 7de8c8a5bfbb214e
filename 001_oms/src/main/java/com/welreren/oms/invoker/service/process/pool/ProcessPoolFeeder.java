/*
 * Marks a task that fills a process pool; it adds nothing to Runnable.
 */
package com.welreren.oms.invoker.service.process.pool;

public interface ProcessPoolFeeder 
extends Runnable {

}
