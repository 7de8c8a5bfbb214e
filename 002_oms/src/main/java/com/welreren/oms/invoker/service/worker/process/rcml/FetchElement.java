/*
 * Handles the fetch tag. compile stores url and file as string expressions. interpret evaluates
 * both and downloads with a client built from the current ProcessInstance's HTTP client builder,
 * then registers the File as the element's object. download is static and package-private so other
 * elements can reuse it, as FetchProcessElement does.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Compiles <fetch url file>: downloads the URL into the file and registers the file.
 */
public class FetchElement extends AbstractElementCompiler {

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledFetchElement element = new CompiledFetchElement(aElement);
        element.urlExpression = new StringExpression(aElement.requiredAttribute("url"));
        element.fileExpression = new StringExpression(aElement.requiredAttribute("file"));
        aContext.addCompiledElement(element);
    }

    /**
     * GETs aURL with the process's HTTP client and writes the body to aFile; a status of 400 or more
     * is an error.
     */
    static void download(@NotNull ProcessInstance aProcessInstance, @NotNull String aURL, @NotNull File aFile) throws IOException {
        // A new client is built and closed for each download; try-with-resources closes the
        // response first and then the client.
        try (CloseableHttpClient client = aProcessInstance.getHttpClientBuilder().build();
             CloseableHttpResponse response = client.execute(new HttpGet(aURL))) {
            // SC_CLIENT_ERROR is 400, so a 404 or a 500 throws here while a 200 goes on to the
            // copy.
            if (response.getCode() >= HttpStatus.SC_CLIENT_ERROR) {
                throw new IOException("GET " + aURL + " failed: " + response.getCode());
            }
            // REPLACE_EXISTING overwrites a file already at the path; Files.copy does not create
            // missing parent directories, so they must already exist.
            Files.copy(response.getEntity().getContent(), aFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static class CompiledFetchElement extends AbstractCompiledElement {
        private StringExpression urlExpression;
        private StringExpression fileExpression;

        protected CompiledFetchElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            String url = urlExpression.evaluate(aContext);
            // A relative path resolves against the JVM's working directory, as usual for
            // java.io.File.
            File file = new File(fileExpression.evaluate(aContext));
            try {
                download(ProcessInstance.getCurrentInstance(aContext), url, file);
                // Registered only after a successful download, so a failed fetch registers
                // nothing.
                registerElementObject(aContext, file);
            } catch (RCMLRuntimeException e) {
                // Passed on unwrapped so its own message survives.
                throw e;
            } catch (Throwable t) {
                // Every other failure, including Errors caught as Throwable, becomes an
                // RCMLRuntimeException that names the URL.
                throw new RCMLRuntimeException("can not fetch: " + url, t);
            }
        }
    }
}
