/*
 * Writes a SystemVersion as "version" and "vendor" elements, followed by a "properties" list. In
 * that list each property becomes a "property" element with a name attribute. Properties are
 * sorted by key text so the output order is stable, and values under sensitive-looking keys are
 * masked before they are written. Deserialization is not implemented.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.info.SystemVersion;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This converter serializes but does not deserialize
 */
public class SystemVersionConverter extends AbstractConverter {

    public boolean canConvert(Class aClass) {
        // Only the exact SystemVersion class is claimed, not subclasses.
        return SystemVersion.class.equals(aClass);
    }

    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
        SystemVersion version = (SystemVersion) aObject;

        aWriter.startNode("version");
        aWriter.setValue(version.getVersion());
        aWriter.endNode();

        aWriter.startNode("vendor");
        aWriter.setValue(version.getVendor());
        aWriter.endNode();

        aWriter.startNode("properties");
        // The keys are copied into a list so they can be sorted without touching the properties
        // map.
        List<Object> keys = new ArrayList<Object>(version.getProperties().keySet());

        // Keys are compared by their string form, with a null key treated as "" so it sorts first.
        // For example, "a.b" sorts before "a.c" and before "b".
        Collections.sort(keys, new Comparator<Object>() {
            public int compare(Object aLeft, Object aRight) {
                String left = aLeft == null ? "" : aLeft.toString();
                String right = aRight == null ? "" : aRight.toString();
                return left.compareTo(right);
            }
        });

        for (Object key : keys) {
            // The value for each key is looked up again in the properties map, in the sorted key
            // order.
            marshalProperty(key, version.getProperties().get(key), aWriter);
        }

        aWriter.endNode();
    }

    private void marshalProperty(Object aKey, Object aValue, HierarchicalStreamWriter aWriter) {
        String key = aKey.toString();
        // A null value gives a "property" element that has only its name attribute and no text.
        String value = aValue == null ? null : aValue.toString();

        aWriter.startNode("property");
        aWriter.addAttribute("name", key);

        if (value != null) {
            aWriter.setValue(protectValue(key, value));
        }

        aWriter.endNode();
    }

    private String protectValue(String aKey, String aValue) {
        //masked properties are those beginning with "sun." or "java." or
        //containing a ".url", ".password" or ".user" segment
        if (aKey.matches(".*\\.(url|password|user)([\\.]+.*)*") || aKey.startsWith("sun.") || aKey.startsWith("java.")) {
            // Here is how the pattern plays out on a few keys. "db.password" and "db.password.old"
            // are masked, while "db.passwords" is not, because after the matched segment only a
            // dot may follow. "java.home" is masked by its prefix.
            return "******";
        }

        return aValue;
    }

    /**
     * This converter only serializes, so reading always yields null.
     */
    public Object unmarshal(@SuppressWarnings("unused") HierarchicalStreamReader aWriter, @SuppressWarnings("unused") UnmarshallingContext aContext) {
        return null;
    }
}
