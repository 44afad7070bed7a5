/*
 * Repeating keep-alive state. Each cycle sets a 2500 ms sent-queue timeout and enqueues a
 * 0x01/0x17 command carrying the key. While restart mode is on, each success schedules the next
 * cycle 1000 ms later on a java.util.Timer. With restart mode off, construction or the next
 * success moves to EndConnectionState. Failure goes to the base class, which closes the
 * connection.
 */
package app.session.state;

import app.ble.BleCardConnection;
import app.command.CommandMessage;
import logging.Logger;
import app.security.KeyUtil;

import java.util.Timer;
import java.util.TimerTask;

public class KeepAliveState extends ConnectionState 
{

	private static boolean keepAliveRunning = true;
	/**
	 * Static and shared; other states re-enable it, and disableRestart ends the cycle at the next
	 * success.
	 */
	private static boolean restartMode = true;
	private TimerTask taskKeepAlive;
	private Timer timerKeepAlive;

	public KeepAliveState(BleCardConnection connection) {
		super(connection);
		Logger.info(tag, "KeepAliveConnState constructor");			
		expectedCommands = new byte[] { (byte) 0x87, (byte) 0x88, (byte) 0x83, (byte) 0x84, (byte) 0x82 };		
		stateCode = (byte) 0x87;

		if(restartMode)
		{
			Logger.info(tag, "initializing keep alive sess!");
			sendKeepAlive();
		}
		else
		{
			Logger.info(tag, "ending session because restartmode is off!");
			connection.setCurrentState(new EndConnectionState(connection));	
		}
	}

	public static void enableRestart() 
	{
		restartMode = true;
	}

	private void cancelTimers() 
	{

		try 
		{
			if (taskKeepAlive != null) 
			{
				taskKeepAlive.cancel();
			}
			if (timerKeepAlive != null) 
			{
				timerKeepAlive.cancel();
				timerKeepAlive.purge();
			}
		}
		catch (Exception ex) 
		{
			Logger.error(tag, ex.getMessage());
		}

		timerKeepAlive = null;
		taskKeepAlive = null;
	}

	public static boolean isRestartEnabled() 
	{
		return restartMode;
	}

	private void scheduleKeepAlive() 
	{
		markKeepAliveRunning();
		// The old timer is cancelled first, so each instance has at most one keep-alive waiting.
		cancelTimers();
		this.timerKeepAlive = new Timer();
		this.taskKeepAlive = new TimerTask() 
		{
			@Override
			public void run() 
			{
				sendKeepAlive();
			}
		};
		// Runs once after 1 s on the Timer's own thread, not the main thread.
		this.timerKeepAlive.schedule(taskKeepAlive, 1000L);
	}

	public static void markKeepAliveRunning() {
		keepAliveRunning = true;
	}

	public static void disableRestart()
	{
		restartMode = false;
	}

	@Override
	public void stopAll() 
	{
		super.stopAll();
		cancelTimers();
	}

	@Override
	public void onFinished(boolean success) 
	{
		if(!success)
		{
			Logger.info(this.tag, "Setting conn state as " + success);
			super.onFinished(success);
		}		
		else
		{
			Logger.info(this.tag, "restarting keep alive sess!");
			if(restartMode)
			{
				scheduleKeepAlive();
			}
			else
			{
				connection.setCurrentState(new EndConnectionState(connection));				
			}

		}
	}

	public void sendKeepAlive() 
	{
		this.sender.changeTimerTimeout(2500);
		this.commandQueue.enqueue(new CommandMessage((byte) 0x01, (byte) 0x17, KeyUtil.getKey(), true));
		Logger.info(this.tag, "cq.start() called");
	}


}
