/*
 * Routes frames from a BLE card connection by their type byte and turns each one into an action: a
 * session stop, an error report, a balance or transfer update, or a key-exchange step. parseFrame
 * reads the leading type byte from a stream and builds the matching frame object. handleFrame
 * takes an IncomingFrame whose type and payload are already set and branches on that type, casting
 * the payload to the expected frame class. Session-start failures, end-session acks, keep-alive
 * statuses other than 1 and failed key exchanges all end in requestStop on the connection's
 * current state.
 */
package app.dataframe;

import app.ble.BleCardConnection;
import app.session.state.ConnectionState;
import app.session.state.KeepAliveState;
import app.session.state.SessionSettings;
import model.BalanceEntry;
import model.TransferRecord;
import wallet.BalanceUpdater;
import wallet.TransferUpdater;
import config.SessionConfig;
import crypto.KeyManager;
import common.ChannelState;
import common.LinkState;
import logging.Logger;
import common.ReaderConfig;
import error.ErrorEvent;
import error.ErrorEvent.ErrorKind;
import error.ErrorEvent.SessionErrorKind;
import error.ErrorEvent.SessionStartErrorKind;
import error.ErrorEvent.TransferErrorKind;
import frames.IncomingFrame;
import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

public class DataFrameHandler {
	/**
	 * Each branch compares getType with a byte-cast constant, so (byte)0x81 is -127, the same
	 * value parseFrame maps to SessionStartFrame. A payload of the wrong class throws
	 * ClassCastException, which that branch catches. A type with no branch, such as 0x80, is
	 * ignored.
	 */
	public static void handleFrame(IncomingFrame frame, BleCardConnection connection){
		if (frame.getType() == (byte)0x81) {
			Logger.info(TAG, "Getting session start info.");
			byte result;
			try{
				result = ((SessionStartFrame)frame.getPayload()).getResult();
			}catch(Exception e){
				e.printStackTrace();
				Logger.error(TAG,e.toString());
				connection.reportSessionError(new ErrorEvent<SessionStartErrorKind>(SessionStartErrorKind.UNKNOWN, "Error due to unknown cause"));
				connection.getCurrentState().requestStop(true);
				return;
			}
			// Only result 0 returns early and skips the stop below. Results 1 to 9 each report
			// their own SessionErrorKind, and any other value reports UNKNOWN.
			if(result == 0){
				Logger.info(TAG, "success");
				return;
			}else if(result == 1){
				Logger.info(TAG, "returned because session creation has failed");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.SESSIONCREATIONERROR, "Unable to create your session."));
			}else  if(result == 2){
				Logger.info(TAG, "returned because of invalid card number");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.INVALIDCARDERROR, "Invalid card."));
			}else if(result == 3){
				Logger.info(TAG, "returned because session creation rejected by user");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.SESSIONCREATIONNOACKERROR, "Session creation failed, since you did not confirm session on iVIEW."));
			}else if(result==4){
				Logger.info(TAG, "returned because Authentication fail");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.AUTHENTICATIONERROR, "Session creation failed, since iView cannot verify the signed keyData"));
			}else if(result==5){
				Logger.info(TAG, "returned because DigitalCard Signature fail");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.DIGITALCARDSIGNATUREFAILEDERROR, "Session creation failed, due to signed digital card validation error"));
			}else if(result==6){
				Logger.info(TAG, "returned because encrypted keys validation error");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.ENCRYPTEDKEYSSIGNATUREFAILEDERROR, "Session creation failed, due to encrypted keys validation error"));
			}else if(result==7){
				Logger.info(TAG, "returned because digital card expiry");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.DIGITALCARDEXPIREDERROR, "Session creation failed, due to digital card expiry"));
			}else if(result==8){
				Logger.info(TAG, "returned because unavailability digital card");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.DIGITALCARDNOTRECEIVEDERROR, "Session creation failed, due to unavailability digital card"));
			}else if(result==9){
				Logger.info(TAG, "returned because account number mismatch");
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.ACCOUNTNUMBERNOTMATCHEDERROR, "Session creation failed, due to account number mismatch"));
			}else{
				connection.reportSessionError(new ErrorEvent<SessionErrorKind>(SessionErrorKind.UNKNOWN, "Error due to unknown cause"));
			}
			// Reached by every nonzero result, including unlisted ones, so each failed start both
			// reports an error and requests a stop with true.
			connection.getCurrentState().requestStop(true);
		}else if(frame.getType() == (byte)0x82){
			Logger.info(TAG, "Getting EndSessionAck");
			// Unlike the failure paths above, an end-session ack requests a stop with false.
			connection.getCurrentState().requestStop(false);
		}else if(frame.getType() == (byte)0x87){
			Logger.info(TAG, "Getting keep alive info");
			byte status;
			try{
				status = ((KeepAliveFrame)frame.getPayload()).getStatus();
			}catch(Exception e){
				e.printStackTrace();
				Logger.error(TAG,e.toString());
				return;
			}
			// Only status 1 keeps the session alive, and any other value, 0 included, stops it
			// with false.
			if(status != 1){
				Logger.info(TAG,"session was ended by iView");
				connection.getCurrentState().requestStop(false);
			}
		}else if(frame.getType() == (byte)0x84){
			handlePlayerProfile(frame, connection);
		}else  if(frame.getType() == (byte)0x88){
			List<BalanceEntry> balanceEntries = new LinkedList<>();
			try{
				balanceEntries = ((BalanceFrame)frame.getPayload()).entries;
			}catch(Exception e){
				e.printStackTrace();
				connection.setMessageType(LinkState.IDLE);
				connection.sendError(new ErrorEvent<ErrorKind>(ErrorKind.UNKNOWN, "Balance request timed out."));
				Logger.error(TAG, e.toString());
				return;
			}
			// RECEIVED is set before the entries reach BalanceUpdater. The list is copied into an
			// array sized to its length, and null is passed as the second argument.
			connection.setMessageType(LinkState.RECEIVED);
			BalanceUpdater.update(balanceEntries.toArray(new BalanceEntry[balanceEntries.size()]), null);
		}else if(frame.getType() == (byte)0x83){
			byte status;
			int balanceAmount;
			// Status and amount are read in one try, so if either read fails, neither is used and
			// a TransferErrorKind.UNKNOWN error carrying the exception goes to handleError.
			try{
				status = ((FundsTransferFrame)frame.getPayload()).getStatus();
				balanceAmount = ((FundsTransferFrame)frame.getPayload()).getAmount();
			}catch(Exception e){
				e.printStackTrace();
				connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.UNKNOWN, "Funds transfer failed due to unknown reasons.", e));
				Logger.error(TAG,e.toString());
				return;
			}
			switch (status){
				// Status 0 is the only success path. It records the amount and status, sets
				// TRANSFERRED and then IDLE in that order, and marks keep-alive as running.
				case 0:
					TransferUpdater.update(new TransferRecord(balanceAmount, status), null);
					connection.setChannelState(ChannelState.TRANSFERRED);
					connection.setChannelState(ChannelState.IDLE);
					KeepAliveState.markKeepAliveRunning();
					break;
				// Statuses 1 to 18 each map to their own TransferErrorKind. Some share message
				// text: 12 and 16 give the same text, and so do 17 and 18, but each still reports
				// a distinct kind.
				case 1:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.UNREGISTEREDASSETERROR, "Funds transfer failed since the asset is not registered."));
					break;
				case 2:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.LICENSINGERROR, "Funds transfer failed since the wallet module is not licensed."));
					break;
				case 3:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.INVALIDASSETERROR, "Funds transfer failed since the asset is invalid."));
					break;
				case 4:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.INSUFFICIENTFUNDSERROR, "Funds transfer failed due to insufficient funds."));
					break;
				case 5:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.TIMEOUTERROR, "Funds transfer failed due to a server timeout."));
					break;
				case 6:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.FUNDSTRANSFERERROR, "Funds transfer failed. Call attendant."));
					break;
				case 7:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.TRANSFERINPROGRESSERROR, "Funds transfer failed since another transfer is in progress."));
					break;
				case 8:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.PINVALIDATIONERROR, "Pin validation failed."));
					break;
				case 9:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.PERTRANSACTIONLIMITEXCEEDERROR, "If player exceeding Maximum Withdrawal Limit per transaction"));
					break;
				case 10:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.SINGLEANDDAILYTRANSACTIONLIMITEXCEEDERROR, "If player exceeding - Daily Maximum Withdrawal Limit per day"));
					break;
				case 11:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.DAILYTRANSACTIONLIMITEXCEEDERROR, "If Player’s current selected amount is exceeding daily limit and a new amount has to be entered."));
					break;
				case 12:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.INVALIDPINERROR, "Please enter valid PIN"));
					break;
				case 13:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.INVALIDPINLASTATTEMPTERROR, "Last attempt to enter the valid PIN"));
					break;
				case 14:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.ACCOUNTLOCKEDERROR, "Your account got locked, please contact club booth"));
					break;
				case 15:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.ACCOUNTBANNEDERROR, "Your account got banned, Please contact club booth"));
					break;
				case 16:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.PINERROR, "Please enter valid PIN"));
					break;
				case 17:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.MISSINGPINERROR, "Please enter PIN to proceed"));
					break;
				case 18:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.ANOTHERPINVALIDATIONINPROGRESSERROR, "Please enter PIN to proceed"));
					break;
				// status is a signed byte, so any value outside 0 to 18, negatives included, lands
				// here as UNKNOWN.
				default:
					connection.handleError(new ErrorEvent<TransferErrorKind>(TransferErrorKind.UNKNOWN, "Funds transfer failed due to unknown reasons."));
			}
			// These logs run after both success and error statuses, but not when the payload could
			// not be read, because that path returned earlier.
			Logger.info(TAG,"status: " + status);
			Logger.info(TAG,"balanceAmmount: "+balanceAmount);
		}else if(frame.getType() == (byte)0x85){
			Logger.info(TAG, "Getting host key exchange info");
			byte[] key;
			try{
				// Only a key that was read successfully reaches the KeyManager singleton. A read
				// failure is logged, and no stop is requested.
				key = ((HostKeyExchangeFrame)frame.getPayload()).getKey();
			}catch(Exception e){
				e.printStackTrace();
				Logger.error(TAG,e.toString());
				return;
			}
			KeyManager.getInstance().handleHostKey(key);
		}else if(frame.getType() == (byte)0x86){
			Logger.info(TAG, "Getting status key exchange info");
			byte status;
			try{
				// The status is logged inside the try, so nothing is logged for it when the cast
				// or getter throws.
				status = ((StatusKeyExchangeFrame)frame.getPayload()).getStatus();
				Logger.info(TAG,"Status: " +status);
			}catch(Exception e){
				e.printStackTrace();
				Logger.error(TAG,e.toString());
				return;
			}
			// Status 0 records the key exchange in ConnectionState.
			if(status==0){
				ConnectionState.setKeyExchanged();
			}else{
				// a failed key exchange stops the session
				connection.getCurrentState().requestStop(true);
			}
		}
	}

	/**
	 * Reads one type byte and builds the matching frame from the rest of the same stream. At end
	 * of stream read() returns -1, which casts to byte -1 and matches no case, so null is
	 * returned. If read throws, frameType stays 0 and null is also returned, so callers must
	 * handle null.
	 */
	public static DataFrame parseFrame(ByteArrayInputStream inputStream) {
		// the first byte selects the frame type
		byte frameType = 0;
		try{
			frameType = (byte) inputStream.read();
		}catch(Exception e){
			Logger.error(TAG, e.getMessage(), e);
		}

		DataFrame frame = null;
		// The cases -128 to -120 are bytes 0x80 to 0x88. For example, read() returning 131 (0x83)
		// casts to -125 and builds a FundsTransferFrame.
		switch(frameType){
			case -128:
				frame = new ResponseFrame(inputStream);
				break;
			case -127:
				frame = new SessionStartFrame(inputStream);
				break;
			case -126:
				frame = new EndSessionAckFrame(inputStream);
				break;
			case -125:
				frame = new FundsTransferFrame(inputStream);
				break;
			case -124:
				frame = new PlayerProfileFrame(inputStream);
				break;
			case -123:
				frame = new HostKeyExchangeFrame(inputStream);
				break;
			case -122:
				frame = new StatusKeyExchangeFrame(inputStream);
				break;
			case -121:
				frame = new KeepAliveFrame(inputStream);
				break;
			case -120:
				frame = new BalanceFrame(inputStream);
				break;
		}
		return frame;
	}
	/**
	 * The single log tag used by every log call here.
	 */
	private final static String TAG = "UtilDataFrame";

	/**
	 * Reads three groups of player-profile settings, each in its own try, so a getter that throws
	 * skips only its own setting and ReaderConfig flag.
	 */
	private static void handlePlayerProfile(IncomingFrame frame, BleCardConnection connection) {
		Logger.info(TAG,"Getting player profile info");

		try{
			byte eCash = ((PlayerProfileFrame)frame.getPayload()).getEcashEnabled();
			Logger.info(TAG,"is e-cash enabled: "+eCash);
			// The e-cash setting is stored in the SessionConfig singleton before the connection is
			// flagged that the setting is available. If the getter throws, neither step happens.
			SessionConfig.getInstance().setFundTransferEnabled(eCash);
			connection.setReaderConfig(ReaderConfig.FUNDTRANSFERSETTINGAVAILABLE);
		}catch(Exception e){
			Logger.error(TAG,"e-cash settigns probably not available");
		}
		try{
			// The PIN setting follows the same order: store the value, then flag
			// PINSETTINGAVAILABLE.
			byte pinEnabled = ((PlayerProfileFrame)frame.getPayload()).getPinEnabled();
			Logger.info(TAG,"isPinEnabled: "+pinEnabled);
			SessionConfig.getInstance().setPinEnabled(pinEnabled);
			connection.setReaderConfig(ReaderConfig.PINSETTINGAVAILABLE);
		}catch(Exception e){
			Logger.error(TAG,"Pin  settigns probably not available");
		}
		try{
			Byte fundTag1 = ((PlayerProfileFrame)frame.getPayload()).getFundTag1();
			Byte fundTag2 = ((PlayerProfileFrame)frame.getPayload()).getFundTag2();
			Integer fundAmount = ((PlayerProfileFrame)frame.getPayload()).getFundAmount();
			// The last-cashout flag and the SessionSettings update depend only on fundAmount being
			// non-null. The two fund tags are passed on as they are, even when null.
			if (fundAmount != null){
				Logger.info(TAG,"fund tag info retrieved from dataframe");
				connection.setReaderConfig(ReaderConfig.LASTCASHOUTAVAILABLE);
				SessionSettings.update(fundTag1, fundTag2, fundAmount);
			}
		}catch(Exception e){
			Logger.error(TAG,"last cashout probably not available");
		}
	}
}
