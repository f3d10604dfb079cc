package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for Chaquopy's PyObject: a Python value seen from Java. Only the members the app calls.
 * callAttr reaches the module object's public instance method that carries the Python name; a
 * Python exception surfaces as a RuntimeException with its message, and None as null.
 */
public final class PyObject {
    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        for (Method method : value.getClass().getMethods()) {
            if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.length) continue;
            try {
                Object result = method.invoke(value, args);
                return result == null ? null : new PyObject(result);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw new RuntimeException(cause.getMessage(), cause);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new RuntimeException("TypeError: " + name + "() " + e.getMessage(), e);
            }
        }
        throw new RuntimeException("AttributeError: '" + value.getClass().getSimpleName()
                + "' object has no attribute '" + name + "' taking " + args.length + " arguments");
    }

    /** Like Chaquopy, only a Python bool converts; anything else throws ClassCastException. */
    public boolean toBoolean() {
        return (Boolean) value;
    }

    @Override public String toString() {
        return String.valueOf(value);
    }
}
