/*
 * Loads WelrerenOMSSchema into fresh bootstrap registries with the ApacheDS bootstrap loader. It
 * then checks the printer and printer-class object classes: their OIDs, their schema name, and
 * their must and may attributes, compared by name and in order.
 */
package com.welreren.oms.ldap.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.directory.server.core.schema.bootstrap.BootstrapRegistries;
import org.apache.directory.server.core.schema.bootstrap.BootstrapSchemaLoader;
import org.apache.directory.shared.ldap.schema.ObjectClass;
import org.apache.directory.shared.ldap.schema.SchemaObject;
import org.junit.Test;

public class WelrerenOMSSchemaTest {

    @Test
    public void bootstrapLoaderLoadsThePrinterObjectClasses() throws Exception {
        BootstrapRegistries registries = new BootstrapRegistries();
        new BootstrapSchemaLoader().load(Arrays.asList(new WelrerenOMSSchema()), registries);

        // Lookup by name; the lookup of printer-class below uses its OID, so the registry answers
        // to both.
        ObjectClass printer = registries.getObjectClassRegistry().lookup("printer");
        assertEquals("1.3.6.1.4.1.19493.2.7", printer.getOid());
        assertEquals("welrerenOMS", registries.getObjectClassRegistry().getSchemaName("printer"));
        assertArrayEquals(new String[] { "printer-name", "printer-current-profile", "printer-class-reference" },
                names(printer.getMustList()));
        assertArrayEquals(new String[] { "printer-location", "printer-make-and-model", "printer-property" },
                names(printer.getMayList()));
        // The must list holds attribute objects, not only names; the first one, printer-name,
        // carries its own OID.
        assertEquals("1.3.18.0.2.4.1135", printer.getMustList()[0].getOid());

        ObjectClass printerClass = registries.getObjectClassRegistry().lookup("1.3.6.1.4.1.19493.2.8");
        assertArrayEquals(new String[] { "printer-class" }, printerClass.getNames());
        assertArrayEquals(new String[] { "cn" }, names(printerClass.getMustList()));
        assertArrayEquals(new String[] { "printer-property" }, names(printerClass.getMayList()));
    }

    /**
     * Maps each schema object to its name so whole lists can be compared with assertArrayEquals.
     */
    private static String[] names(SchemaObject[] aSchemaObjects) {
        return Arrays.stream(aSchemaObjects).map(SchemaObject::getName).toArray(String[]::new);
    }
}
