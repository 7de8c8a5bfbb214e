/*
 * Fetches job variables over HTTP for a running script. The required url attribute is compiled
 * into a string expression; at interpretation the URL is requested with the current process
 * instance's HTTP client builder. The XML reply is parsed by a shared XStream instance through a
 * custom converter, and the resulting name/value map is handed to the context as the element's
 * object. Lookups uppercase and trim the requested name. Any failure other than an
 * RCMLRuntimeException is rethrown as one naming the URL.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jetbrains.annotations.NotNull;

public class FetchVariablesElement extends AbstractElementCompiler {

    /**
     * One serializer shared by every fetch; the static block below configures it during class
     * initialization, before any fromXML call can happen.
     */
    private static final XStream XSTREAM = XStreamFactory.createSerializer();

    static {
        // The converter claims only JobVariables, and the alias maps a root element named
        // variables to that class, so a reply shaped as variables/variable/name and value is read
        // by the converter.
        XSTREAM.registerConverter(new JobVariablesConverter());
        XSTREAM.alias("variables", JobVariables.class);
    }

    @Override
    public void compile(RCMLElement aElement, CompilerContext aContext) throws RCMLCompilerException {
        CompiledFetchVariablesElement compiled = new CompiledFetchVariablesElement(aElement);

        compiled.urlExpression = new StringExpression(aElement.requiredAttribute("url"));

        aContext.addCompiledElement(compiled);
    }

    class CompiledFetchVariablesElement extends AbstractCompiledElement {

        private StringExpression urlExpression;

        protected CompiledFetchVariablesElement(RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(InterpreterContext aContext) throws RCMLRuntimeException {
            String url = this.urlExpression.evaluate(aContext);
            try {
                ProcessInstance processInstance = ProcessInstance.getCurrentInstance(aContext);
                FetchedVariables vars = new FetchedVariables(url, processInstance.getHttpClientBuilder());
                // The fetched variables are passed to the context through the inherited
                // registerElementObject.
                registerElementObject(aContext, vars);
            } catch (RCMLRuntimeException e) {
                // Rethrown unchanged so errors from getCurrentInstance keep their own message
                // instead of being wrapped a second time.
                throw e;
            } catch (Throwable t) {
                throw new RCMLRuntimeException("can not fetch variables: " + url, t);
            }
        }
    }

    /**
     * Serializable snapshot of the fetched variables; the map is filled once in the constructor
     * and never changed afterwards.
     */
    public static class FetchedVariables implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, String> vars = new HashMap<>();

        @SuppressWarnings("unchecked")
        private FetchedVariables(@NotNull String aURL, @NotNull HttpClientBuilder aHttpClientBuilder) {
            // A client is built from the instance's shared builder for each fetch, and both client
            // and response are closed by try-with-resources.
            try (CloseableHttpClient client = aHttpClientBuilder.build();
                 CloseableHttpResponse response = client.execute(new HttpGet(aURL))) {
                int status = response.getCode();
                // Any status of 400 or above aborts with the response body in the message, e.g. a
                // 404 gives "getJobVariables failed, response=(404) " followed by the body.
                if (status >= 400) {
                    throw new RuntimeException(String.format("getJobVariables failed, response=(%s) %s", status, EntityUtils.toString(response.getEntity())));
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                    // The cast relies on the root element mapping to JobVariables, a HashMap; null
                    // and empty values were already dropped by the converter.
                    vars.putAll((Map<String, String>) XSTREAM.fromXML(reader));
                }
            } catch (IOException | ParseException e) {
                // I/O and parse failures become unchecked here; interpret then wraps them into an
                // RCMLRuntimeException with the URL.
                throw new RuntimeException(e);
            }
        }

        @NotNull
        public Map<String, String> getAllVariables() {
            // Returns a copy, so callers cannot change the stored variables.
            return new HashMap<>(vars);
        }

        @NotNull
        public String getVariable(@NotNull String aName) {
            return getVariable(aName, "");
        }

        public String getVariable(@NotNull String aName, @NotNull String aDefault) {
            // The name is uppercased and trimmed, so " path " looks up "PATH"; stored keys are
            // used exactly as received, so only keys already in uppercase without surrounding
            // spaces can be found.
            String name = aName.toUpperCase().trim();
            if (name.length() == 0) {
                throw new IllegalArgumentException("variable-name can't be empty");
            }
            String val = this.vars.get(name);
            return val != null ? val : aDefault;
        }

        /**
         * Short aliases that delegate to the getVariable and getAllVariables methods.
         */
        public String getVar(String aName) {
            return getVariable(aName);
        }

        public String getVar(String aName, String aDefault) {
            return getVariable(aName, aDefault);
        }

        public Map<String, String> getAllVars() {
            return getAllVariables();
        }
    }

    public static class JobVariables extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class JobVariablesConverter implements Converter {

        @Override
        public boolean canConvert(Class aClass) {
            return JobVariables.class.equals(aClass);
        }

        @Override
        public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
            // Walks each child of the root; only children named variable are read, others are
            // entered and left without effect.
            JobVariables result = new JobVariables();
            while (aReader.hasMoreChildren()) {
               aReader.moveDown();
               if ("variable".equals(aReader.getNodeName())) {
                   // Empty defaults mean a variable without a value child is skipped, and one
                   // without a name child is stored under the empty name, reachable only through
                   // getAllVariables since getVariable rejects empty names.
                   String name = "", value = "";
                   while (aReader.hasMoreChildren()) {
                       aReader.moveDown();
                       if ("name".equals(aReader.getNodeName())) {
                           name = aReader.getValue();
                       }
                       if ("value".equals(aReader.getNodeName())) {
                           value = aReader.getValue();
                       }
                       // Every moveDown is paired with a moveUp so the reader returns to the
                       // variable level before the next child.
                       aReader.moveUp();
                   }
                   // "null" and empty values are not stored
                   if (value.equals("null") || value.equals("")) {
                       value = null;
                   }
                   if (value != null) {
                       result.put(name, value);
                   }
               }
               aReader.moveUp();
            }
            return result;
        }
    }

}
