// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The context of a React instance: its native modules, the activity in the foreground, and the
 * JavaScript modules native code calls. With no JavaScript engine here, device events are
 * recorded (see {@link #getEmittedEvents()}) and printed as "event NAME DATA".
 */
public class ReactContext extends ContextWrapper {
    /** One device event sent to JavaScript. */
    public static final class Event {
        private final String name;
        private final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public Object getData() {
            return data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final List<Event> emittedEvents = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    synchronized (emittedEvents) {
                        emittedEvents.add(new Event(eventName, data));
                    }
                    System.out.println("event " + eventName + " " + data);
                }
            };
    private volatile List<NativeModule> nativeModules = Collections.emptyList();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Called once by the React instance with the modules of all its packages. */
    public void setNativeModules(List<NativeModule> modules) {
        nativeModules = Collections.unmodifiableList(new ArrayList<>(modules));
    }

    /** The module whose getName() is {@code name}, or null. */
    public NativeModule getNativeModule(String name) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    /** Set by the React instance when an activity resumes (null when it pauses). */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    /** The device events emitted so far, oldest first (a copy). */
    public List<Event> getEmittedEvents() {
        synchronized (emittedEvents) {
            return new ArrayList<>(emittedEvents);
        }
    }
}
