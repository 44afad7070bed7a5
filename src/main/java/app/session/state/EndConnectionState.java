/*
 * Final state. It sends a 0x01/0x12 command carrying the current key, waits with the long timeout,
 * and accepts only 0x82 replies. Success marks the session ended and the link idle; failure
 * reports a session-ending error and lets the base class close the connection. Either way it then
 * frees its queues.
 */
package app.session.state;

import app.ble.BleCardConnection;
import app.ble2.ConnectionSettings;
import app.command.CommandMessage;
import common.LinkState;
import logging.Logger;
import common.SessionStage;
import error.ErrorEvent;
import app.security.KeyUtil;

public class EndConnectionState extends ConnectionState 
{
	private final String stateName = "EndConnState";

	public EndConnectionState(BleCardConnection connection) 
	{
		super(connection);

		Logger.info(stateName, "EndConnState constructor");
		
		stateCode = (byte) 0x82;
	
		this.expectedCommands = new byte[] { (byte) 0x82 };
		this.sender.changeTimerTimeout(ConnectionSettings.getLongTimeout());
		commandQueue.enqueue(new CommandMessage((byte) 0x01, (byte) 0x12, KeyUtil.getKey()));
		
		this.connection.setSessionStage(SessionStage.ENDING);

	}

	@Override
	public void onFinished(boolean success) 
	{
		if (success) 
		{
			Logger.info(stateName, "disconnecting gatt server, removing all timers");
			connection.setSessionStage(SessionStage.ENDED);
			connection.setMessageType(LinkState.IDLE);
		} 
		else 
		{
			connection.reportSessionError(new ErrorEvent<>(ErrorEvent.SessionErrorKind.SESSIONENDINGERROR, "Session end timed out. Please check Gaming Machine for status."));	
			Logger.info(stateName, "Setting conn state as " + success);
			super.onFinished(success);		
		}
		
		this.releaseResources();
		// A null current state means no further state follows this one.
		connection.setCurrentState(null);		
	}


}
