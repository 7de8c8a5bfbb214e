/*
 * Handles the releaseresource tag. interpret evaluates the resource attribute to an object and
 * casts it to FetchedResource. It then asks the current ProcessInstance's resource fetcher service
 * for a fetcher for that resource's locator and calls release on it. A failure in the lookup or
 * the release is wrapped in an RCMLRuntimeException that names the resource.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.resource;

import com.welreren.oms.invoker.service.resource.FetchedResource;
import com.welreren.oms.invoker.service.worker.process.rcml.ProcessInstance;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.ObjectExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles <releaseresource resource>: releases a resource that fetchresource fetched, through a
 * fetcher for its own locator.
 */
public class ReleaseResourceElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledReleaseResourceElement element = new CompiledReleaseResourceElement(aElement);
        element.resourceExpression = new ObjectExpression(aElement.requiredAttribute("resource"));
        aContext.addCompiledElement(element);
    }

    static class CompiledReleaseResourceElement extends AbstractCompiledElement {
        private ObjectExpression resourceExpression;

        protected CompiledReleaseResourceElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            // The cast is outside the try, so a value that is not a FetchedResource throws
            // ClassCastException rather than RCMLRuntimeException; a null passes the cast.
            FetchedResource resource = (FetchedResource) resourceExpression.evaluate(aContext);
            ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
            try {
                // A new fetcher is created for each release. With a null resource, getLocator
                // throws NullPointerException here, and the catch below wraps it.
                processInstance.getResourceFetcherService().createFetcher(resource.getLocator()).release(resource);
            } catch (Throwable t) {
                // The message uses the resource's toString, or the text null.
                throw new RCMLRuntimeException("can not release resource: " + resource, t);
            }
        }
    }
}
