package net.galnora.app.testing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Private members of the code under test, reached by reflection. */
public final class Reflect {
    private Reflect() {}

    /** Calls target's declared method of that name and arity; its own exception is rethrown. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try { return m.invoke(target, args); } catch (InvocationTargetException e) { throw (Exception) e.getCause(); }
            }
        throw new NoSuchMethodException(name);
    }

    /** target's declared field of that name, set to value first when one is given. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name, Object... value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (value.length > 0) f.set(target, value[0]);
        return (T) f.get(target);
    }
}
