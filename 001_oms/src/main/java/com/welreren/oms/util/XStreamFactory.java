/*
 * Creates XStream instances whose deserialization accepts only null, primitives, collections,
 * java.util.Properties and classes under com.welreren.oms; setupSecurity can also restrict an
 * XStream built elsewhere.
 */
package com.welreren.oms.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class XStreamFactory
{
    private static final String OMS_CLASSES = "com.welreren.oms.**";
    private static final String PROPERTIES_CLASS = "java.util.Properties";

    @NotNull
    public static XStream createSerializer()
    {
        XStream s = new XStream();
        setupSecurity( s );
        return s;
    }

    public static void setupSecurity( @NotNull XStream aXStream )
    {
        // NONE must come first because it discards any permissions added earlier, so the following
        // allowances form the whole list and every other type is rejected on reading.
        aXStream.addPermission( NoTypePermission.NONE );              //forbid everything
        aXStream.addPermission( NullPermission.NULL );                //allow null-values
        aXStream.addPermission( PrimitiveTypePermission.PRIMITIVES ); //allow primitives
        aXStream.allowTypeHierarchy( Collection.class );              //allow collection and subclasses
        // The double-star wildcard matches the package and all of its subpackages.
        aXStream.allowTypesByWildcard( new String[] {
                                          OMS_CLASSES,                //allow all oms-classes
                                          PROPERTIES_CLASS            //allow properties-objects
                                       } );
    }

}
