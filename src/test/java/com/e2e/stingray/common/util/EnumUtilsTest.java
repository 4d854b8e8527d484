/*
 * Checks EnumUtils lookups on an enum with three String properties, where RED and DARK_RED share
 * the value "r", so the tests can see which match wins and how several properties combine.
 */
package com.e2e.stingray.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class EnumUtilsTest {

    public enum Color {
        RED("r", "Red", "1"), GREEN("g", "Green", "2"), DARK_RED("r", "Dark red", "3");

        private final String value;
        /**
         * This field has the same name as Enum.name(), but getName returns "Red" while name()
         * stays "RED"; getEnum goes by the constant name and getEnumWithName by this property.
         */
        private final String name;
        private final String index;

        Color(String value, String name, String index) {
            this.value = value;
            this.name = name;
            this.index = index;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public String getIndex() {
            return index;
        }
    }

    @Test
    void byNameOrOneProperty() {
        assertEquals(Color.GREEN, EnumUtils.getEnum(Color.class, "GREEN"));
        assertNull(EnumUtils.getEnum(Color.class, "Green"));
        // A blank string gives null rather than an exception.
        assertNull(EnumUtils.getEnum(Color.class, " "));

        assertEquals(Color.GREEN, EnumUtils.getEnumWithValue(Color.class, "g"));
        assertEquals(Color.RED, EnumUtils.getEnumWithName(Color.class, "Red"));
        assertEquals(Color.DARK_RED, EnumUtils.getEnumWithIndex(Color.class, "3"));
        assertNull(EnumUtils.getEnumWithValue(Color.class, "x"));
        assertNull(EnumUtils.getEnumWithValue(Color.class, ""));
        // A property that the enum lacks gives null.
        assertNull(EnumUtils.getEnumWithProperty(Color.class, "missing", "r"));
    }

    @Test
    void bySeveralProperties() {
        // List.copyOf keeps the returned collection's iteration order, so this also checks that
        // RED comes before DARK_RED.
        assertEquals(List.of(Color.RED, Color.DARK_RED), List.copyOf(EnumUtils.getEnumsWithProperties(Color.class, Map.of("value", "r"))));
        // Every entry in the map must match: value "r" together with index "3" leaves only
        // DARK_RED.
        assertEquals(List.of(Color.DARK_RED), List.copyOf(EnumUtils.getEnumsWithProperties(Color.class, Map.of("value", "r", "index", "3"))));
        assertEquals(Color.RED, EnumUtils.getFirstEnumWithProperties(Color.class, Map.of("value", "r")));
        // "g" and "1" belong to different constants, so no constant matches both and the result is
        // null.
        assertNull(EnumUtils.getFirstEnumWithProperties(Color.class, Map.of("value", "g", "index", "1")));
    }
}
