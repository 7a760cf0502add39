package compat;

import java.lang.reflect.Field;

/**
 * A reflected view field, cached once found.
 */
public final class ViewReflection {
    public static Field cachedField;
}
