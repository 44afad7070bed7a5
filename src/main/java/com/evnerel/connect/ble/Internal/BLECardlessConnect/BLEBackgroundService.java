/*
 * Runs a Bluetooth card session as a started Android service. A scan intent carrying CARD_NUMBER
 * subscribes three status listeners, one each to the connection-state, session-stage and range
 * stores, and then starts scanning through BleCardConnection. Session and connection callbacks
 * drive the lifecycle. When a session reaches CREATED, handleAction posts an ongoing foreground
 * notification. Early connection states remove that notification, and disconnection or session end
 * stops the service. onDestroy then disconnects and drops all three subscriptions, using the same
 * keys they were registered under.
 */
package com.evnerel.connect.ble.Internal.BLECardlessConnect;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.ble.BleCardConnection;

import app.ble2.SgResourceLoader;

import com.ralvonex.retail.ballyrewards.R;

import store.CardStateStore;
import store.RangeStatusStore;

import error.ErrorEvent;

import listener.StatusListener;

import channel.DataChannelManager;

import common.ConnectionState;
import logging.Logger;
import common.RangeState;
import common.SessionStage;

public class  BLEBackgroundService extends Service {


    /**
     * Resolved from the ACTIVITY_NAME extra in onStartCommand. It stays null when the extra is
     * absent or Class.forName cannot find the class.
     */
    private Class<?> activityClass;
    /**
     * Assigned only when a scan intent with a card number arrives. The stop action and onDestroy
     * call it inside try blocks, so a call made before it is set is logged rather than thrown.
     */
    private BleCardConnection cardlessSession;
    /**
     * Each store is subscribed and unsubscribed under its own fixed key, so the matching
     * unsubscribe method removes exactly the listener that onStartCommand added.
     */
    private final String bleSessionKey = "BackgroundBLE";
    private final String proxSessionKey = "BackgroundProx";
    private final String statusSessionKey = "BackgroundStatus";

    /**
     * Store singletons are fetched on every onStartCommand. The unsubscribe methods null-check
     * them because onDestroy can run before any start.
     */
    private CardStateStore bleManager;
    private RangeStatusStore proxManager;
    private DataChannelManager statusManager;

    private NotificationManager notificationManager;
    /**
     * Captured on every start from the running task list. It becomes the component that the
     * notification's tap intent opens.
     */
    private ComponentName topActivity;

    private StatusListener bleListener;
    private StatusListener proxListener;
    private StatusListener statusListener;

