package com.welreren.oms.invoker.service.system;

/**
 * Storage of the ID generator: the block length and the next free ID.
 */
public interface SystemDAO {
  /** Block length handed out by next(). */
  long interval() throws Exception;

  /** Returns the next free ID and advances it by the interval. */
  long next() throws Exception;
}
