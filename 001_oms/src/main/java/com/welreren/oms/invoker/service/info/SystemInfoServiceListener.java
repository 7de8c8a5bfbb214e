/*
 * Callback that receives the SystemInfo each time the info service publishes one.
 */
package com.welreren.oms.invoker.service.info;

public interface SystemInfoServiceListener {

  void updated(SystemInfo aInfo);

}