    /**
     * The system service is looked up once and cached for later channel creation.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Listener of BLE status notifications
     */
    private void startBleListening(String sessionKey)
    {
        try
        {
            // Every connection-state change is cast back to ConnectionState and handed to
            // updateConnectionStatus. Error events are ignored.
            bleListener = new StatusListener<ConnectionState>()
            {
                @Override
                public  void onStatusChanged(Enum<ConnectionState> status)
                {
                    updateConnectionStatus((ConnectionState) status);

                }

                @Override
                public void onError(ErrorEvent error) { }
            };
            // If subscribing throws, the exception is logged and the service carries on without
            // connection updates.
            bleManager.subscribe(bleListener, sessionKey);
        }
        catch (Exception ex)
        {
            Logger.logException("BLEBackgroundService", ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }

    /**
     * Listener of Proximity status notifications
     */
    private void startProxListening(String sessionKey)
    {
        try
        {
            // Range changes go only to updateProxStatus, which logs them and never changes the
            // service lifecycle.
            proxListener = new StatusListener<RangeState>()
            {
                @Override
                public void onStatusChanged(Enum<RangeState> status)
                {
                    updateProxStatus((RangeState) status);
                }

                @Override
                public void onError(ErrorEvent error) { }
            };

            proxManager.subscribe(proxListener, sessionKey);
        }
        catch (Exception ex)
        {
            Logger.logException("BLEBackgroundService", ex.getMessage(), ex);
        }
    }

    /**
     * Listener of Session status notifications
     */
    private void startStatusListening(String sessionKey)
    {
        try
        {
            // Session-stage changes are what trigger the foreground notification and the stop on
            // ENDED.
            statusListener = new StatusListener<SessionStage>()
            {
                @Override
                public void onStatusChanged(Enum<SessionStage> status)
                {
                    updateSessionStatus((SessionStage) status);
                }

                @Override
                public void onError(ErrorEvent error) { }
            };

            statusManager.subscribe(statusListener, sessionKey);
        }
        catch (Exception ex)
        {
            Logger.logException("BLEBackgroundService", ex.getMessage(), ex);
        }
    }

    /**
     * Only UNKNOWN, logged as an error, and DEVICEOUTOFRANGE, logged as debug, produce output.
     * Other range states are ignored.
     */
    private void updateProxStatus(RangeState rangeState) {
        switch (rangeState)
        {
            case UNKNOWN:
                Logger.error("BLEBackgroundService", "updateProxStatus: " + rangeState.name());

                break;
            case DEVICEOUTOFRANGE:
                Logger.debug("BLEBackgroundService", "updateProxStatus: " + rangeState.name());

                break;
        }
    }

    /**
     * Recognises two actions: startforeground builds and posts the notification, and
     * stopforeground ends the session. Any other action, or a null intent or action, does nothing.
     * Exceptions are logged, not rethrown.
     */
    public void handleAction(Intent intent) {
        try {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.evnerel.cardlesssdemo.action.startforeground")) {

                    // Reopens the captured top activity. SINGLE_TOP reuses that activity if it is
                    // already on top instead of stacking a new copy.
                    Intent notificationIntent = new Intent();
                    notificationIntent.setComponent(topActivity);
                    notificationIntent.setAction("com.evnerel.cardlesssdemo.action.main");
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // On Android 12 (S) and later, PendingIntents must declare mutability, so
                    // FLAG_IMMUTABLE is set. Older versions pass 0.
                    int pendingFlags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        pendingFlags = PendingIntent.FLAG_IMMUTABLE;

                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, pendingFlags);

                    // The End session button sends this intent back to the service. onStartCommand
                    // passes it to handleAction, which calls endSession.
                    Intent endSessionIntent = new Intent(this, BLEBackgroundService.class);

                    endSessionIntent.setAction("com.evnerel.cardlesssdemo.action.stopforeground");
                    PendingIntent endPendingIntent = PendingIntent.getService(this, 0,
                            endSessionIntent, pendingFlags);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.notification_icon);

                    CharSequence contentTitle = SgResourceLoader.getContentTitle(this);
                    CharSequence tickerText = SgResourceLoader.getTicker(this);
                    CharSequence contentText = SgResourceLoader.getContentText(this);
                    int smallIconResourceId = SgResourceLoader.getSmallIcon(this);
                    Bitmap largeIconBitmap = SgResourceLoader.getLargeIcon(this);

                    // This channel id must equal CHANNEL_ID below. Otherwise, on Android 8 (O) and
                    // later, the notification would target a channel that was never created.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "7020_foreground")
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "End session",
                                    endPendingIntent))
                            .setContentTitle(contentTitle)
                            .setTicker(tickerText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                            .setContentText(contentText)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSmallIcon(smallIconResourceId)
                            .setLargeIcon(largeIconBitmap);

                    // On O and later, the channel has to exist before startForeground posts the
                    // notification. Recreating an existing id just updates its settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        String channelName = getString(R.string.channel_name);
                        String channelDescription = getString(R.string.channel_description);

                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        final String CHANNEL_ID = "7020_foreground";

                        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);

                        // Configure the notification channel.
                        notificationChannel.setDescription(channelDescription);

