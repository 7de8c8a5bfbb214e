package com.welreren.oms.invoker.aop;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * This is Retry aspect with parameterizable number of attempts and
 * time interval between attempts. If after N attempts the operation
 * fails, the last exception will be thrown.
 */
public class RetryAspect implements ApplicationContextAware {
    private Log log = LogFactory.getLog("eoms.invoker.retry-aspect");
    private int retries;
    private long sleep = 1000;
    private ApplicationContext context;

    /**
     * Makes retries + 1 attempts in all. For example, retries = 2 gives three calls, with a pause
     * of sleep ms before the second and third. A closed context or an interrupt of the calling
     * thread ends the loop early. In that case
     * the "retry interrupted" exception is thrown instead of the last call failure.
     */
    public Object retryCall(ProceedingJoinPoint aCall) throws Exception {
        Exception exception = null;
        // The cast requires the injected context to be an AbstractApplicationContext.
        final AbstractApplicationContext ctx = (AbstractApplicationContext) this.context;
        InterruptController interruptController = new InterruptController() {
            @Override
            public boolean isInterrupted() {
                return !ctx.isActive() || !ctx.isRunning() || Thread.currentThread().isInterrupted();
            }
        };
        for (int i = 0; i <= this.retries; i++) {
            try {
                if (i > 0) {
                    sleep(this.sleep, interruptController);
                    // Checked again after the pause, because the context may have closed while
                    // waiting.
                    if (interruptController.isInterrupted()) {
                        log.warn("context is not active, aborting retries [" + (i + 1) + "/" + (this.retries + 1) + "]");
                        exception = new Exception("retry interrupted by closed context");
                        break;
                    } else {
                        Object call = aCall.proceed();
                        log.info("trial number[" + (i + 1) + "] succeeded");
                        return call;
                    }
                } else {
                    return aCall.proceed(); // this will either return response on first try or throw exception
                }
            } catch (Throwable t) {
                log.warn("trial number[" + (i + 1) + "/" + (this.retries + 1) + "] failed : " + t.getMessage());
                // Errors and other non-Exception throwables are wrapped, since this method only
                // declares Exception.
                exception = (t instanceof Exception) ? (Exception) t : new Exception(t);
            }
        }
        throw exception;
    }


    public void setRetries(int aRetries) {
        this.retries = aRetries;
    }

    public void setSleep(long aSleep) {
        this.sleep = aSleep;
    }

    @Override
    public void setApplicationContext(ApplicationContext aCtx) throws BeansException {
        this.context = aCtx;
    }

    /**
     * Sleeps in whole 1000 ms steps and stops early once the context is closed or the thread is
     * interrupted; the interrupt flag is kept. For example, 1500
     * ms sleeps 2000 ms, and 0 ms does not sleep at all.
     */
    private static void sleep(long aMilliseconds, InterruptController aInterruptController) {
        final int step = 1000;
        for (int count = 0; !aInterruptController.isInterrupted() && count < aMilliseconds; count += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private interface InterruptController {
        boolean isInterrupted();
    }
}
