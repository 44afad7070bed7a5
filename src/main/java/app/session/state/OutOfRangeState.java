/*
 * Waiting state that queues no command and uses the base ack-type list. It starts a 10 s one-shot
 * timer; when that fires, onFinished ignores its argument and switches the connection to
 * EndConnectionState.
 */
package app.session.state;

import app.ble.BleCardConnection;
import logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class OutOfRangeState extends ConnectionState 
{
	private final static String stateName = "OutRangeState";
	private final int timeoutMillis = 10000;
	private TimerTask taskTimeout;
	private Timer timerTimeout;

	public OutOfRangeState(BleCardConnection connection) 
	{
		super(connection);
	
		Logger.info(stateName, " Out Of Range State Constructor");
		startTimeout();
	}

	private void startTimeout() 
	{
		timerTimeout = new Timer();
		taskTimeout = new TimerTask() 
		{
			@Override
			public void run() 
			{
				onFinished(false);
			}
		};
		
		timerTimeout.schedule(taskTimeout, timeoutMillis);
	}

	
	@Override
	public void stopAll() 
	{
		super.stopAll();
		
		try 
		{
				// Cancelling stops a pending timeout. Any exception is logged and not rethrown.
				taskTimeout.cancel();
				timerTimeout.cancel();
				timerTimeout.purge();
		} 
		catch (Exception ex) 
		{
			Logger.error(stateName, ex.getMessage());
		}

	}

	@Override
	public void onFinished(boolean success) 
	{
		Logger.info(stateName, "finished because of timer time out");
		connection.setCurrentState(new EndConnectionState(connection));	
	}

	


}
