/*
 * Looks up enum constants of a given type by exact, case-sensitive comparison, either of the
 * constant's name or of String bean properties read through Commons BeanUtils. The single-value
 * lookups return the first matching constant in declaration order or null, and return null without
 * searching when the value is blank. The multi-property lookup returns every constant whose listed
 * properties all match. Unmatched values are logged at debug level rather than thrown.
 */
package com.e2e.stingray.common.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumUtils {
    private static final Logger logger = LoggerFactory.getLogger(EnumUtils.class);

	/**
     * Converts a string to an enum based on the enum instance name.
     *
     * @param enumType
     *         Enum type.
     * @param value
     *         Enum name.
     * @return Enum instance.
     */
    public static <E extends Enum<E>> E getEnum(Class<E> enumType, String value) {
        Preconditions.checkNotNull(enumType, "Enumeration type is null");
        // Null, empty and whitespace-only values return null at once, without a log entry.
        if (StringUtils.isNotBlank(value)) {
            for (E enumInstance : enumType.getEnumConstants()) {
                // name() is compared with equals, so "red" does not find RED.
                if (enumInstance.name().equals(value)) {
                    return enumInstance;
                }
            }
            logger.debug("WARN: Unrecognized {} ({})", enumType.getName(), value);
        }
        return null;
    }

	/**
     * Converts a string to an enum based on the enum instance string property "value".
     *
     * @param enumType
     *         Enum type.
     * @param value
     *         Enum value property.
     * @return Enum instance.
     */
    public static <E extends Enum<E>> E getEnumWithValue(Class<E> enumType, String value) {
        // The enum must expose a public getValue() returning String; for example, a value of "1"
        // returns the first constant whose getValue() gives "1".
        return getEnumWithProperty(enumType, "value", value);
    }

	/**
     * Converts a string to an enum based on the enum instance string property "name".
     *
     * @param enumType
     *         Enum type.
     * @param value
     *         Enum name property.
     * @return Enum instance.
     */
    public static <E extends Enum<E>> E getEnumWithName(Class<E> enumType, String value) {
        // Reads a getName() getter, not Enum.name(), so an enum without one fails the property
        // read and the lookup returns null.
        return getEnumWithProperty(enumType, "name", value);
    }

    /**
     * Converts a string to an enum based on the enum instance string property "index".
     *
     * @param enumType
     *         Enum type.
     * @param value
     *         Enum index property.
     * @return Enum instance.
     */
    public static <E extends Enum<E>> E getEnumWithIndex(Class<E> enumType, String value) {
        // The index getter must return a String, because the value read is cast to String.
        return getEnumWithProperty(enumType, "index", value);
    }

    /**
     * Converts a string to an enum based on the enum instance string property.
     *
     * @param enumType
     *            Enum type.
     * @param enumProperty
     *            Enum property name to match the enum with.
     * @param enumPropertyValue
     *            Enum property value to match the enum with.
     * @return Enum instance.
     */
    public static <E extends Enum<E>> E getEnumWithProperty(Class<E> enumType, String enumProperty,
            String enumPropertyValue) {
        try {
        	Preconditions.checkNotNull(enumType, "Enumeration type is null");
        	if(StringUtils.isNotBlank(enumPropertyValue)) {
	            for (E enumInstance : enumType.getEnumConstants()) {
	                // Reads the property through its public getter, so "value" calls getValue(); a
	                // non-String result throws ClassCastException, which is not among the caught
	                // exceptions and reaches the caller.
	                String actualValue = (String)PropertyUtils.getProperty(enumInstance, enumProperty);
	                // StringUtils.equals handles null, so a constant whose property is null never
	                // matches the non-blank value.
	                if (StringUtils.equals(actualValue, enumPropertyValue)) {
	                    return enumInstance;
	                }
	            }
	            logger.debug("WARN: Unrecognized {} ({})", enumType.getName(), enumPropertyValue);
        	}
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            logger.error("Unable to retrieve enum(type={}) for value={}" + e, enumType, enumPropertyValue);
        }
        return null;
    }

    /**
     * Converts a multiple properties to an enum based on the enum instance string property.
     *
     * @param enumClass
     *            Enum type.
     * @param enumPropertyToEnumValueMap
     *            Enum property name to match the enum with as keys  and enum property values to match the enum with as values.
     * @return Enum instances collection.
     */
    public static <E extends Enum<E>> Collection<E> getEnumsWithProperties(Class<E> enumClass,
                                                   Map<String, String> enumPropertyToEnumValueMap) {
        Preconditions.checkNotNull(enumClass, "Enumeration type is null");
        Preconditions.checkNotNull(enumPropertyToEnumValueMap, "Must define at least one property/value entry to match enum with");

        // Collections2.filter returns a live view: the predicate runs again on every iteration, so
        // repeated reads log errors again, and later changes to the map alter the result. An empty
        // map matches every constant.
        return Collections2.filter(Arrays.asList(enumClass.getEnumConstants()), enumInstance -> {
            // an enum is filtered out as soon as one of its properties differs from the defined value;
            // properties that cannot be read are logged and skipped
            for(Map.Entry<String, String> enumPropertyAndValueEntry : enumPropertyToEnumValueMap.entrySet()) {
                try{
                    String enumInstancePropertyValue = (String)PropertyUtils.getProperty(enumInstance, enumPropertyAndValueEntry.getKey());
                    if(!StringUtils.equals(enumInstancePropertyValue, enumPropertyAndValueEntry.getValue())) {
                        return false;
                    }
                }
                catch (Throwable e) {
                    logger.error("Unable to retrieve enum(type={}) for the property/value pairs {}" + e, enumClass, enumPropertyToEnumValueMap.toString());
                }
            }
            return true;
        });
    }

    public static <E extends Enum<E>> E getFirstEnumWithProperties(Class<E> enumClass,
            Map<String, String> enumPropertyToEnumValueMap) {
        // Iterating the view stops at the first match in declaration order, and null is returned
        // when none match.
        return Iterables.getFirst(getEnumsWithProperties(enumClass, enumPropertyToEnumValueMap), null);
    }
}