                        notificationChannel.setLightColor(Color.BLUE);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        getNotificationManager().createNotificationChannel(notificationChannel);
                    } else
                        NotificationManagerCompat.from(this);

                    Notification notification = notificationBuilder.build();

                    // Notification id 1 is the one that stopForeground(true) in
                    // updateConnectionStatus removes.
                    startForeground(1, notification);
                } else if (intent.getAction().equals("com.evnerel.cardlesssdemo.action.stopforeground")) {
                    Logger.info("BLEBackgroundService", "Clicked Stop");
                    cardlessSession.endSession();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logException("BLEBackgroundService", ex.getMessage(), ex);
        }
    }

    public void unsubscribeBle()
    {
        if (bleManager != null)
            bleManager.unsubscribe(bleSessionKey);
    }

    public void unsubscribeProx()
    {
        if (proxManager != null)
            proxManager.unsubscribe(proxSessionKey);
    }

    public void unsubscribeStatus()
    {
        if (statusManager != null)
            statusManager.unsubscribe(statusSessionKey);
    }

    /**
     * Example: SCANNING removes the notification, and CONNECTED leaves it alone. DISCONNECTED
     * logs, then stops the service, and onDestroy disconnects and unsubscribes.
     */
    public void updateConnectionStatus(ConnectionState connState)
    {
        Logger.debug("BLEBackgroundService", "updateConnectionStatus: " + connState.name());
        switch(connState)
        {
            case IDLE:
            case SCANNING:
            case CONNECTING: {
                this.stopForeground(true);
                break;
            }
            case CONNECTED:
            {
                break;
            }
            // These two cases have no break, so after logging they fall into default and stop the
            // service.
            case DISCONNECTING:
            case DISCONNECTED: {
                Logger.debug("BLEBackgroundService", "IDLE  | DISCONNECTED |  DISCONNECTED");
            }
            default: {
                stopSelf();
                break;
            }
        }
    }

    /**
     * CREATED is the only stage that puts the service in the foreground. IDLE, CREATING and ENDING
     * do nothing.
     */
    public void updateSessionStatus(SessionStage sessionStage)
    {
        Logger.debug("BLEBackgroundService","updateSessionStatus: " + sessionStage);
        switch(sessionStage)
        {
            case IDLE:
            case CREATING:
                break;
            case CREATED:
            {
                // A locally built intent reuses the same notification path as an external
                // startforeground request.
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.evnerel.cardlesssdemo.action.startforeground");
                handleAction(serviceIntent);
                break;
            }
            case ENDING: {
                break;
            }
            // ENDED has no break, so it logs and then falls into default, which stops the service.
            case ENDED:
            {
                Logger.debug("BLEBackgroundService", "SESSION ENDING/ENDED");
            }
            default: {
                stopSelf();
                break;
            }
        }
    }

    @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
      try {
          // The session is disconnected before the listeners are removed. A failure here is logged
          // and does not prevent the unsubscribes.
          cardlessSession.disconnect();
      }
      catch (Exception ex)
      {
          Logger.error("BLEBackgroundService", ex.getLocalizedMessage());
      }
      unsubscribeBle();
      unsubscribeStatus();
      unsubscribeProx();

      Logger.debug("BLEBackgroundService", "SERVICE DESTROYED!");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      Logger.info("LocalService", "Received start id " + startId + ": " + intent);
      ActivityManager activityManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );

      // Asks for at most one task. get(0) assumes the list is non-empty.
      List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
      topActivity= taskList.get(0).topActivity;

      bleManager = CardStateStore.getInstance();
      statusManager = DataChannelManager.getInstance();
      proxManager = RangeStatusStore.getInstance();

      // Android can restart a sticky service with a null intent. That case posts an error through
      // the connection store and requests a stop.
      if (intent == null)
      {
          Logger.error("BLEBackgroundService", "INTENT NULL SERVICE ABORTED");
          bleManager.postError(new ErrorEvent<>(ErrorEvent.GeneralErrorKind.UnknownError, "INTENT NULL SERVICE ABORTED"));
          stopSelf();
          return START_STICKY;
      }
      // Start and stop actions are handled here, and only a scan action goes on past the next
      // check.
      handleAction(intent);
      if (intent != null &&
              !"com.evnerel.cardlessdemo.action.scan".equals(intent.getAction())) {
          return START_STICKY;
      }

      // A missing card number publishes an error and requests a stop; no session is started.
      String cardNumber = intent.getStringExtra("CARD_NUMBER");
      if (cardNumber == null)
      {
          Logger.error("BLEBackgroundService", "EXTRAS ARE NULL SERVICE ABORTED");
          bleManager.postError(new ErrorEvent<>(ErrorEvent.GeneralErrorKind.UnknownError, "EXTRAS ARE NULL SERVICE ABORTED"));
          stopSelf();
          return START_STICKY;
      }
      // Extract Activity name from extras
      String activityName = intent.getStringExtra("ACTIVITY_NAME");

      // Build Class<?> from Activity name
      if(activityName != null) {
          try {
              // A failed lookup posts an error but does not abort the start.
              activityClass = Class.forName(activityName);
              Logger.debug("BLEBackgroundService", activityClass.getName());
          } catch (ClassNotFoundException e) {
              e.printStackTrace();
              bleManager.postError(new ErrorEvent<>(ErrorEvent.GeneralErrorKind.UnknownError, "", e));
          }
      }

      Logger.debug("BLEBackgroundService", "SERVICE STARTED");
      // Listeners are registered before startScan, so status changes raised once scanning begins
      // can reach this service.
      startBleListening(bleSessionKey);
      startStatusListening(statusSessionKey);
      startProxListening(proxSessionKey);

      // Builds the connection singleton from the application context and the card number.
      cardlessSession  = BleCardConnection.getInstance(getApplicationContext(), cardNumber);
      try{

          cardlessSession.startScan();

      }
      catch(Exception ex){
          ex.printStackTrace();
          Logger.error("BLEBackgroundService", ex.getMessage());
          bleManager.postError(new ErrorEvent<>(ErrorEvent.GeneralErrorKind.UnknownError, "", ex));
      }
      // START_STICKY asks Android to recreate the service after it is killed, and such a restart
      // arrives with the null intent handled above.
      return START_STICKY;
  }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task from recents stops the service, and onDestroy then disconnects
        // the session.
        stopSelf();
    }

}
