package com.chaquo.python;

/**
 * Stand-in for the embedded Python runtime (Chaquopy's Python class), which needs Android native
 * code and can't run here. Only the members the app calls. The one module it knows is
 * "maxbridge.runtime", served by the Java class maxbridge.Runtime.
 */
public final class Python {
    /** The runtime is started once per process, as on the device. */
    private static Python instance;

    /** What Python.start takes; AndroidPlatform is the only kind the app uses. */
    public abstract static class Platform {}

    private Python() {}

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        if (!"maxbridge.runtime".equals(name)) {
            throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
        }
        return new PyObject(maxbridge.Runtime.module());
    }
}
