/*
 * Key exchange starts here. The state clears the stored key and the shared exchange flag, turns
 * keep-alive restart back on, enqueues 0x10 and then 0x15, and accepts 0x80 and 0x85 replies. On
 * success the session continues in ClientExchangeState.
 */
package app.session.state;

import app.ble.BleCardConnection;
import app.command.CommandMessage;
import logging.Logger;
import common.SessionStage;
import app.security.KeyUtil;

public class InitKeyExchangeState extends ConnectionState {

	public InitKeyExchangeState(BleCardConnection connection) 
	{
		super(connection);

		expectedCommands = new byte[] { (byte) 0x80, (byte) 0x85 };
		Logger.info(this.tag, "===============InitKeyExchangeState constructor===============");

		stateCode = (byte) 0x85;
		// The flag is static, so this resets it for every state.
		keyExchanged = false;
				
		KeyUtil.clearKey();
		
		KeepAliveState.markKeepAliveRunning();
		KeepAliveState.enableRestart();
		connection.setSessionStage(SessionStage.CREATING);
		commandQueue.enqueue(new CommandMessage((byte) 0x10, false));
		commandQueue.enqueue(new CommandMessage((byte) 0x15));
		Logger.info(this.tag, "cq.executeNextCommand() called");

	}

	@Override
	public void onFinished(boolean success) 
	{
		super.onFinished(success);
		
		if (success) 
		{
			connection.setCurrentState(new ClientExchangeState(connection));
		}
		else
		{
			Logger.info(this.tag, "Setting conn state as false");
		}
	}

}
