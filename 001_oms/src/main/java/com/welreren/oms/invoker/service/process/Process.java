/*
 * Holds one process record: creation, start, expiry and termination times, a priority, a list of
 * resources, a free-form property map, a status and a worker. equals and hashCode look only at the
 * ID, so two records with the same ID are equal whatever their other fields. The consumer ID is
 * kept in the property map rather than in a field of its own.
 */
package com.welreren.oms.invoker.service.process;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Process
      implements Serializable {

   private static final long serialVersionUID = 1L;
   
   /**
    * Property key for the consumer ID. When the key is absent, getConsumerID falls back to the
    * worker.
    */
   private final static String CONSUMER_ID_KEY = "consumer.id";

   private Long id;

   private Date created;

   private Date started;

   private Date expires;

   private Date terminated;

   private Integer priority;

   private List<ProcessResource> resources;

   private Map properties;

   private ProcessStatus status;

   private Long worker;

   public Long getWorker() {
      return worker;
   }


   public void setWorker(Long aWorker) {
      this.worker = aWorker;
   }


   public Long getConsumerID() {
      // A value stored under the key that is not a Long fails this cast with ClassCastException.
      Object id = getProperties().get(CONSUMER_ID_KEY);
      return id == null ? getWorker() : (Long) id;
   }

   public void setConsumerID(Long aConsumerID) {
      getProperties().put(CONSUMER_ID_KEY, aConsumerID);
   }

   public ProcessStatus getStatus() {
      return status;
   }

   public void setStatus(ProcessStatus aStatus) {
      this.status = aStatus;
   }

   public Long getID() {
      return id;
   }

   public void setID(Long aID) {
      this.id = aID;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date aCreated) {
      this.created = aCreated;
   }

   public Date getStarted() {
      return started;
   }

   public void setStarted(Date aStarted) {
      this.started = aStarted;
   }

   public Date getExpires() {
      return expires;
   }

   public void setExpires(Date aExpires) {
      this.expires = aExpires;
   }

   public List<ProcessResource> getResources() {
      return resources;
   }

   public void setResources(List<ProcessResource> aResources) {
      this.resources = aResources;
   }

   public Date getTerminated() {
      return terminated;
   }

   public void setTerminated(Date aTerminated) {
      this.terminated = aTerminated;
   }


   public Integer getPriority() {
      return priority;
   }


   public void setPriority(Integer aPriority) {
      this.priority = aPriority;
   }


   @SuppressWarnings("rawtypes")
   public Map getProperties() {
      // The map is created on demand, so this never returns null, even after setProperties(null).
      if (properties == null) {
         properties = new HashMap();
      }
      return properties;
   }

   @SuppressWarnings("rawtypes")
   public void setProperties(Map aProperties) {
      properties = aProperties;
   }


   /**
    * Gets true if compared object is the same.
    * 
    * @return true if compared object is the same
    */
   public boolean equals(Object aOther) {
      if (!(aOther instanceof Process)) {
         return false;
      } else {
         Process p = (Process) aOther;
         // Two processes that both lack an ID count as equal.
         return id == null ? p.id == null : id.equals(p.id);
      }
   }

   /**
    * Gets hash code value.
    * 
    * @return hash code value
    */
   public int hashCode() {
      // A null ID hashes like 0, giving 611. ID 5 gives 611 + (5 ^ 0) = 616.
      long value = id == null ? 0 : id.longValue();
      return 611 + (int) (value ^ (value >> 32));
   }
   
}
