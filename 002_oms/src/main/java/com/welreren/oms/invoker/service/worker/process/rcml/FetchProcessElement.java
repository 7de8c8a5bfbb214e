/*
 * Handles the fetchprocess tag. interpret creates a ProcessBundle and asks ShutdownUtil to
 * register a hook that deletes the bundle's process root. It then downloads the URL into that root
 * with FetchElement.download and finally registers the bundle as the element's object. The hook is
 * requested before the download, so a partial file from a failed download is also covered, as long
 * as the execution mode lets ShutdownUtil register it.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.util.FileUtils;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles <fetchprocess url [clear-on-shutdown]>: downloads the URL into a new ProcessBundle,
 * registers the bundle and deletes its file when the process ends.
 */
public class FetchProcessElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledFetchProcessElement element = new CompiledFetchProcessElement(aElement);
        element.urlExpression = new StringExpression(aElement.requiredAttribute("url"));
        // Optional attribute; ShutdownUtil evaluates it with DEBUG as the fallback mode.
        element.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));
        aContext.addCompiledElement(element);
    }

    static class CompiledFetchProcessElement extends AbstractCompiledElement {
        private StringExpression urlExpression;
        private StringExpression clearOnShutdownExpression;

        protected CompiledFetchProcessElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            String url = urlExpression.evaluate(aContext);
            ProcessBundle bundle = new ProcessBundle();
            // Called outside the try, so an RCMLRuntimeException from evaluating clear-on-shutdown
            // escapes unwrapped.
            ShutdownUtil.registerShutdownHook(aContext, clearOnShutdownExpression, () -> FileUtils.delete(bundle.getProcessRoot()));
            try {
                // The process root itself is the download target, so the response body is written
                // to that path.
                FetchElement.download(ProcessInstance.getCurrentInstance(aContext), url, bundle.getProcessRoot());
            } catch (Throwable t) {
                // Unlike in FetchElement, every failure is wrapped here, including an
                // RCMLRuntimeException from getCurrentInstance.
                throw new RCMLRuntimeException("can not fetch process: " + url, t);
            }
            // Reached only after a successful download.
            registerElementObject(aContext, bundle);
        }
    }
}
