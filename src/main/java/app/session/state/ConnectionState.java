/*
 * Base class for the session states. Each state builds its own outgoing, incoming and sent-command
 * queues, and a 250 ms timer drains the outgoing queue on the main thread. Incoming bytes become
 * frames. A P2P ack either clears the pending command or advances the outgoing queue. A data frame
 * is checked against the state's expected command ids, handed to DataFrameHandler, acknowledged
 * and queued as a reply. finishSession and onFinished decide whether the session moves on or the
 * connection is closed to idle. Subclasses set expectedCommands and stateCode after this
 * constructor returns.
 */
package app.session.state;

import app.ble.BleCardConnection;
import app.ble2.HexStringUtils;
import app.command.CommandDefinitions;
import app.command.CommandMessage;
import app.command.InCommandQueue;
import app.command.OutCommandQueue;
import app.command.SentCommandQueue;
import common.LinkState;
import logging.Logger;
import common.ReaderConfig;
import common.SessionStage;
import app.dataframe.DataFrameHandler;
import frames.IncomingFrame;
import app.security.KeyUtil;

import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public abstract class ConnectionState implements SessionState {

	
    protected final String tag;

	protected byte stateCode;

	protected boolean stopRequested;

	protected boolean gracefulStop;
	
	protected Disposable pollTimer;
	
	protected BleCardConnection connection;
	
	protected OutCommandQueue commandQueue;

	protected InCommandQueue receiver;
	
	protected SentCommandQueue sender;

	/**
	 * Command whose P2P ack is swallowed. It is cleared once an ack with the same sequence number
	 * arrives.
	 */
	private CommandMessage pendingCommand;

	/**
	 * Static, so one flag is shared by every state. InitKeyExchangeState resets it, and
	 * StartConnectionState resets it when encryption is off.
	 */
	protected static boolean keyExchanged;

	protected byte[] expectedCommands;
	
	
public ConnectionState(BleCardConnection connection) 
	{
		tag = this.getClass().getSimpleName();
		this.stopRequested = false;
		this.gracefulStop = false;
		// The default accepted ids are the ack types; subclass constructors replace this array
		// after super() returns.
		this.expectedCommands = CommandDefinitions.getAckTypes();
		this.connection = connection;
		this.commandQueue = new OutCommandQueue(this);
		this.receiver = new InCommandQueue(this);
		this.sender = new SentCommandQueue(this);
		// Polling starts before the subclass constructor has run, so the first tick may find
		// commands that constructor enqueued.
		this.startPolling();
		Logger.info(this.tag, "ConnState constructor");		
	}

	public static void setKeyExchanged() 
	{
		keyExchanged = true;
	}
	
	private String describePayload(IncomingFrame frame)
	{
		// the payload may carry key material, so only its size is logged
		return frame.getPayload().getBytes().length + " bytes";
	}
	
	public static boolean isKeyExchanged()
	{
		return keyExchanged;
	}
		
	private void handleMessage(IncomingFrame frame) 
	{
		if (frame.isP2pAck()) 
		{
			Logger.debug(this.tag, "message type p2pack with sequence number: " + frame.getSequenceNum());
			// The key is refreshed on every P2P ack, before checking whether the ack answers the
			// pending command.
			KeyUtil.refreshKey();
			if (isAckFor(frame))
			{
				Logger.info(tag, "Ignoring P2P Ack for " + HexStringUtils.byteToHexString(pendingCommand.getCommandId()));

				pendingCommand = null;
				return;
			}
			// An ack that does not match the pending command goes to the outgoing queue, and any
			// command it returns is passed to the sent-command queue.
			CommandMessage cmd = this.commandQueue.onP2pAck(frame);
			if (cmd != null) 
			{
				this.sender.addCommand(cmd);
			}
			else
			{
				Logger.debug(this.tag, "Correspondent  " + frame.getSequenceNum());
			}
			return;
		}
		if(frame.isDataFrame())
		{
			Logger.info(this.tag, ".\n===================================================================\n Received: " + CommandDefinitions.getCommandName(frame.getCommandId()) + "\n With DataFrame: "+describePayload(frame)+"\n===================================================================");
			if(isExpectedCommand(frame.getCommandId()) == false)
			{
				Logger.warning(this.tag, "skipping unexpected command");
				return;
			}
		
			DataFrameHandler.handleFrame(frame, this.connection);		
			// After a stop request the sent queue no longer gets the ack, but the frame is still
			// queued as a reply.
			if (!this.stopRequested)	
			{
				sender.onMessageAck(frame);
			}
			receiver.queueReply(frame);
			return;
		}
		Logger.debug(this.tag, "message type not match");
	}
	
	private boolean isAckFor(IncomingFrame frm) 
	{
		boolean matches = false;
		if(pendingCommand != null)
		{
			if(pendingCommand.getSequenceNum() == frm.getSequenceNum())		
			{
				matches = true;
			}
		}
		
		return matches;
	}

	public void stopAll() 
	{
		this.stopPolling();
		if (receiver != null) 
		{
			receiver.clear();
		}
		if (commandQueue != null) 
		{
			commandQueue.clear();
		}
		if (sender != null) 
		{
			sender.clear();
		}
	}

	protected void stopPolling() 
	{

		if (pollTimer != null)
		{
			// disposes the polling subscription
			pollTimer.dispose();
			pollTimer = null;
		}
	}

	public void requestStop(boolean wasGraceful) 
	{
		this.stopRequested = true;
		this.gracefulStop = wasGraceful;
	}

	public void onFinished(boolean success) 
	{
		Logger.info(tag, "finished! " + success);
		if (!success) 
		{		
			// On failure the timers and queues stop first, then the connection closes and the link
			// returns to idle.
			stopAll();
			connection.closeConnection(common.ConnectionState.IDLE);
			connection.setMessageType(LinkState.IDLE);
		}
	}

	public byte getStateCode() {
		return stateCode;
	}

	public BleCardConnection getConnection() 
	{
		return this.connection;
	}

	public void setPendingCommand(CommandMessage cmd) {
		this.pendingCommand = cmd;
	}

	public boolean isExpectedCommand(int commandID) 
	{
		// The int id is compared with signed bytes, so 0x80 matches only when commandID is -128.
		if(commandID ==  (byte)0x80)
			return true;
		
		for (byte cmd : this.expectedCommands) 
		{
			if (commandID == cmd) 
			{
				Logger.debug(this.tag, "commandID: " + commandID + "expected command: " + cmd);
				Logger.debug(this.tag, "command id MATCH");
				return true;
			}
		}
		Logger.debug(this.tag, "command id MISMATCH");
		return false;
	}	
	
	/**
	 * The queues are nulled after stopping. The polling callback copies commandQueue to a local
	 * and skips null, so a late tick does nothing.
	 */
	public void releaseResources()
	{
		this.stopAll();
		this.receiver = null;
		this.commandQueue = null;
		this.sender = null;
	}
	
	public void onMessageReceived(byte [] message)
	{
		IncomingFrame frame = new IncomingFrame(message);
		handleMessage(frame);
	}

	public void finishSession(boolean success) 
	{
		if (success) 
		{
			// On success with a stop requested, a non-graceful stop ends the session as a success.
			// A graceful stop goes through onFinished(false), which closes the connection.
			this.receiver.onReplySuccess();
			if (stopRequested) 
			{
				if (!gracefulStop) 
				{
					this.connection.setSessionStage(SessionStage.ENDED);
					onFinished(true);
				}
			 	else 
				{
					Logger.info(this.tag, "Setting conn state as false");
					onFinished(false);
				}
			}
		} 
		else 
		{
			// On failure the reply queue records the failure and then runs its timeout handling.
			this.receiver.onReplyFailed();
			this.receiver.handleTimeout();
		}
	}
	
	// sends the next queued command every 250 ms
	protected void startPolling() 
	{		
		// Any earlier subscription is disposed first, so only one interval drives this state's
		// queue.
		stopPolling();
		// interval ticks on the io scheduler, but observeOn moves each tick to the Android main
		// thread before sendNext runs.
		pollTimer = Observable.interval(250L, 250L, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Long>() {
					@Override
					public void accept(Long aLong) 
					{
						OutCommandQueue queue = commandQueue;
						if(queue != null)
						{
							queue.sendNext();
						}
					}
		});
	}
	
	public void sendMessage(byte[] message) 
	{
		Logger.info(this.tag, "sendMessageDefault...");
		this.connection.sendMessage(message, 0);
	}
	
	
	public void sendMessageNoReply(byte[] message) 
	{
		Logger.info(this.tag, "sendMessageWithNoReply...");
		// Differs from sendMessage only in passing 1 instead of 0 to the connection.
		this.connection.sendMessage(message, 1);
	}
	
	protected void notifyStatus(ReaderConfig status) 
	{
		connection.setReaderConfig(status);
	}

}
