package com.welreren.oms.invoker.aop;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.dao.DataAccessException;

/**
 * Basically this aspect is used for DAO objects (i.e. for the Remoting interfaces).
 * Instead of real exception message that can contain SQL or other sensitive issues
 * we return much simpler exception message, and we log original one to log file.
 */
public class TrimDaoDataAccessExceptionAspect {
    private Log log = LogFactory.getLog("eoms.invoker.trim-aspect");

    /**
     * Only DataAccessException is replaced. Any other throwable passes through unchanged.
     */
    public Object trimCall(ProceedingJoinPoint aCall) throws Throwable {
        Object retVal = null;
        try {
            retVal = aCall.proceed();
        } catch (DataAccessException e) {
            // A random id in [0, Integer.MAX_VALUE) links the short message the caller sees to the
            // full log entry.
            int errorId = new Random().nextInt(Integer.MAX_VALUE);
            StringBuffer logMessage = new StringBuffer();
            logMessage.append("exception in ");
            logMessage.append(aCall.getTarget().getClass().getName());
            logMessage.append("::");
            logMessage.append(aCall.getSignature().getName());
            logMessage.append("(");
            Object[] args = aCall.getArgs();
            for (int i = 0; i < args.length; i++) {
                logMessage.append(args[i]);
                if (i != (args.length - 1)) {
                    logMessage.append(",");
                }
            }
            logMessage.append("), db-error[" + errorId + "]:");
            // The log keeps the target, the method, every argument and the original exception.
            this.log.info(logMessage.toString(), e);
            // TrimmedDataAccessException is itself a DataAccessException. If it passes through
            // this aspect again, it is replaced again with a new id.
            throw new TrimmedDataAccessException("db-error[" + errorId + "]");
        }

        return retVal;
    }
}
