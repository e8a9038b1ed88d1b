/*
 * Builds model instances by reflection. A class without a no-argument constructor, or whose
 * constructor throws, makes createInstanceOf throw a RuntimeException wrapping the cause.
 */
package com.jb.smartkit.smartdatabase.utils;

import java.lang.reflect.Constructor;

public class LibUtils {
    /**
     * Creates a new instance of the class through its no-argument constructor, also when that is
     * not public.
     */
    public static <T> T createInstanceOf(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
