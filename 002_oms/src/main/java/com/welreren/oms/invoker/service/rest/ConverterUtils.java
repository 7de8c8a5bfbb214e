/*
 * Holds static helpers shared by the XStream converters. They write a property map as a sorted
 * properties element and read such elements back into a map, escape and unescape angle brackets in
 * text, and map the runtime process action and status enums to and from fixed upper-case names. A
 * JVM system property, read on first use, picks one of two PropertyMarshaler lambdas for writing,
 * and the choice is cached in a static field. The reader accepts both output forms; values come
 * back as strings, or as lists of strings where item children are present.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConverterUtils
{
    //----------------------------------------------------------------------------------------------
    //
    //  Fields
    //
    //==============================================================================================

    private static PropertyMarshaler propertyMarshaler;

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  marshalProperties()
    //
    //==============================================================================================

    public static void marshalProperties(@Nullable Map<String, ?>         aProperties,
                                         @NotNull  HierarchicalStreamWriter aWriter)
    {
        // A null map writes nothing, while an empty map writes an empty properties element.
        if (aProperties != null)
        {
            // Keys are copied and sorted so the output order does not depend on the map's
            // iteration order, e.g. keys b, a, c are written as a, b, c.
            List<String> keys = new ArrayList<String>(aProperties.keySet());
            Collections.sort(keys);

            PropertyMarshaler marshaler = getPropertyMarshaler();

            aWriter.startNode("properties");

            for (String key: keys)
                marshaler.marshal(key, aProperties.get(key), aWriter);

            aWriter.endNode();
        }
    }

    /**
     * Same as marshalProperties(Map, Writer); the context is not needed.
     */
    public static void marshalProperties(@Nullable Map<String, ?>           aProperties,
                                         @NotNull  HierarchicalStreamWriter aWriter,
                                         @Nullable MarshallingContext       aContext)
    {
        marshalProperties(aProperties, aWriter);
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  unmarshalProperties()
    //
    //==============================================================================================

    /**
     * Same as unmarshalProperties(Reader); the context is not needed.
     */
    public static Map<String, ?> unmarshalProperties(@NotNull  HierarchicalStreamReader aReader,
                                                     @Nullable UnmarshallingContext     aContext)
    {
        return unmarshalProperties(aReader);
    }

    /**
     * Expects the reader on the properties element itself and iterates its children; leaving that
     * element is the caller's moveUp.
     */
    public static Map<String, ?> unmarshalProperties(@NotNull HierarchicalStreamReader aReader)
    {
        // A HashMap keeps no order, so the sorted order of the XML is not carried into the result.
        Map<String, Object> properties = new HashMap<String, Object>();

        while (aReader.hasMoreChildren())
        {
            aReader.moveDown();

            String nodeName = aReader.getNodeName();

            // Children with other names are skipped, but the moveUp below still runs for them so
            // the reader stays balanced.
            if ("property".equals(nodeName) || "extendedProperty".equals(nodeName))
            {
                // A missing name attribute gives null, which fromXMLSafeString turns into the key
                // "".
                String name = aReader.getAttribute("name");
                Object value;

                // A property with child elements becomes a list, and one without children becomes
                // a single string. An empty list therefore reads back as an empty string, because
                // it has no item children.
                if (aReader.hasMoreChildren())
                {
                    List<String> list = new ArrayList<String>();

                    while (aReader.hasMoreChildren())
                    {
                        aReader.moveDown();

                        // Children other than item are dropped from the list.
                        if ("item".equals(aReader.getNodeName()))
                            list.add(fromXMLSafeString(aReader.getValue()));

                        aReader.moveUp();
                    }

                    value = list;
                }
                else
                    value = fromXMLSafeString(aReader.getValue());

                // A later element with the same name replaces an earlier one, so in the extended
                // form the list from extendedProperty replaces the string from the property node
                // before it.
                properties.put(fromXMLSafeString(name), value);
            }

            // Each moveDown is paired with this moveUp, whatever the node name.
            aReader.moveUp();
        }

        return properties;
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  fromXMLSafeString()
    //
    //==============================================================================================

    public static String fromXMLSafeString(String aString)
    {
        // Null becomes "". Only &lt; and &gt; are turned back. Text that already held "&lt;"
        // before escaping comes back as "<".
        return aString == null ? "" : aString.replace("&lt;", "<").replace("&gt;", ">");
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  toXMLSafeString()
    //
    //==============================================================================================

    public static String toXMLSafeString(String aString)
    {
        // For example "a<b>" becomes "a&lt;b&gt;" and null becomes "". Other characters pass
        // through unchanged.
        return aString == null ? "" : aString.replace("<", "&lt;").replace(">", "&gt;");
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  getRuntimeProcessActionString()
    //
    //==============================================================================================

    public static String getRuntimeProcessActionString(RuntimeProcessAction aAction)
    {
        // Identity checks on the constants; null or any value not listed throws
        // IllegalArgumentException. The names equal the constant names that
        // parseRuntimeProcessAction accepts, so a round trip returns the same value.
        if (aAction == RuntimeProcessAction.ABORT)
            return "ABORT";
        else if (aAction == RuntimeProcessAction.CONTINUE)
            return "CONTINUE";
        else if (aAction == RuntimeProcessAction.PAUSE)
            return "PAUSE";
        else
            throw new IllegalArgumentException("can't stringify unknown process action[" + aAction + "]");
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  parseRuntimeProcessAction()
    //
    //==============================================================================================

    public static RuntimeProcessAction parseRuntimeProcessAction(String aActionString)
    {
        // Case-insensitive, so "abort" and "Abort" both give ABORT. Null fails every
        // equalsIgnoreCase and ends in IllegalArgumentException, and so does text with surrounding
        // spaces.
        if ("ABORT".equalsIgnoreCase(aActionString))
            return RuntimeProcessAction.ABORT;
        else if ("CONTINUE".equalsIgnoreCase(aActionString))
            return RuntimeProcessAction.CONTINUE;
        else if ("PAUSE".equalsIgnoreCase(aActionString))
            return RuntimeProcessAction.PAUSE;
        else
            throw new IllegalArgumentException("can't parse unknown process action[" + aActionString + "]");
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  getRuntimeProcessStatusString()
    //
    //==============================================================================================

    public static String getRuntimeProcessStatusString(RuntimeProcessStatus aStatus)
    {
        // Only NOT_STARTED, RUNNING, TERMINATED and IDLE are mapped; null or any other value
        // throws IllegalArgumentException.
        if (aStatus == RuntimeProcessStatus.NOT_STARTED)
            return "NOT_STARTED";
        else if (aStatus == RuntimeProcessStatus.RUNNING)
            return "RUNNING";
        else if (aStatus == RuntimeProcessStatus.TERMINATED)
            return "TERMINATED";
        else if (aStatus == RuntimeProcessStatus.IDLE)
            return "IDLE";
        else
            throw new IllegalArgumentException("can't stringify unknown process status[" + aStatus + "]");
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  parseRuntimeProcessStatus()
    //
    //==============================================================================================

    public static RuntimeProcessStatus parseRuntimeProcessStatus(String aStatusString)
    {
        // Case-insensitive, e.g. "running" gives RUNNING, but " RUNNING" with a leading space does
        // not match and throws.
        if ("NOT_STARTED".equalsIgnoreCase(aStatusString))
            return RuntimeProcessStatus.NOT_STARTED;
        else if ("RUNNING".equalsIgnoreCase(aStatusString))
            return RuntimeProcessStatus.RUNNING;
        else if ("TERMINATED".equalsIgnoreCase(aStatusString))
            return RuntimeProcessStatus.TERMINATED;
        else if ("IDLE".equalsIgnoreCase(aStatusString))
            return RuntimeProcessStatus.IDLE;
        else
            throw new IllegalArgumentException("can't parse unknown process status[" + aStatusString + "]");
    }

    //==============================================================================================


    //----------------------------------------------------------------------------------------------
    //
    //  getPropertyMarshaler()
    //
    //==============================================================================================

    private static PropertyMarshaler getPropertyMarshaler()
    {
        // The system property is read only while the field is null, so changing it after the first
        // marshal has no effect.
        if (propertyMarshaler == null)
        {
            // Only "true" in any case, after trimming, enables the extended form, e.g. " TRUE "
            // does; without the property the default "false" is used.
            boolean useExtendedProperties = "true".equalsIgnoreCase(
                System.getProperty("eoms.invoker.rest.use-extended-properties", "false").trim());

            // Writes every value as flat property text via toString, and for a List also adds an
            // extendedProperty sibling with one item per element. For a key k holding an ArrayList
            // of a and b, this gives <property name="k">[a, b]</property> followed by
            // <extendedProperty name="k"><item>a</item><item>b</item></extendedProperty>.
            if (useExtendedProperties)
                propertyMarshaler = (aKey, aProperty, aWriter) ->
                    {
                        aWriter.startNode("property");
                        aWriter.addAttribute("name", toXMLSafeString(aKey));
                        // A null value leaves the property element empty.
                        if (aProperty != null)
                            aWriter.setValue(toXMLSafeString(aProperty.toString()));
                        aWriter.endNode();

                        if (aProperty instanceof List)
                        {
                            aWriter.startNode("extendedProperty");
                            aWriter.addAttribute("name", aKey);

                            for (Object item: (List<?>)aProperty)
                            {
                                aWriter.startNode("item");
                                // A null item writes an empty item, since toXMLSafeString(null) is
                                // "", and it reads back as "" rather than null.
                                aWriter.setValue(toXMLSafeString(item == null ? null : item.toString()));
                                aWriter.endNode();
                            }

                            aWriter.endNode();
                        }
                    };
            else
                propertyMarshaler = (aKey, aProperty, aWriter) ->
                    {
                        // List items become children of property itself, e.g. key k holding a and
                        // b gives <property name="k"><item>a</item><item>b</item></property>.
                        // Other values become the element text, and a null value gives an empty
                        // element.
                        aWriter.startNode("property");
                        aWriter.addAttribute("name", toXMLSafeString(aKey));

                        if (aProperty instanceof List)
                        {
                            for (Object item: (List<?>)aProperty)
                            {
                                aWriter.startNode("item");
                                aWriter.setValue(toXMLSafeString(item == null ? null : item.toString()));
                                aWriter.endNode();
                            }
                        }
                        else if (aProperty != null)
                            aWriter.setValue(toXMLSafeString(aProperty.toString()));

                        aWriter.endNode();
                    };
        }

        return propertyMarshaler;
    }

    //==============================================================================================


    //==============================================================================================
    //
    //  PropertyMarshaler
    //
    //==============================================================================================

    private interface PropertyMarshaler
    {
        //------------------------------------------------------------------------------------------
        //
        //  marshal()
        //
        //==========================================================================================

        public void marshal(String aKey, Object aProperty, HierarchicalStreamWriter aWriter);

        //==========================================================================================

    }

    //==============================================================================================

}
