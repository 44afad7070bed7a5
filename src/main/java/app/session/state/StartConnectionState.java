/*
 * Session start state. If a valid security key is configured, it first sends a 0x01/0x19 validate
 * command and waits for its ack, then starts the session whatever the result. Starting resets the
 * reader status and session settings, enqueues the 0x41–0x43 card commands when card data is
 * present, and sends 0x11 with the short timeout. Success leads to the created stage with RSSI
 * reading, or to EndConnectionState if restart is off; failure or a requested stop closes the
 * connection.
 */
package app.session.state;

import app.ble.BleCardConnection;
import app.command.CommandMessage;
import app.ble2.ConnectionSettings;
import logging.Logger;
import common.ReaderConfig;
import common.SessionStage;
import error.ErrorEvent;
import app.security.KeyUtil;

public class StartConnectionState extends ConnectionState 
{
	
	public StartConnectionState(BleCardConnection connection) 
	{
		super(connection);

		Logger.info(this.tag, "StartConnState constructor");		
		
		if(ConnectionSettings.getSecurityKey() != null && ConnectionSettings.getSecurityKey().getKey() != null && ConnectionSettings.getSecurityKey().isValid())
		{
			Logger.info(this.tag, "Valid security settings, sending validate command");
			sendValidateKey();
		}
		else 
		{
			startSession();
		}
	}

	private void onKeyValidated(boolean result) 
	{
		Logger.info(this.tag,"validate success?" + result);
		// The listener is cleared before the session commands are enqueued. The validation result
		// is only logged and does not change what follows.
		commandQueue.clearAckListener();
		startSession();
	}

	private void sendValidateKey() 
	{
		// The sent-command queue is told to ignore the next command, which is the validate message
		// enqueued below.
		sender.ignoreNextCommand();
		Logger.info(this.tag, "Setting validate listener");
		
		commandQueue.setAckListener((result)->{onKeyValidated(result);});
		commandQueue.enqueue(new CommandMessage((byte) 0x01, (byte) 0x19, KeyUtil.getKey()));

		Logger.info(this.tag, "Enqueued validate key message to outQueue");
	}

	private void startSession() 
	{		
		this.notifyStatus(ReaderConfig.UNAVAILABLE);
		SessionSettings.clear();
		this.expectedCommands = new byte[] { (byte) 0x81, (byte) 0x84, (byte) 0x82 };
		this.stateCode = (byte) 0x81;
	
		// Without encryption the stored key is dropped and the shared exchange flag is reset.
		if(!BleCardConnection.encryptionEnabled)
		{
			KeyUtil.clearKey();
			keyExchanged = false;
		}
		
		// Card commands need card data and a non-empty card id, and they queue ahead of 0x11.
		if (ConnectionSettings.getSecurityKey() != null && ConnectionSettings.getSecurityKey().getCardData() != null
				&& ConnectionSettings.getSecurityKey().getCardId().length() > 0) 
		{
			Logger.info(this.tag, "Valid security settings, sending digital card command");
			commandQueue.enqueue(new CommandMessage((byte) 0x41));			
			commandQueue.enqueue(new CommandMessage((byte) 0x42));			
			commandQueue.enqueue(new CommandMessage((byte) 0x43));		
		
		}
		
		KeepAliveState.markKeepAliveRunning();
		KeepAliveState.enableRestart();
		
		this.sender.changeTimerTimeout(ConnectionSettings.getShortTimeout());	
		commandQueue.enqueue(new CommandMessage((byte) 0x11));
		Logger.info(this.tag, "cq.executeNextCommand() called");
	}

	@Override
	public void onFinished(boolean success) 
	{

		// A requested stop counts as failure here even when success is true. Only a plain failure
		// reports the communication error.
		if (!success || this.stopRequested) 
		{
			if(this.stopRequested)
			{
				Logger.debug(this.tag, "Already handled in when processing SessionStartAck");
			}
			else
			{
				BleCardConnection.reportError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.COMMUNICATIONERROR , "Communication error. No response from Gaming Machine."));			
			}

			Logger.info(this.tag, "Setting conn state as false");
			super.onFinished(false);
		} else {
			this.stopAll();
			if (KeepAliveState.isRestartEnabled()) 
			{
				this.connection.startRssiReading();
				this.connection.setSessionStage(SessionStage.CREATED);
			} else {
				this.connection.setCurrentState(new EndConnectionState(this.connection));
			}
		}
	}

}
