/*
 * Hands out IDs by counting through blocks reserved in the database. start reads the block length
 * from systemDAO.interval() and reserves the first block through systemDAO.next() in a new
 * serializable transaction. next then counts through the half-open range [low, top) and reserves
 * another block of the same length when it is used up. The processing-on-hold flag is held here
 * and its changes are pushed to listeners, whose list only exists once start has run.
 */
package com.welreren.oms.invoker.service.system;

import com.welreren.oms.invoker.service.info.RuntimeInfoQuery;
import com.welreren.serno.DevNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/** ID generator service implementation; also checks the product serial number on start. */
public class SystemServiceImpl implements SystemService
{
  /** Logger. */
  private Log log = LogFactory.getLog("eoms.invoker.system-service");

  /** Transaction manager. */
  private AbstractPlatformTransactionManager txManager;

  /** OMS DAO. */
  private SystemDAO systemDAO;

  /** Current range low boundary. */
  private long low;
  /** Current range top boundary. */
  private long top;
  /** Current range length. */
  private long interval;
  /** Processing on hold flag. */
  private volatile boolean processingOnHold;
  /** Product serial number string. */
  private String serialNumber = "";
  /** List of listeners. */
  private List<Listener> listeners;

  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }

  /**
   * Reserves the first block and clears the hold flag inside one transaction, then validates the
   * serial number; a failed check logs the reason and ends the JVM with exit status 1, while an
   * unrecognised check code throws IllegalStateException.
   */
  public void start() throws Exception
  {
    synchronized(this) {
      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      // REQUIRES_NEW with SERIALIZABLE isolation runs the reservation in its own transaction,
      // separate from any the caller may hold.
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
      def.setIsolationLevel(Isolation.SERIALIZABLE.value());
      def.setReadOnly(false);

      TransactionStatus status = txManager.getTransaction(def);

      long newLow, newTop;

      try {
        interval = systemDAO.interval();
        newLow = systemDAO.next();
        newTop = newLow + interval;
        processingOnHold = false;

        txManager.commit(status);
      } catch (Exception e) {
        // On failure the transaction is rolled back and the exception rethrown, leaving low and
        // top as they were.
        txManager.rollback(status);
        throw e;
      }

      // The range is only adopted after a successful commit. Example: interval 100 and next()
      // returning 500 give low 500 and top 600.
      low = newLow;
      top = newTop;
    }

    // Created here rather than at declaration, so addListener and removeListener require start to
    // have run.
    listeners = new ArrayList<>();

    // Reads the core version property from the build.properties resource; a missing key gives
    // null.
    String version = (String) new RuntimeInfoQuery.VersionPropertiesLoader("eoms.core.version", "com/welreren/oms/invoker/build.properties").getProperties().getOrDefault("eoms.core.version", null);

    log.info("starting EOMS v." + version + ", checking serial number...");

    String error = null;
    if (this.serialNumber.isEmpty())
      error = "serial number is not specified";
    else {
      DevNull dn = new DevNull();

      // The returned code selects the outcome below; only code 0 leads on to the product and
      // version checks.
      int check = dn.set(this.serialNumber, "");
      switch (check) {
        case 0:
          if (dn.getProductID() != 13) // EOMS product ID
            error = "serial number belongs to another product";
          else {
            // Only the first two dot-separated parts are compared: version 3.2.1 splits into 3, 2,
            // 1 and matches a serial with major 3 and minor 2, while a version without a dot is
            // rejected.
            List<String> details = Arrays.asList(version.split("\\."));
            if (details.size() > 1) {
              if (!details.get(0).equals(String.valueOf(dn.getMajorVersion())) || !details.get(1).equals(String.valueOf(dn.getMinorVersion())))
                error = "serial number belongs to another version of the product /" + version;
            }
            else
              error = "can't parse version number '" + version + "'";
          }
          break;
        case 1:
          error = "invalid serial number syntax";
          break;
        case 2:
          error = "serial number security error";
          break;
        case 3:
          error = "serial number is expired";
          break;
        case 4:
          error = "this serial number was already used";
          break;
        default:
          throw new IllegalStateException("unknown serial number check result code '" + check + "'");
      }
    }

    if (error != null) {
      log.error(error + ", shutting down...");
      // Halts the whole JVM, not just this service, so nothing after start gets to run.
      System.exit(1);
    }
    else
      log.info("started: low[" + this.low + "] top[" + this.top + "] interval[" + this.interval + "] processing-on-hold[" + this.processingOnHold + "]");
  }

  public void stop()
  {
    log.info("stopped");
  }

  public void setSystemDAO(SystemDAO aSystemDAO) {
    this.systemDAO = aSystemDAO;
  }

  public void setSerialNumber(String aSerialNumber) {
    this.serialNumber = aSerialNumber;
  }

  @Override
  public long next() throws SystemServiceException
  {
    try {
      // Block replacement and the increment both happen under this lock, so two concurrent callers
      // can't receive the same value from a block.
      synchronized(this) {
        if (low == top) {
          DefaultTransactionDefinition def = new DefaultTransactionDefinition();
          def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
          def.setIsolationLevel(Isolation.SERIALIZABLE.value());
          def.setReadOnly(false);

          TransactionStatus status = txManager.getTransaction(def);

          long newLow, newTop;

          try {
            newLow = systemDAO.next();
            newTop = newLow + interval;

            txManager.commit(status);
          } catch (Exception e) {
            txManager.rollback(status);
            throw e;
          }

          low = newLow;
          top = newTop;
        }

        return low++;
      }
    }
    catch (SystemServiceException e) {
      throw e;
    }
    catch(Throwable t) {
      throw new SystemServiceException("can not generate next ID", t);
    }
  }

  @Override
  public boolean isProcessingOnHold() {
    // Read without locking; the volatile field makes the latest write visible to this thread.
    return processingOnHold;
  }

  @Override
  public void setProcessingOnHold(boolean aOnHold)
  {
    List<Listener> snapshot;
    synchronized(this) {
      log.info("processing-on-hold[" + this.processingOnHold + "] -> processing-on-hold[" + aOnHold + "]");

      this.processingOnHold = aOnHold;

      snapshot = new ArrayList<>(listeners);
    }

    for(Listener listener : snapshot)
      listener.processingHoldUpdated(aOnHold);
  }

  @Override
  public synchronized void addListener(Listener aListener)
  {
    // Duplicates are ignored, so a listener is notified once per change.
    if (!listeners.contains(aListener))
      listeners.add(aListener);
  }

  @Override
  public synchronized void removeListener(Listener aListener)
  {
    if (listeners.contains(aListener))
      listeners.remove(aListener);
  }
}
