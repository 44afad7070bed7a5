/*
 * Session state that enqueues a single 0x16 command and accepts only 0x86 replies (plus 0x80,
 * which every state accepts). On success it hands the connection to a new StartConnectionState; on
 * failure the base class tears down and closes the connection.
 */
package app.session.state;

import app.ble.BleCardConnection;
import app.command.CommandMessage;
import logging.Logger;
import common.SessionStage;

public class ClientExchangeState extends ConnectionState {

	public ClientExchangeState(BleCardConnection connection) {
		super(connection);
		// Replaces the ack-type list set by the base constructor.
		this.expectedCommands = new byte[] { (byte) 0x86 };
		Logger.info(this.tag, "===========ClientExchangeState constructor========");
		this.stateCode = (byte) 0x86;
		this.connection.setSessionStage(SessionStage.CREATING);
		this.commandQueue.enqueue(new CommandMessage((byte) 0x16));
		
		Logger.info(this.tag, "cq.executeNextCommand() called");
	}

	@Override
	public void onFinished(boolean success) {
		
		super.onFinished(success);
		if(success)
		{
			connection.setCurrentState(new StartConnectionState(connection));
		}
		else
		{
			Logger.info(this.tag, "Setting conn state as false");
		}
	}

}
