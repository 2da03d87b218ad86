// Stand-in for the host platform's API: common null-safe helpers.
package org.jkiss.utils;

import java.util.Collection;
import java.util.List;

public class CommonUtils {

    public static boolean toBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static Throwable getRootCause(Throwable error) {
        while (error.getCause() != null && error.getCause() != error) {
            error = error.getCause();
        }
        return error;
    }

    public static <T> Collection<T> safeCollection(Collection<T> value) {
        return value == null ? List.of() : value;
    }
}
