/*
 * Each call to run passes the DAO a cutoff date a configured number of hours before now, to delete
 * terminated processes by that date. The delete runs in its own serializable, writable
 * transaction, committed on success and rolled back on failure. Failures are logged rather than
 * thrown, so whatever schedules run sees no exception. The transaction manager and DAO must be set
 * before run.
 */
package com.welreren.oms.invoker.service.process;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Collects terminated processes.
 */
public class TerminatedProcessCollector implements Runnable
{
    private static final Log log = LogFactory.getLog("eoms.invoker.terminated-process-collector");

    private AbstractPlatformTransactionManager txManager;
    private TerminatedProcessDAO terminatedDAO;

    /**
     * Kept as zero or a negative offset in hours; left at 0, the cutoff is the current time.
     */
    private int hours;

    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
    {
        this.txManager = aTxManager;
    }

    public void setTerminatedDAO(TerminatedProcessDAO aTerminatedDAO)
    {
        this.terminatedDAO = aTerminatedDAO;
    }

    public void setHours(int aHours)
    {
        // The sign is dropped, so 24 and -24 both mean 24 hours back.
        this.hours = -Math.abs(aHours);
    }

    public void start()
    {
        log.info("started");
    }

    public void stop()
    {
        log.info("stopped");
    }

    public void run()
    {
        try
        {
            DefaultTransactionDefinition def = new DefaultTransactionDefinition();
            // REQUIRES_NEW suspends any transaction already bound to the calling thread, so the
            // delete commits or rolls back on its own.
            def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            def.setIsolationLevel(Isolation.SERIALIZABLE.value());
            def.setReadOnly(false);

            TransactionStatus status = txManager.getTransaction(def);

            try
            {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // Adds the negative offset: with hours 24 at 10:00, the cutoff is 10:00 the day
                // before.
                c.add(Calendar.HOUR_OF_DAY, this.hours);

                Date date = c.getTime();

                terminatedDAO.deleteByTerminatedDate(date);

                txManager.commit(status);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                log.info("collected processes terminated before: " + format.format(date));
            }
            catch (Throwable t)
            {
                // Rolls back on any failure, including errors, then rethrows to the outer handler
                // for logging.
                txManager.rollback(status);

                throw t;
            }
        }
        catch (Throwable t)
        {
            // Catching here keeps run from throwing; it is also the only handler when
            // getTransaction itself fails.
            log.error("can not collect terminated processes", t);
        }
    }
}
