/*
 * Static string helpers: a non-empty check, splitting of comma-separated properties, and a
 * reflective toString.
 */
package org.cyberix.softwlc.springboot.util;

import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.builder.ToStringStyle.SHORT_PREFIX_STYLE;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public final class StringTools {

    public static String requireNotEmpty(String value, String message) {
        // isEmpty is true for null and for "", so both throw with the given message; blank text
        // such as " " passes.
        if (isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static List<String> propertyToList(String property) {
        // For "a, ,b", splitting gives "a", " " and "b"; trimming and dropping empty parts leaves
        // [a, b].
        return Stream.of(split(property, ','))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(toList());
    }

    public static String toString(Object object) {
        // Dumps fields by reflection in the short prefix style: the simple class name, then
        // field=value pairs.
        return ReflectionToStringBuilder.toString(object, SHORT_PREFIX_STYLE);
    }

}
