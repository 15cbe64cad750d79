// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs Android's native
// runtime: plain Java doing the bridge's work for this app. Called members only.
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bridge between the native modules and JS. JS is whoever drives the app (the start's call
 * script, or a test): it calls native methods through {@link #callNativeMethod}, and the events
 * that native code sends it are recorded in {@link #getEvents()}.
 */
public class CatalystInstance {
  /** An event sent to JS: through RCTDeviceEventEmitter (viewTag null) or RCTEventEmitter. */
  public static final class Event {
    public final String name;
    public final Integer viewTag;
    /** The payload as plain Java: HashMap, ArrayList, Double, String, Boolean or null. */
    public final Object data;

    Event(String name, Integer viewTag, Object data) {
      this.name = name;
      this.viewTag = viewTag;
      this.data = data;
    }

    @Override
    public String toString() {
      return (viewTag == null ? "" : viewTag + " ") + name + " " + data;
    }
  }

  /** One JS → native call: what its Promise and Callbacks gave back to JS. */
  public static final class Call implements Promise {
    public volatile boolean settled;
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    public final Map<Integer, List<Object>> callbacks = new LinkedHashMap<>();

    @Override
    public synchronized void resolve(Object result) {
      value = Arguments.toJava(result);
      settled = true;
    }

    @Override
    public synchronized void reject(String code, String message) {
      this.code = code;
      this.message = message;
      settled = true;
    }

    @Override
    public void reject(String code, Throwable throwable) {
      reject(code, throwable.getMessage());
    }

    @Override
    public void reject(Throwable throwable) {
      reject("EUNSPECIFIED", throwable.getMessage());
    }

    Callback callback(final int index) {
      return args -> {
        List<Object> values = new ArrayList<>();
        for (Object arg : args) {
          values.add(Arguments.toJava(arg));
        }
        synchronized (Call.this) {
          callbacks.put(index, values);
        }
      };
    }

    @Override
    public String toString() {
      if (code != null) return "rejected " + code + ": " + message;
      return settled ? "resolved " + value : callbacks.isEmpty() ? "pending" : "callbacks " + callbacks;
    }
  }

  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final List<Event> events = new CopyOnWriteArrayList<>();

  public CatalystInstance(Collection<NativeModule> nativeModules) {
    for (NativeModule module : nativeModules) {
      modules.put(module.getName(), module);
    }
  }

  public Collection<NativeModule> getNativeModules() {
    return modules.values();
  }

  public NativeModule getNativeModule(String moduleName) {
    return modules.get(moduleName);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : modules.values()) {
      if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    }
    return null;
  }

  /** The stand-in's bridge is never idle, busy or torn down, so its listeners are not called. */
  public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}

  /** The events sent to JS so far, oldest first. */
  public List<Event> getEvents() {
    return new ArrayList<>(events);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T)
        Proxy.newProxyInstance(
            jsInterface.getClassLoader(),
            new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
              if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
              if (args.length == 3) { // RCTEventEmitter.receiveEvent(viewTag, name, event)
                events.add(new Event((String) args[1], (Integer) args[0], Arguments.toJava(args[2])));
              } else { // RCTDeviceEventEmitter.emit(name, data)
                events.add(new Event((String) args[0], null, Arguments.toJava(args[1])));
              }
              return null;
            });
  }

  /**
   * JS calls a native module's method: the @ReactMethod is found by name, JS values (numbers,
   * strings, booleans, Maps, Lists) are turned into its parameter types, and a trailing Promise or
   * Callbacks are given. Runs on the calling thread.
   */
  public Call callNativeMethod(String moduleName, String methodName, List<?> jsArgs)
      throws Exception {
    NativeModule module = modules.get(moduleName);
    if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
    Method method = findReactMethod(module.getClass(), methodName);
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    Call call = new Call();
    int callbacks = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        args[i] = call;
      } else if (types[i] == Callback.class) {
        args[i] = call.callback(callbacks++);
      } else {
        args[i] = Arguments.fromJS(i < jsArgs.size() ? jsArgs.get(i) : null, types[i]);
      }
    }
    method.setAccessible(true);
    try {
      method.invoke(module, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
      throw (Error) e.getCause();
    }
    return call;
  }

  private static Method findReactMethod(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
          return method;
        }
      }
    }
    throw new IllegalArgumentException("No @ReactMethod " + name + " in " + type.getName());
  }
}
