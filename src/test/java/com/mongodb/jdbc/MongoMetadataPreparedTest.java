/*
 * Checks MongoMetadataPrepared, which getInstance hands out per table name without regard to case.
 * setMetadata maps a field name to a Java class, getMetadata reports the Type chosen for it, and
 * getValue converts a read value to that type. Instances are shared by name across tests, so each
 * test uses its own table name. The conversion tests fix the rules for numbers and strings, and
 * the last test covers values returned unchanged.
 */
package com.mongodb.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Date;

import org.junit.Test;

public class MongoMetadataPreparedTest {

    /**
     * The field is registered on the shared instance for that name, so it stays visible to any
     * later getInstance call with the same name.
     */
    private static MongoMetadataPrepared table(String name, String field, Class<?> clazz) {
        MongoMetadataPrepared prepared = MongoMetadataPrepared.getInstance(name);
        prepared.setMetadata(field, clazz);
        return prepared;
    }

    @Test
    public void convertsValuesToTheRegisteredType() {
        MongoMetadataPrepared orders = table("Orders", "qty", Integer.class);
        assertEquals(MongoMetadataPrepared.Type.TYPE_INT, orders.getMetadata("qty"));
        // assertEquals compares the boxed type as well, so this proves a Long 7 comes back as an
        // Integer, not a Long.
        assertEquals(Integer.valueOf(7), orders.getValue("qty", 7L));
    }

    @Test
    public void tableNamesDifferingInCaseShareOneInstance() {
        assertSame(MongoMetadataPrepared.getInstance("People"), MongoMetadataPrepared.getInstance("PEOPLE"));
    }

    @Test
    public void boolConversion() {
        MongoMetadataPrepared t = table("bools", "f", Boolean.class);
        // Any nonzero number counts as true whatever its boxed type, including 2.5, and zero in
        // each type gives false.
        assertEquals(Boolean.TRUE, t.getValue("f", 2));
        assertEquals(Boolean.FALSE, t.getValue("f", 0));
        assertEquals(Boolean.TRUE, t.getValue("f", 5L));
        assertEquals(Boolean.FALSE, t.getValue("f", 0L));
        assertEquals(Boolean.TRUE, t.getValue("f", 2.5));
        assertEquals(Boolean.FALSE, t.getValue("f", 0.0));
        // A numeric string follows the number rule ("5" gives true, "0" gives false). Otherwise
        // "TRUE" gives true regardless of case, while "yes" gives false. A StringBuilder is read
        // by its text.
        assertEquals(Boolean.TRUE, t.getValue("f", "5"));
        assertEquals(Boolean.FALSE, t.getValue("f", "0"));
        assertEquals(Boolean.TRUE, t.getValue("f", "TRUE"));
        assertEquals(Boolean.FALSE, t.getValue("f", "yes"));
        assertEquals(Boolean.TRUE, t.getValue("f", new StringBuilder("true")));
    }

    @Test
    public void intConversion() {
        MongoMetadataPrepared t = table("ints", "f", Integer.class);
        // 4294967297 is 2^32 + 1, so narrowing keeps the low 32 bits and gives 1. -2.9 truncates
        // toward zero to -2. "2.5" is not an integer string and gives 0 instead of throwing.
        assertEquals(Integer.valueOf(1), t.getValue("f", 4294967297L));
        assertEquals(Integer.valueOf(-2), t.getValue("f", -2.9));
        assertEquals(Integer.valueOf(42), t.getValue("f", "42"));
        assertEquals(Integer.valueOf(0), t.getValue("f", "2.5"));
    }

    @Test
    public void longConversion() {
        MongoMetadataPrepared t = table("longs", "f", Long.class);
        assertEquals(Long.valueOf(3), t.getValue("f", 3));
        assertEquals(Long.valueOf(-2), t.getValue("f", -2.9));
        // NaN converts to 0, and an unparsable string such as "x" also gives 0 instead of an
        // exception.
        assertEquals(Long.valueOf(0), t.getValue("f", Double.NaN));
        assertEquals(Long.valueOf(12), t.getValue("f", "12"));
        assertEquals(Long.valueOf(0), t.getValue("f", "x"));
    }

    @Test
    public void doubleConversion() {
        MongoMetadataPrepared t = table("doubles", "f", Double.class);
        assertEquals(Double.valueOf(2), t.getValue("f", 2));
        assertEquals(Double.valueOf(5), t.getValue("f", 5L));
        assertEquals(Double.valueOf(1.5), t.getValue("f", "1.5"));
        // An unparsable string gives 0.0 here, matching the fallback for long.
        assertEquals(Double.valueOf(0), t.getValue("f", "x"));
    }

    @Test
    public void stringConversion() {
        assertEquals("12", table("strings", "f", String.class).getValue("f", 12));
    }

    @Test
    public void nullUnregisteredAndUnsupportedPassThrough() {
        MongoMetadataPrepared t = table("misc", "when", Date.class);
        t.setMetadata("n", Integer.class);
        t.setMetadata("none", null);
        // A null value stays null even though the field is registered as Integer.
        assertNull(t.getValue("n", null));
        Object value = new Object();
        assertSame(value, t.getValue("unregistered", value));
        assertSame(value, t.getValue("when", value));
        assertSame(value, t.getValue("none", value));
        // Date has no matching Type, so it maps to TYPE_NONE and its values pass through
        // unchanged.
        assertEquals(MongoMetadataPrepared.Type.TYPE_NONE, t.getMetadata("when"));
    }
}
