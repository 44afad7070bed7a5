/*
 * React Native native module, exposed to JS as "SessionManager", that forwards session calls to
 * SessionApi. JS first calls initialize to set the timeouts and security key. createSession then
 * registers observers, sets RSSI thresholds and starts a session, and endSession ends it. Observer
 * callbacks come back to JS as device events named BLEUpdate, SessionUpdate and ProxyUpdate, or
 * BLEError, SessionError and ProxyError with a map payload. Apart from that, a timer-driven script
 * emits a fixed series of BLE and proxy states every two seconds. The script's state is kept in
 * timer, counter and isConnect, which startTimer, stopTimer and the timer thread share.
 */
package com.ralvonex.retail.ballyrewards;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import session.SessionApi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import config.SecurityKey;
import config.SessionConfig;
import config.TimeoutConfig;

import observers.BleObserver;
import observers.ProxyObserver;
import observers.SessionObserver;

import error.ErrorEvent;

import timeouts.TimeoutType;

public class SessionManager extends ReactContextBaseJavaModule {
    /**
     * Null whenever no timer is running. startTimer only creates one when this is null, so
     * repeated starts never stack timers.
     */
    private Timer timer;
    /**
     * Ticks since the timer started; stopTimer resets it to zero.
     */
    private int counter = 0;
    private ReactApplicationContext reactContext;
    /**
     * Chooses the connect script (true) or the disconnect script (false); stopTimer sets it to
     * false.
     */
    private boolean isConnect = true;

    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    public SessionManager(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        Log.i("TAG", "message here 1");
    }

