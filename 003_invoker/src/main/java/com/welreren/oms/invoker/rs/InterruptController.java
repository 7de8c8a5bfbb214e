package com.welreren.oms.invoker.rs;

/**
 * Objects implementing interface may be invoked between downloading
 * bundle files in order to determine if the thread should be interrupted.
 * Implementations to this interface should be threadsafe.
 */
public interface InterruptController {
  /**
   * Never asks for an interruption, so downloads always run to completion.
   */
  InterruptController NONE = () -> false;

  /**
   * This method is periodically called by the BundleFetcher download
   * processing to determine if the thread should be interrupted.
   *
   * @return True, if the current thread should be interrupted.
   */
  public boolean isInterrupted();
}
