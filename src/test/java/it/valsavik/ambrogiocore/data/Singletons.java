package it.valsavik.ambrogiocore.data;

import java.lang.reflect.Field;

/** Drops the app's static singletons, which would keep an earlier test's context. */
public final class Singletons {
    public static void reset(Class<?>... types) throws ReflectiveOperationException {
        for (Class<?> type : types) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
