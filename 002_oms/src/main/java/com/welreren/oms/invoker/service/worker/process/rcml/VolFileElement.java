/*
 * Reads an XML file named by the element's path attribute into a VolFile, which holds a file link
 * and a map of variables, and registers that VolFile as the element's object. compile only wraps
 * the path and the optional overwrite attribute in expressions; interpret evaluates them at run
 * time and parses the file. Parsing goes through one static XStream instance. The static block
 * fits it with VolFileConverter and the "vol" alias before any interpret call. Variable names are
 * upper-cased and trimmed both when parsed and when looked up, so lookups ignore case and
 * surrounding blanks.
 */
package com.welreren.oms.invoker.service.worker.process.rcml;

import com.welreren.oms.util.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.rcml.core.RCMLRuntimeException;
import net.rcml.core.common.AbstractElementCompiler;
import net.rcml.core.common.xml.RCMLElement;
import net.rcml.core.compiler.CompilerContext;
import net.rcml.core.compiler.RCMLCompilerException;
import net.rcml.core.compiler.expressions.BooleanExpression;
import net.rcml.core.compiler.expressions.StringExpression;
import net.rcml.core.interpreter.InterpreterContext;

public class VolFileElement extends AbstractElementCompiler {

    /**
     * One instance is shared by every compiled element of this class and is only used here to read
     * files.
     */
    private static final XStream XSTREAM = XStreamFactory.createSerializer();

    static {
        // With the converter registered, XStream hands VolFile to VolFileConverter.unmarshal, and
        // the alias maps a root tag "vol" to VolFile, so a readable file has <vol> as its root.
        XSTREAM.registerConverter(new VolFileConverter());
        XSTREAM.alias("vol", VolFile.class);
    }

    @Override
    public void compile(final RCMLElement aElement, final CompilerContext aContext) throws RCMLCompilerException {
        CompiledVolFileElement element = new CompiledVolFileElement(aElement);
        element.pathExpression = new StringExpression(aElement.requiredAttribute("path"));
        // Boolean.FALSE is passed as the default for when the overwrite attribute is absent.
        element.overwriteExpression = new BooleanExpression(aElement.attribute("overwrite"), Boolean.FALSE);
        aContext.addCompiledElement(element);
    }

    class CompiledVolFileElement extends AbstractCompiledElement {

        private StringExpression pathExpression;
        private BooleanExpression overwriteExpression;

        protected CompiledVolFileElement(final RCMLElement aElement) {
            super(aElement);
        }

        @Override
        public void interpret(final InterpreterContext aContext) throws RCMLRuntimeException {
            String path = pathExpression.evaluate(aContext);
            // try-with-resources closes the stream whether parsing succeeds or throws.
            try (FileInputStream in = new FileInputStream(path)) {
                // The cast fails with ClassCastException if the root tag maps to some other type;
                // the catch below wraps that with the path.
                VolFile volFile = (VolFile) XSTREAM.fromXML(in);
                // overwrite chooses between replaceAndRegisterElementObject and
                // registerElementObject for the parsed VolFile.
                if (overwriteExpression.evaluate(aContext)) {
                    replaceAndRegisterElementObject(aContext, volFile);
                } else {
                    registerElementObject(aContext, volFile);
                }
            } catch (RCMLRuntimeException e) {
                throw e;
            } catch (Throwable t) {
                throw new RCMLRuntimeException("can not read vol-file: " + path, t);
            }
        }
    }

    public static class VolFile implements Serializable {

        private static final long serialVersionUID = 1L;

        private final File fileLink;
        private final Map<String, String> vars;

        private VolFile(final File aFile, final Map<String, String> aVariables) {
            // Copying the map means later changes to the caller's map do not reach this VolFile.
            this.vars = new HashMap<String, String>(aVariables);
            this.fileLink = aFile;
        }

        public File getFileLink() {
            return this.fileLink;
        }

        public String getVariable(final String aName) {
            // A variable that is not present comes back as the empty string.
            return getVariable(aName, "");
        }

        public String getVariable(final String aName, final String aDefault) {
            if (aName == null) {
                throw new IllegalArgumentException("variable-name can't be NULL");
            }
            // Names are normalised the same way as in unmarshal, so getVariable(" id ") finds the
            // entry stored as "ID"; a name of only blanks trims to empty and is rejected below.
            String name = aName.toUpperCase().trim();
            if (name.length() == 0) {
                throw new IllegalArgumentException("variable-name can't be empty");
            }
            String val = this.vars.get(name);
            return val != null ? val : aDefault;
        }

        public String getVar(final String aName) {
            return getVariable(aName);
        }

        public String getVar(final String aName, final String aDefault) {
            return getVariable(aName, aDefault);
        }
    }

    // Read-only converter: vol-files are only parsed, never written.
    private static class VolFileConverter implements Converter {

        @SuppressWarnings("rawtypes")
        @Override
        public boolean canConvert(final Class aClass) {
            // Only the exact VolFile class matches, not subclasses.
            return VolFile.class.equals(aClass);
        }

        @Override
        public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext) {
        }

        @Override
        public Object unmarshal(final HierarchicalStreamReader aReader, final UnmarshallingContext aContext) {
            // "." is used when there is no FileLink child; if FileLink appears more than once, the
            // last one wins.
            String filePath = ".";
            Map<String, String> variables = new HashMap<String, String>();
            while (aReader.hasMoreChildren()) {
                aReader.moveDown();
                String nodeName = aReader.getNodeName();
                if ("FileLink".equals(nodeName)) {
                    filePath = aReader.getValue();
                } else if ("variables".equals(nodeName)) {
                    // name and value are declared outside the loop but are reset for each
                    // variable, so a variable without a value child maps to "".
                    String value = "";
                    String name = "";
                    // Example: <variables><variable name=" id
                    // "><value>7</value></variable></variables> ends as the entry ID=7 in the map.
                    while (aReader.hasMoreChildren()) {
                        aReader.moveDown();
                        if ("variable".equals(aReader.getNodeName())) {
                            // A variable element without a name attribute makes this line throw,
                            // and interpret then reports the file as unreadable.
                            name = aReader.getAttribute("name").toUpperCase().trim();
                            value = "";
                            while (aReader.hasMoreChildren()) {
                                aReader.moveDown();
                                if ("value".equals(aReader.getNodeName())) {
                                    // If a variable has several value children, the last one wins.
                                    value = aReader.getValue();
                                }
                                aReader.moveUp();
                            }
                            // Entries with blank names are dropped, and a repeated name overwrites
                            // the earlier entry.
                            if (name.length() > 0) {
                                variables.put(name, value);
                            }
                        }
                        // Each moveDown is paired with a moveUp so the reader returns to the
                        // parent level; unknown child tags are passed over this way at every
                        // depth.
                        aReader.moveUp();
                    }
                }
                aReader.moveUp();
            }
            return new VolFile(new File(filePath), variables);
        }
    }
}
