/*
 * Matches processes to worker capabilities by a process name and a group read from property maps.
 * Both values are lower-cased and trimmed, and a missing value becomes the wildcard *.
 */
package com.welreren.oms.invoker.service.process;

import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkerCapability;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ProcessMatcherUtil {
   
   public static String PROCESS_NAME_KEY = "eoms.process";
   
   public static String PROCESS_GROUP_KEY = "eoms.process.group";

   /**
    * A present value that is not a String fails the cast. A null map acts like an empty one.
    */
   private static String getValue(Map<?, ?> aProperties, String aKey) {
      String value = aProperties != null ? (String) aProperties.get(aKey) : null;
      value = value != null ? value.toLowerCase().trim() : null;
      return value;
   }
   
   public static String getProcessName(Map<?, ?> aProperties) {
      String name = getValue(aProperties, PROCESS_NAME_KEY);
      return name == null ? "*" : name;
   }
   
   public static String getProcessGroupName(Map<?, ?> aProperties) {
      String name = getValue(aProperties, PROCESS_GROUP_KEY);
      return name == null ? "*" : name;
   }
   
   /**
    * Joins name and group with a dot: empty properties give *.*, and a name of " Import " alone
    * gives import.*.
    */
   public static String getProcessKey(Map<?, ?> aProperties) {
      return getProcessName(aProperties) + "." + getProcessGroupName(aProperties);
   }
   
   /**
    * Returns the first capability, in request order, that accepts the process, or null if none
    * does. Capabilities without properties are skipped.
    */
   public static WorkerCapability match(WorkRequest aRequest, Process aProcess) {
      WorkerCapability result = null;
      String processName = getProcessName(aProcess.getProperties());
      String processGroupName = getProcessGroupName(aProcess.getProperties());
      Iterator<WorkerCapability> it = aRequest.getCapabilities().iterator();
      while (it.hasNext() && result == null) {
         WorkerCapability next = it.next();
         Properties properties = next.getProperties();
         if (properties != null) {
            String capabilityProcessName = getProcessName(properties);
            String capabilityProcessGroupName = getProcessGroupName(properties);
            // A capability field accepts the process when it is * or equals the process value. For
            // a process named import with no group, a capability import.* matches, but *.billing
            // does not.
            if ((!"*".equals(capabilityProcessName) && !processName.equals(capabilityProcessName)) 
              || (!"*".equals(capabilityProcessGroupName) && !processGroupName.equals(capabilityProcessGroupName))) {
               continue;
            } else {
               result = next;
            }
         }
      }
      return result;
   }

}
