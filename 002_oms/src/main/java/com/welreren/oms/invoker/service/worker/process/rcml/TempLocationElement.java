/*
 * Handles the templocation tag. interpret evaluates home and creates a fresh directory with the
 * eoms prefix. The directory goes inside home, which is created with any missing parents first, or
 * in the default temporary directory when home is null. interpret then asks ShutdownUtil for a
 * deletion hook and registers the directory as the element's File object.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

/**
 * Compiles <templocation [home] [clear-on-shutdown]>: creates a new temporary directory (under home,
 * else the system temp directory), registers it as a File and deletes it when the process ends.
 */
public class TempLocationElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledTempLocationElement element = new CompiledTempLocationElement(aElement);
        element.homeExpression = new StringExpression(aElement.attribute("home"));
        element.clearOnShutdownExpression = new StringExpression(aElement.attribute("clear-on-shutdown"));
        aContext.addCompiledElement(element);
    }

    static class CompiledTempLocationElement extends AbstractCompiledElement {
        private StringExpression homeExpression;
        private StringExpression clearOnShutdownExpression;

        protected CompiledTempLocationElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            String home = homeExpression.evaluate(aContext);
            try {
                // Example: home "/data/work" creates that directory if needed, then a new uniquely
                // named directory inside it whose name starts with eoms.
                final File location = (home != null ? Files.createTempDirectory(Files.createDirectories(Paths.get(home)), "eoms") : Files.createTempDirectory("eoms")).toFile();
                // When the execution mode is below the clear-on-shutdown threshold, no hook is
                // added and the directory remains after the process ends.
                ShutdownUtil.registerShutdownHook(aContext, clearOnShutdownExpression, () -> FileUtils.delete(location));
                registerElementObject(aContext, location);
            } catch (RCMLRuntimeException e) {
                // Comes from ShutdownUtil and is passed on unwrapped.
                throw e;
            } catch (Throwable t) {
                // Any I/O or other failure is wrapped; the message shows home, which reads null
                // when the attribute was absent.
                throw new RCMLRuntimeException("can not create temp-location in: " + home, t);
            }
        }
    }
}