    /**
     * Runs on the Timer's own thread once per tick. With isConnect true, tick 0 sends idle, tick 5
     * (10 s) connecting, ticks 10–14 connected, ticks 15–29 out of range, ticks 30–44 in range,
     * and tick 45 onward out of range; ticks 1–4 and 6–9 send nothing.
     */
    private void handleTimerExecution() {
        Log.i("timer execute", "timer is executed");

        // Emits a fixed sequence of state events depending on the tick count
        if(isConnect){
            if(counter == 0) {
                sendEvent("BLEUpdate", "idle");
            }else if(counter == 5){
                sendEvent("BLEUpdate", "connecting");
            }else if(counter == 10 || counter > 10 && counter < 15){
                sendEvent("BLEUpdate", "connected");
            }else if(counter >= 15 && counter < 30){
                sendEvent("ProxyUpdate", "DEVICEOUTOFRANGE");
            }else if(counter >= 30 && counter < 45){
                sendEvent("ProxyUpdate", "DEVICEINRANGE");
            }else if(counter >= 45){
                sendEvent("ProxyUpdate", "DEVICEOUTOFRANGE");
            }
        }else{
            // Disconnect script: tick 0 sends disconnecting, tick 5 sends disconnected and then
            // stops the timer.
            if(counter == 0) {
                sendEvent("BLEUpdate", "disconnecting");
            }else if(counter == 5){
                sendEvent("BLEUpdate", "disconnected");
                stopTimer();

            }

        }
        counter ++;
    }
    /**
     * The JS listener for the given event name receives a map with event, errorType and
     * errorMessage keys.
     */
    private void sendErrorEvents(String event,ErrorEvent errorEvent){
        WritableMap errorMap = Arguments.createMap();
        errorMap.putString("event", event);
        errorMap.putString("errorType", errorEvent.getErrorType());
        errorMap.putString("errorMessage", errorEvent.getErrorMessage());
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event,errorMap);
    }
    /**
     * Emits a plain string payload under the type name.
     */
    private void sendEvent(String type, String event) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(type, event);
    }
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // With no initial delay the first tick runs at once. Fixed-rate scheduling may run
            // late ticks back to back to keep the 2 s average.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handleTimerExecution();
                }
            }, 0L, 2000L); // 2000 milliseconeds = 2 seconds
        }
    }

    private void stopTimer() {
        Log.i("timer called","timer end called");

        if (timer != null) {
            // Cancel stops future ticks and purge drops the cancelled task; nulling the field lets
            // startTimer build a new Timer.
            timer.cancel();
            timer.purge();
            timer = null;
            counter = 0;
            isConnect = false;
        }
    }
    @ReactMethod (isBlockingSynchronousMethod = true)
    public void addBLEObserver(){

        // Each call builds new observer instances for BLE, session and proxy updates.
        BleObserver observerBLE = new BleObserver() {
            @Override
            public void onError(ErrorEvent errorEvent) {

               sendErrorEvents("BLEError", errorEvent);
            }

            @Override
            public void onUpdate(Enum state) {

                sendEvent("BLEUpdate", "BLE update: "+state.name());
                // The state name is lowercased first, so DISCONNECTED matches too; the BLE
                // observers are cleared only after the update has been emitted.
                if("disconnected".equals(state.name().toLowerCase())){
                    removeBLEObservers();
                }
            }
        };
        SessionObserver sessionObserver = new SessionObserver() {

            @Override
            public void onError(ErrorEvent errorEvent) {
                sendErrorEvents("SessionError", errorEvent);
            }

            @Override
            public void onUpdate(Enum state) {
                sendEvent("SessionUpdate", "Session Update:"+state.name());
            }
        };
        ProxyObserver proxyObserver = new ProxyObserver() {

            @Override
            public void onError(ErrorEvent errorEvent) {
                sendErrorEvents("ProxyError", errorEvent);

            }

            @Override
            public void onUpdate(Enum state) {
                sendEvent("ProxyUpdate", "Proxy Update:"+state.name());

            }
        };
        SessionApi.setBleObserver(observerBLE);
        SessionApi.setSessionObserver(sessionObserver);
        SessionApi.setProxyObserver(proxyObserver);


    }
    @ReactMethod (isBlockingSynchronousMethod = true)
    public void createSession(ReadableMap props){
        // Observers are reset and the RSSI thresholds set before SessionApi.createSession runs.
        props.getMap("NativeMap");
        String accountNumber = props.getString("accountNumber");
        // getCurrentActivity returns null when no activity is attached to the React context.
        Activity currentActivity = getCurrentActivity();
        int connectRssi = props.getInt("connectRSSI");
        int disconnectRssi = props.getInt("disconnectRSSI");
        removeBLEObservers();
        addBLEObserver();
        SessionApi.setRssiThresholds(connectRssi, disconnectRssi);

        SessionApi.createSession(currentActivity,accountNumber);

    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void endSession(){
       Log.i("End Session","SessionEnd");
        SessionApi.endSession();
    }
    @Override
    public String getName() {
        return "SessionManager";
    }
    /**
     * Returns an empty string when getting the key throws, and logs the error instead of passing
     * it to JS.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPublicKey(){
        String pbKey ="";
        try{
             pbKey = SessionApi.getPublicKeyHolder().getPublicKey();
        }catch (Exception e){
             Log.e("Public Key Error", e.toString());

        }
       return pbKey;
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String initialize(ReadableMap props) {

        try {
            Log.i("initialised", "initialize called");
            String securityKeyString = props.getString("intermediateSecuritySecretKey");
            props.getDouble("sessionStartTime");
            // If the key string is null, the length call throws and the catch below returns the
            // exception text.
            Log.i("initialised", "security key length: " + securityKeyString.length());
            List<TimeoutConfig> timeouts = new ArrayList<>();
            // All three timeouts use the same value, 20.0.
            TimeoutConfig SESSION_START_TIMEOUT = new TimeoutConfig(TimeoutType.SESSION_START_TIMEOUT, 20.0);
            TimeoutConfig SESSION_TIMEOUT = new TimeoutConfig(TimeoutType.SESSION_TIMEOUT, 20.0);
            TimeoutConfig SESSION_END_TIMEOUT = new TimeoutConfig(TimeoutType.SESSION_END_TIMEOUT, 20.0);

            timeouts.add(SESSION_START_TIMEOUT);
            timeouts.add(SESSION_TIMEOUT);

            timeouts.add(SESSION_END_TIMEOUT);
            // Only the secret string comes from JS; the other constructor arguments are fixed as
            // null, null and an empty string.
            SecurityKey securityKey = new SecurityKey(null,null,"",securityKeyString);
            SessionApi.configure(new SessionConfig(
                    timeouts,
                    securityKey
            ));

            return "Initialized";

        } catch (Exception ex) {
            Log.e("Initialization Error", ex.toString());

            return ex.toString();

        }
    }
    /**
     * Public but not a React method, so JS cannot call it. createSession and the BLE observer's
     * disconnect branch use it.
     */
    public void removeBLEObservers(){
        SessionApi.clearBleObservers();
    }
}
