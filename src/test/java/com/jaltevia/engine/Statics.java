/*
 * Writes a named static field by reflection, private or not, so setUp methods can reset
 * process-wide state.
 */
package com.jaltevia.engine;

import java.lang.reflect.Field;

/** Robolectric keeps a class's static state from one test to the next: tests start it afresh. */
final class Statics {
    private Statics() {}

    static void set(Class<?> owner, String field, Object value) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
