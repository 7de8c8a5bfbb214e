/*
 * Process listener and Spring bean whose event callbacks and lifecycle hooks all do nothing, so
 * registering it has no effect on how process events are handled.
 */
package com.welreren.oms.invoker.service.process;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Process listener that ignores all events.
 */
public class ProcessUpdateDispatcherStub
    implements ProcessListener, InitializingBean, DisposableBean
{
    static Log log = LogFactory.getLog(ProcessUpdateDispatcherStub.class);

    public void processScheduled(Process aProcess)
	{
	}

	public void processActivated(Process aProcess)
	{
	}

	public void processTerminated(Process aProcess)
	{
	}

	public void processUpdated(Process aProcess)
	{
	}

    /**
     * Spring calls these after property injection and on shutdown; both are empty, so the bean
     * needs no properties and holds nothing to release.
     */
    public void afterPropertiesSet() throws Exception
    {
    }

    public void destroy() throws Exception
    {
    }
}
