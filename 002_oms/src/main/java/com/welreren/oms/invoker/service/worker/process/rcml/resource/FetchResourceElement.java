/*
 * Compiles an RCML element that, when interpreted, fetches a resource and exposes it to the
 * running script. Compilation turns the required "resource" attribute and the optional
 * "clear-on-shutdown", "retries" and "retry-interval" attributes into expressions. Interpretation
 * evaluates them against the context, gets a fetcher from the current process instance's fetcher
 * service and fetches with the retry settings. It then registers a shutdown hook that releases the
 * resource, and registers the resource as the element's object.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.resource;

import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.resource.ResourceFetcher;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;
import com.welreren.oms.invoker.service.worker.process.rcml.ShutdownUtil;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.IntegerExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class FetchResourceElement extends AbstractElementCompiler {

    private final static Log log = LogFactory.getLog("eoms.invoker.rcml.fetch-resource");

    public void compile(
            RCMLElement aElement,
            CompilerContext aContext
    ) throws RCMLCompilerException {
        final CompiledFetchResourceElement fetch = new CompiledFetchResourceElement(aElement);

        // Only "resource" is read with requiredAttribute; the other three use attribute and may be
        // absent, leaving their evaluation to the expression classes.
        fetch.resourceExpression = new StringExpression(aElement.requiredAttribute("resource"));
        fetch.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));

        fetch.retriesExpression = new IntegerExpression(aElement.attribute("retries"));
        fetch.retryIntervalExpression = new IntegerExpression(aElement.attribute("retry-interval"));

        // The compiled element stores expressions, not values, so each interpret call evaluates
        // them again against its own context.
        aContext.addCompiledElement(fetch);
    }

    static class CompiledFetchResourceElement extends AbstractCompiledElement {

        private StringExpression resourceExpression;
        private StringExpression clearOnShutdownExpression;

        private IntegerExpression retriesExpression;

        private IntegerExpression retryIntervalExpression;

        protected CompiledFetchResourceElement(RCMLElement aElement) {
            super(aElement);
        }

        public void interpret(@NotNull InterpreterContext aContext) throws RCMLRuntimeException {
            // Evaluated before the try so the string is available to the error message below;
            // exceptions from this evaluation propagate unwrapped.
            String stringRepresentation = resourceExpression.evaluate(aContext);

            try {
                final ResourceLocator locator = ResourceLocator.valueOf(stringRepresentation);
                final ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
                final ResourceFetcher fetcher = processInstance.getResourceFetcherService().createFetcher(locator);
                final FetchedResource resource = fetcher.fetch(
                        retriesExpression.evaluate(aContext),
                        retryIntervalExpression.evaluate(aContext)
                );

                // The hook is registered only after a successful fetch, so a failed fetch leaves
                // nothing to release; the clear-on-shutdown expression is handed to ShutdownUtil
                // unevaluated.
                ShutdownUtil.registerShutdownHook(aContext, clearOnShutdownExpression, () -> {
                    try {
                        // The release creates a fresh fetcher from the resource's own locator
                        // instead of reusing the fetcher that fetched it.
                        processInstance
                                .getResourceFetcherService()
                                .createFetcher(resource.getLocator())
                                .release(resource);
                    } catch (Throwable t) {
                        // Release failures are logged and swallowed so they do not escape the
                        // shutdown hook.
                        log.warn("can not release resource: " + resource, t);
                    }
                });

                // Registration comes last, so the resource is exposed only once its release hook
                // is in place.
                registerElementObject(aContext, resource);

            } catch (RCMLRuntimeException e) {
                // RCMLRuntimeException passes through as is; every other throwable, errors
                // included, is wrapped with the evaluated resource string.
                throw e;
            } catch (Throwable t) {
                throw new RCMLRuntimeException("can not fetch resource: " + stringRepresentation, t);
            }
        }

    }
}
