package com.talletia.zdm.mo;

import com.talletia.zdm.session.AbstractSession;
import com.talletia.zdm.update.FumoSessionContract;
import com.talletia.zdm.util.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Management objects registered by node path (DmEngine.sendManagementData(path, className)).
 * A handler is made once from its class name. Exec goes to a FumoSessionContract handler; a
 * handler with readNode(String, int, byte[]) gives the dynamic value of its leaf, one with
 * writeNode(String, int, byte[], int) takes the value the server writes to it.
 * A path starting with "." matches itself and its subtree; another path (e.g.
 * "/ExampleCo/AppAddr/SrvAddr/Addr") matches any node URI ending with it.
 */
public class MoRegistry {

    private final Map<String, String> mClassNames = new LinkedHashMap<>();
    private final Map<String, Object> mHandlers = new LinkedHashMap<>();

    public synchronized void register(String path, String className) {
        mClassNames.put(path, className);
        Logger.debug(this, "registered " + className + " for " + path);
    }

    public synchronized String findHandlerPath(String uri) {
        if (uri == null) {
            return null;
        }
        String found = null;
        for (String path : mClassNames.keySet()) {
            boolean match = path.startsWith(".")
                    ? uri.equals(path) || uri.startsWith(path + "/")
                    : uri.endsWith(path);
            if (match && (found == null || path.length() > found.length())) {
                found = path;
            }
        }
        return found;
    }

    /** The handler object for a registered path (made on first use). */
    public synchronized Object getHandler(String path) {
        Object handler = mHandlers.get(path);
        if (handler == null && mClassNames.containsKey(path)) {
            String className = mClassNames.get(path);
            for (Object made : mHandlers.values()) {
                if (made.getClass().getName().equals(className)) {
                    handler = made;
                }
            }
            if (handler == null) {
                try {
                    Constructor<?> ctor = Class.forName(className).getDeclaredConstructor();
                    ctor.setAccessible(true);
                    handler = ctor.newInstance();
                } catch (Exception e) {
                    Logger.errorWithThrowable(this, "can not make handler " + className, e);
                    return null;
                }
            }
            mHandlers.put(path, handler);
        }
        return handler;
    }

    /** Exec on uri: returns the handler's result (non-zero = accepted), 0 when none takes it. */
    public int execute(String uri, String correlator) {
        String path = findHandlerPath(uri);
        Object handler = path == null ? null : getHandler(path);
        if (handler instanceof FumoSessionContract) {
            return ((FumoSessionContract) handler).execute(uri, correlator);
        }
        return 0;
    }

    private Method readMethod(Object handler) {
        if (handler == null) {
            return null;
        }
        try {
            return handler.getClass().getMethod("readNode", String.class, int.class, byte[].class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public boolean hasReadHandler(String uri) {
        String path = findHandlerPath(uri);
        return path != null && readMethod(getHandler(path)) != null;
    }

    /** Reads a dynamic leaf: first the length (null buffer), then the value. */
    public byte[] readNode(String uri) {
        String path = findHandlerPath(uri);
        Object handler = path == null ? null : getHandler(path);
        Method read = readMethod(handler);
        if (read == null) {
            return null;
        }
        try {
            int len = (Integer) read.invoke(handler, uri, 0, null);
            if (len < 0) {
                return null;
            }
            byte[] value = new byte[len];
            read.invoke(handler, uri, 0, value);
            return value;
        } catch (Exception e) {
            Logger.errorWithThrowable(this, "read handler failed for " + uri, e);
            return null;
        }
    }

    /** Hands a value the server wrote to uri on to the node's write handler, if it has one. */
    public void writeNode(String uri, byte[] value) {
        String path = findHandlerPath(uri);
        Object handler = path == null ? null : getHandler(path);
        if (handler == null) {
            return;
        }
        try {
            handler.getClass().getMethod("writeNode", String.class, int.class, byte[].class, int.class)
                    .invoke(handler, uri, 0, value, value.length);
        } catch (NoSuchMethodException e) {
            // no write handler: the value stays in the tree only
        } catch (Exception e) {
            Logger.errorWithThrowable(this, "write handler failed for " + uri, e);
        }
    }

    /** The session management object: 2 = FUMO session, 3 = its report phase (same object). */
    public synchronized AbstractSession getSession(int type) {
        for (String path : mClassNames.keySet()) {
            Object handler = getHandler(path);
            if (handler instanceof AbstractSession) {
                return (AbstractSession) handler;
            }
        }
        return null;
    }
}
