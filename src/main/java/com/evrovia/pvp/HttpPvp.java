/*
 * Runs online PvP for the native game: HTTP GET requests to a PvP server create, join and look up
 * rooms, and a WebSocket carries battle messages once a room exists. Each HTTP request runs on its
 * own thread and reports through a callback; results go to native code on the GL thread through
 * mGLView.queueEvent, and dialogs and toasts go to the UI thread. A match starts with
 * DoCheckPVPServerStatus, which calls DoCreateRoom for a host or DoCheckRoom for a searcher, and
 * DoJoinRoom follows a search. Both create and join open the socket, and the joiner announces
 * itself with a JOIN_SUCCESS frame that leads the host to PlayerJoined. The room id, match id, the
 * pvpConnected flag and the socket client are shared by these paths, and DoCloseRoom resets them.
 */
package com.evrovia.pvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.Toast;

import com.easytech.ew6w.EW6Activity;
import com.easytech.ew6w.R;
import com.easytech.ew6w.ecNativeLib;
import com.easytech.lib.CheckVersion;
import com.easytech.lib.ecApkInfo;
import com.easytech.lib.ecDialog;
import com.easytech.lib.ecLogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Callbacks in this class run on worker, timer, socket, GL or UI threads, so native calls go
 * through queueEvent and view work goes through runOnUiThread.
 */
@SuppressWarnings("deprecation")
public class HttpPvp 
{
	private static final String TAG = HttpPvp.class.getSimpleName();
	
	private static final boolean PvP_WebSocket = true;
	
	/**
	 * The endpoints come from JVM system properties, with the literals used only as defaults;
	 * mServerDomain must end in "/" because the request paths are appended to it directly.
	 */
	private static final String mServerDomain = System.getProperty("pvp.server", "http://pvp.game.example/");
	private static final String mStatusLink = System.getProperty("pvp.status", "https://www.status.example/pvp/ew6w/status/");
	/**
	 * Sentinel that DoNetworkRequest passes to the listener in place of a body when any exception
	 * occurs, so callers compare against it before parsing.
	 */
	private static final String NETWORK_ERROR = "Network_Error";
	
	private static final String mWebSocketUrl = System.getProperty("pvp.websocket", "ws://pvp.game.example/websocket/");
	/**
	 * Static and set through SetGameId; it is sent as the "u" parameter when creating or joining,
	 * so it should be set before those calls.
	 */
	private static String mGameId; 
	
	/**
	 * -1 means no room; DoCreateRoom and DoJoinRoom set it, and DoCloseRoom resets it.
	 */
	private int mRoomId = -1;
	/**
	 * Stored when creating or searching so that PlayerJoined can build the device label from it
	 * later.
	 */
	private int mMultiPlayerStageId;
	private String mMatchId;
	/**
	 * Reset to 0 on join, on a player joining and on close, and incremented for each DoSendMessage
	 * call.
	 */
	private int mSendMsgId = 0;
	
	/**
	 * One timer thread runs the polling tasks and the delayed reconnects, so a slow task delays
	 * the others.
	 */
	private Timer mTimer = new Timer();
	private TimerTask mWaitJoinTimerTask = null;
	private TimerTask mWaitMsgTimerTask = null;
	private Activity mActivity;
	private ProgressDialog mProgressDialog = null; 
	private ProgressDialog mReconnectDialog = null;
	
	/**
	 * Used both as the HTTP timeout and as the polling period of the join check.
	 */
	private int mRoomWaitTime = 1000; 
	private int mNormalWaitTime = 5000; 
	
	/**
	 * True once a join succeeds on either side; onClose and SendPlayerStatus do nothing while it
	 * is false.
	 */
	private boolean pvpConnected;
	
	private JWebSocketClient webSocketClient = null;
	public HttpPvp(Activity activity)
	{
		mActivity = activity;
		pvpConnected = false;
	}
	
	private static interface OnNetworkFinishListener{
		public abstract void OnNetworkFinish(String result);
	}
	
	/**
	 * Opens a new thread per call and issues a GET with the given connect and read timeout. The
	 * whole body is passed to the listener on that same thread, or NETWORK_ERROR on any exception.
	 * The stream and connection are released in finally even on failure.
	 */
	private void DoNetworkRequest(final String link,
			final int timeout,
			final OnNetworkFinishListener listener)
	{
		new Thread(new Runnable(){
			@Override
			public void run() {
				HttpURLConnection httpURLConnection = null;
		        InputStream is = null;
		        HttpsURLConnection httpsURLConnection = null;
		        boolean b_IsHttps = link.startsWith("https://");
		    	try {
                    URL url = new URL(link);
		    		if(b_IsHttps)
		    		{
			            httpsURLConnection = (HttpsURLConnection) url.openConnection();        
			            httpsURLConnection.setRequestProperty(
			            		"User-Agent", "Mozilla/5.0 (Powered By ExampleDev)");
			            httpsURLConnection.setRequestMethod("GET");
			            httpsURLConnection.setConnectTimeout(timeout);
			            httpsURLConnection.setReadTimeout(timeout);
			            httpsURLConnection.connect();
			            is = httpsURLConnection.getInputStream();
		    		}
		    		else
		    		{
			            httpURLConnection = (HttpURLConnection) url.openConnection();
			            httpURLConnection.setRequestProperty(
			            		"User-Agent", "Mozilla/5.0 (Powered By ExampleDev)");
			            httpURLConnection.setRequestMethod("GET");
			            httpURLConnection.setConnectTimeout(timeout);
			            httpURLConnection.setReadTimeout(timeout);
			            httpURLConnection.connect();
			            is = httpURLConnection.getInputStream();
		    		}
		            String jsonRet = CheckVersion.convertStreamToString(is);
		            
		            listener.OnNetworkFinish(jsonRet);
		        } 
		        catch (Exception e) {
		            e.printStackTrace();
		            listener.OnNetworkFinish(NETWORK_ERROR);
		        }
		        finally
		        {
		            if(is != null)
		            {
		                try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }
		            if(httpsURLConnection!=null)
		            	httpsURLConnection.disconnect();
		            if(httpURLConnection!=null)
		            	httpURLConnection.disconnect();
		            	
		        }
			}
    	
    	}).start();
    	
	}

	/**
	 * The device's ANDROID_ID serves as the player identifier in every request and in the socket
	 * URL.
	 */
	private String GetPvpDeviceId()
	{
		return Settings.Secure.getString(
				mActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	public static void SetGameId(String strGameId)
	{
		mGameId = strGameId;
	}
	public int GetRoomId()
	{
		return mRoomId;
	}

	/**
	 * Asks the server for a new room. A reply such as "success:42" sets mRoomId to 42, tells
	 * native code the room id and opens the socket as host. A reply of "fail:<code>" passes
	 * datas[1] as the failure code to native code.
	 */
	private void DoCreateRoom(final int stageId)
	{
		mMultiPlayerStageId = stageId;
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		// The key is sent in a query string, so "+" is replaced because a raw plus would decode as
		// a space, and "/" is replaced as well; every request below transforms it the same way.
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		String CreateRoomLink = mServerDomain+ "pvp/create_pvp/?stage="+
                stageId+"&player="+GetPvpDeviceId()+"&u="+mGameId+"&v="+version+"&k="+key;
    	
    	DoNetworkRequest(CreateRoomLink,mNormalWaitTime,new OnNetworkFinishListener(){
			@Override
			public void OnNetworkFinish(String result) {
    			if(result.equals(NETWORK_ERROR))
    			{
	    			EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeCreateBattleFailed(true,"5");				
						}
	    			});
    				return;
    			}
				if(result.startsWith("success"))
				{
					String[] datas = result.split(":");
					final String roomId = datas[1];
					mRoomId = Integer.parseInt(roomId);
					EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeCreateBattleSuccess(roomId);
						}
	    			});
					// The host opens its socket with JoinRoom false, so it sends no JOIN_SUCCESS
					// frame and waits to receive one.
					StartWebSocket(false,mRoomId);
				}
				else
				{
					final String code = result.split(":")[1];
					EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeCreateBattleFailed(true,code);				
						}
	    			});
				}				
			}			
    	});
	}
	
	/**
	 * Ends the match and resets shared state for the next one.
	 */
	public void DoCloseRoom()
	{
    	// Cleared first so that the onClose fired by closeBlocking below returns early and does
    	// not show the disconnect dialog.
    	pvpConnected = false;
		// Called before mRoomId is reset so that the finish request still carries the current id.
		CloseRoom(mRoomId);
		mRoomId = -1;
		mSendMsgId = 0;
		if(mWaitJoinTimerTask!=null)
			mWaitJoinTimerTask.cancel();
		if(mWaitMsgTimerTask!=null)
			mWaitMsgTimerTask.cancel();
		try {
        	if(webSocketClient!=null){
				// Blocks the caller until the close handshake ends or the thread is interrupted.
				webSocketClient.closeBlocking();
    		}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the server the room is finished; the reply is ignored, including failures.
	 */
	private void CloseRoom(int roomId)
	{
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		String CloseRoomLink = mServerDomain+ "pvp/finish_pvp/?room="+
				roomId+"&v="+version+"&k="+key;
		DoNetworkRequest(CloseRoomLink,mNormalWaitTime,new OnNetworkFinishListener(){
			@Override
			public void OnNetworkFinish(String result) {
			}
    	});
	}

	/**
	 * Joins an existing room. The reply is split on ":" and its third field becomes mMatchId; for
	 * "success:x:77" the match id is "77". pvpConnected and mRoomId are set before
	 * StartWebSocket(true), which uses the room id and announces the join once the socket opens.
	 */
	public void DoJoinRoom(final int roomId)
	{
		mSendMsgId = 0;
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		String JoinRoomLink = mServerDomain+ "pvp/join_pvp/?room="+
				roomId+"&player="+GetPvpDeviceId()+"&u="+mGameId+"&v="+version+"&k="+key;
		
		DoNetworkRequest(JoinRoomLink,mNormalWaitTime,new OnNetworkFinishListener(){
			@Override
			public void OnNetworkFinish(String result) {
    			if(result.equals(NETWORK_ERROR))
    			{
	    			EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeJoinBattleFailed("5");
						}
	    			});
    				return;
    			}
				if(result.startsWith("success"))
				{
					String[] datas = result.split(":");
					mMatchId = datas[2];
					EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeBluetoothDeviceConnected(datas[2]);
						}
	    			});
					pvpConnected = true;
					mRoomId = roomId;
					StartWebSocket(true,mRoomId);
				}
				else
				{
					final String code = result.split(":")[1];
					EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeJoinBattleFailed(code);
						}
	    			});
				}			
			}			
    	});
	}
	/**
	 * Looks up a room for a searcher. "success:<name>:<stage>" becomes a one-entry device list;
	 * for room 42 and reply "success:host:3", the stage becomes 3 and the entry becomes
	 * "11,android.3:42" with name "host".
	 */
	private void DoCheckRoom(final int roomId)
	{
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		String CheckRoomLink = mServerDomain+ "pvp/search_pvp/?room="+
				roomId+"&player="+GetPvpDeviceId()+"&v="+version+"&k="+key;
		DoNetworkRequest(CheckRoomLink,mNormalWaitTime,new OnNetworkFinishListener(){
			@Override
			public void OnNetworkFinish(String result) {
    			if(result.equals(NETWORK_ERROR))
    			{
	    			EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeSearchBattleFailed(true,"5");
						}
	    			});
    				return;
    			}
				if(result.startsWith("success"))
				{
					String[] datas = result.split(":");
					final ArrayList<String> roomIdArray = new ArrayList<String>();
					final ArrayList<String> bluetoothName = new ArrayList<String>();

					mMultiPlayerStageId = Integer.parseInt(datas[2]);
					roomIdArray.add("11,android."+mMultiPlayerStageId+":"+roomId);
					bluetoothName.add(datas[1]);
					EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeSearchBattleSuccess();
							ecNativeLib.nativeBluetoothDeviceFound(roomIdArray,bluetoothName);
						}
	    			});
				}
				else
				{
					final String code = result.split(":")[1];
					EW6Activity.mGLView.queueEvent(new Runnable(){
						public void run() {
							ecNativeLib.nativeSearchBattleFailed(true,code);
						}
	    			});
				}			
			}			
    	});
	}
	
	/**
	 * Runs when the other player is known to have joined, either from a JOIN_SUCCESS frame or from
	 * join polling. On the GL thread it records the player id as mMatchId and reports a found
	 * device labelled with the stored stage. It marks the match connected only if native code
	 * confirms an invitation for that player.
	 */
	private void PlayerJoined(final String playerId)
	{
		mSendMsgId = 0;
		//player joined notification
		EW6Activity.mGLView.queueEvent(new Runnable(){
			@Override
			public void run() {
				ArrayList<String> battleId = new ArrayList<String>();
				ArrayList<String> bluetoothId = new ArrayList<String>();
				
				mMatchId = playerId;
				
				battleId.add("11,android."+mMultiPlayerStageId+":"+"CLIENT_DEVICE_NAME");
				bluetoothId.add(playerId);
				ecNativeLib.nativeBluetoothDeviceFound(battleId,bluetoothId);
				if(ecNativeLib.nativeDidBluetoothReceivedInvitation(playerId))
				{
					ecNativeLib.nativeBluetoothDeviceConnected(playerId);
					pvpConnected = true;
				}
			}
		});
	}
	
	/**
	 * Polls check_join every mRoomWaitTime ms after a 100 ms delay, replacing any earlier poll. A
	 * "success:<player>" reply cancels the poll and hands the player id to PlayerJoined.
	 */
	private void WaitPlayerJoin(final int roomId)
	{
		if(mWaitJoinTimerTask!=null)
			mWaitJoinTimerTask.cancel();
		
		mWaitJoinTimerTask =new TimerTask(){
			@Override
			public void run() {
				String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
				key = key.replaceAll("\\+", "_");
				key = key.replaceAll("/", ".");
				int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
				String WaitPlayerJoinLink = mServerDomain+ "pvp/check_join/?room="+
						roomId+"&player="+GetPvpDeviceId()+"&v="+version+"&k="+key;
				DoNetworkRequest(WaitPlayerJoinLink,mRoomWaitTime,new OnNetworkFinishListener(){
		    		@Override
		    		public void OnNetworkFinish(String result) {
		    			if(result.startsWith("success"))
		    			{
		        			// Cancelling inside the callback stops later ticks, but requests
		        			// already in flight can still finish and call PlayerJoined again.
		        			mWaitJoinTimerTask.cancel();
		    				String[] datas = result.split(":");
	    					PlayerJoined(datas[1]);
		    			}
		    		}
		    	});
		    }
		};
		mTimer.schedule(mWaitJoinTimerTask, 100, mRoomWaitTime);
	}
	
	/**
	 * Sends at once when the socket is open; otherwise the message is passed to ReconnectWebSocket
	 * and sent only if the reconnect succeeds.
	 */
	public void DoSendMessage(boolean isBroadcast,final String msg)
	{
		
		mSendMsgId++;	
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		
		if(webSocketClient.getReadyState()!=ReadyState.OPEN){
			ReconnectWebSocket(msg);
		}else{
			webSocketClient.send(msg);		
		}
		
	}
	/**
	 * Shows a modal disconnect dialog on the UI thread with the socket close code. Retry shows the
	 * reconnect spinner and reconnects without resending anything. Cancel only hides the spinner.
	 */
	private void SendMessageFailed(final int errorCode)
	{
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示");
				builder.setMessage("与服务器断开连接"+" Code:"+errorCode);
				builder.setCancelable(false);
				builder.setPositiveButton("重试",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						dialog.dismiss();
						ShowReconnectDialog();
						ReconnectWebSocket(null);	
					}            
		         });
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						HideReconnectDialog();
					}            
		         });
				builder.create().show();
			}
		});
	}
	/**
	 * Polls read_msg every 2000 ms for the room, with player slot 1 for the host and 2 for the
	 * guest, replacing any earlier poll.
	 */
	private void WaitMessage(boolean isHost)
	{
		final int roomId = mRoomId;
		final int playerId = isHost?1:2;
		if(mWaitMsgTimerTask!=null)
			mWaitMsgTimerTask.cancel();
		mWaitMsgTimerTask =new TimerTask(){
			@Override
			public void run() {
				String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
				key = key.replaceAll("\\+", "_");
				key = key.replaceAll("/", ".");
				int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
				String WaitMessageLink = mServerDomain+ "pvp/read_msg/?room="+
						roomId+"&player="+playerId+"&v="+version+"&k="+key;
				DoNetworkRequest(WaitMessageLink,mNormalWaitTime,new OnNetworkFinishListener(){
		    		@Override
		    		public void OnNetworkFinish(String result) {
		    			// Messages arrive as "#{...}#{...}"; splitting "#A#B" gives ["", "A",
		    			// "B"], so the loop starts at index 1. A JSON element that fails to parse
		    			// is skipped without stopping the rest.
		    			if(result.startsWith("#"))
		    			{
		    				String[] jsonMsgs = result.split("#");
		    				for(int i=1;i<jsonMsgs.length;i++)
		    				{
		    					try{
		    						JSONObject inJson = new JSONObject(jsonMsgs[i]);
			    					final String getData = inJson.getString("data");
			    					final int getLength = inJson.getInt("length");                                                                           
			    					final String peerId = inJson.getString("peerId");
			    					
			    					ecLogUtil.ecLogDebug(TAG, peerId);
			    					
			    					// The match id is read on this thread, so frames handed to
			    					// native code carry the id current at receipt.
			    					final String matchId = mMatchId;
			    					EW6Activity.mGLView.queueEvent(new Runnable(){
			    		    			public void run() {
			    		    				ecNativeLib.nativeBluetoothReceivedData(getData, getLength, matchId);                                                                      

			    		    			}
			    		    		});
			    				}
			    				catch(Exception e)
			    				{
			    					e.printStackTrace();
			    				}
		    				}
		    			}
		    		}
		    	});
		    }
		};
		mTimer.schedule(mWaitMsgTimerTask, 100, 2000);
	}
	
	/**
	 * Builds the dialog lazily on the UI thread and shows it only if it is hidden, so repeated
	 * calls do not stack dialogs.
	 */
	private void ShowProgressDialog()
	{
		mActivity.runOnUiThread(new Runnable(){
			public void run() {
				if (mProgressDialog == null)
				{
					mProgressDialog = new ProgressDialog(mActivity);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("正在获取服务器状态.....");
				}
				if(!mProgressDialog.isShowing())
				{
					mProgressDialog.show();
				}
			}
			
		});
		
	}
	
	/**
	 * Dropping the reference after dismiss makes the next Show call build a fresh dialog.
	 */
	private void HideProgressDialog()
	{
		mActivity.runOnUiThread(new Runnable(){

			public void run() {
				if(mProgressDialog!=null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
			
		});
	}
	
	/**
	 * Separate from the status dialog so that a reconnect and a status check can show and hide
	 * independently; onOpen of the socket hides it.
	 */
	private void ShowReconnectDialog() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mReconnectDialog == null) {
					mReconnectDialog = new ProgressDialog(mActivity);
					mReconnectDialog.setIndeterminate(true);
					mReconnectDialog.setCancelable(false);
					mReconnectDialog.setMessage("正在获取服务器状态.....");
				}
				if (!mReconnectDialog.isShowing()) {
					mReconnectDialog.show();
				}
			}

		});

	}
	
	private void HideReconnectDialog() {
		mActivity.runOnUiThread(new Runnable() {

			public void run() {
				if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
					mReconnectDialog.dismiss();
					mReconnectDialog = null;
				}
			}

		});
	}
	
	/**
	 * Fetches the status JSON before any room action. A status of "ok" goes on to create or
	 * search. "tmp", "update" or "close" shows the server's title and message, and its button
	 * reports a failure to native code. Any other status does nothing further once the spinner is
	 * hidden.
	 */
	public void DoCheckPVPServerStatus(final boolean isServer,final int roomId,final int stageId)
	{
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		String CheckStatusLink = mStatusLink+"?v="+version
				+"&k="+key+"&l="+ecNativeLib.nativeGetLanguage();
		
		ShowProgressDialog();
		DoNetworkRequest(CheckStatusLink,mNormalWaitTime,new OnNetworkFinishListener(){
    		@Override
    		public void OnNetworkFinish(String result) {
    			HideProgressDialog();
    			// These defaults stay in place when parsing fails, so a NETWORK_ERROR reply or
    			// malformed JSON counts as "ok" and the room request still goes ahead.
    			String status = "ok";
    			String title = "title";
    			String message = "message";
    			try {
    				JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getString("status");
	    			title = jsonObject.getString("title");
	    			message = jsonObject.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}		
    			if(status.equals("ok"))
    			{
    				if(isServer)
    					DoCreateRoom(stageId);
    				else
    					DoCheckRoom(roomId);
    			}
    			else if(status.equals("tmp")||status.equals("update")||status.equals("close"))
    			{
    				final String getTitle = title;
    				final String getMessage = message;
	    			mActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							ecDialog.Builder alertBuilder = new ecDialog.Builder(EW6Activity.GetContext());
			                
			    			alertBuilder.setTitle(getTitle);
			    			alertBuilder.setMessage(getMessage);
			    			alertBuilder.setCancelable(false);
			    			alertBuilder.setPositiveButton(mActivity.getString(R.string.btn_positive),
				    				new DialogInterface.OnClickListener() {

				    					public void onClick(DialogInterface dialog, int which) 
				    					{
				    						dialog.dismiss();
				    						
				    						if(isServer)
				    							EW6Activity.mGLView.queueEvent(new Runnable(){
				    								public void run() {
				    									ecNativeLib.nativeCreateBattleFailed(false,"-1");				
				    								}
				    			    			});
				    						else
				    							EW6Activity.mGLView.queueEvent(new Runnable(){
				    								public void run() {
				    									ecNativeLib.nativeSearchBattleFailed(false,"5");				
				    								}
				    			    			});
				    						
				    					}
				    				});
			    			
			    			alertBuilder.create().show();
						}
	    			});
    			}
    		}
    	});
		
	}
	
	/**
	 * Builds the socket URL from the player, room, version and key, and connects. connectBlocking
	 * holds the calling network thread until the handshake finishes.
	 */
	private void StartWebSocket(final boolean JoinRoom,final int roomId)
	{
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		
		String WebsocketUrl = mWebSocketUrl+"?player="+GetPvpDeviceId()+"&room="+roomId+
                "&v="+version+"&k="+key;
		
		URI uri = URI.create(WebsocketUrl);		
        webSocketClient = new JWebSocketClient(uri) {                 
            @Override
            public void onMessage(String message) {
            	// Frames that begin with this device's ID are dropped, so only other frames reach
            	// GotMessage.
            	if(message.startsWith(GetPvpDeviceId()))
            		return;
            	GotMessage(message);
            	
            }
            @Override
            public void onOpen(ServerHandshake handshakedata) {
            	HideReconnectDialog();
            	// Only the joining side announces itself; the host learns the joiner's id from the
            	// text after "JOIN_SUCCESS".
            	if(JoinRoom)
            		DoSendMessage(false,"JOIN_SUCCESS"+GetPvpDeviceId());
            }
            @Override
            public void onClose(int code,String reason,boolean remote) {
            	// Closes before a match connects, or those caused by DoCloseRoom, stay silent;
            	// only an abnormal close code, anything other than 1000, during a match shows the
            	// dialog.
            	if(!pvpConnected)
            		return;
            	if(code!=CloseFrame.NORMAL)
            		SendMessageFailed(code);
            }
            @Override
            public void onError(Exception ex) {
            }
        };  
        try {  
        	webSocketClient.connectBlocking();
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }
    } 
	
	/**
	 * Does nothing if no socket was ever created. Otherwise, after a 2000 ms delay on the timer
	 * thread, it reconnects blocking, sends msg only if the reconnect succeeded and msg is not
	 * null, and then checks the room status on the server either way.
	 */
	private void ReconnectWebSocket(final String msg){
		if (webSocketClient == null) {
			return;
		}
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {  
				mTimer.schedule(new TimerTask() {
					public void run() {
						try {
							if(webSocketClient.reconnectBlocking() && msg != null)
								webSocketClient.send(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			
						DoCheckBattleStatus(mRoomId);
					}
				}, 2000);
        	}
		});
	}
	
	/**
	 * Dispatches one socket frame. Frames containing JOIN_SUCCESS, "pause" or "resume" are control
	 * frames; the substring checks run in that order, so a data frame whose text contains one of
	 * those words is taken as that control frame.
	 */
	private void GotMessage(final String message){
    	if(message.contains("JOIN_SUCCESS"))
		{
			// The text after the marker is the joining player's id; for "JOIN_SUCCESSabc" it is
			// "abc".
			String playerId = message.split("JOIN_SUCCESS")[1];
			PlayerJoined(playerId);
			return;
		}
		if(message.contains("pause"))
		{
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					Toast.makeText(mActivity, "对方游戏进入后台", Toast.LENGTH_SHORT).show();					
				}
				
			});
			return;
		}
		if(message.contains("resume"))
		{
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					Toast.makeText(mActivity, "对方回到游戏", Toast.LENGTH_SHORT).show();					
				}
				
			});
			return;
		}
		
		// A data frame is "<prefix>:<json>". Only the first segment is measured so that colons
		// inside the JSON survive; for "p1:{\"a\":1}" the prefix "p1" gives start 3, and
		// substring(3) returns the full JSON.
		String[] jsonTempMsgs = message.split(":");
		int start = jsonTempMsgs[0].length()+1;
		String jsonMsgs = message.substring(start);
		try{
			JSONObject inJson = new JSONObject(jsonMsgs);
			final String getData = inJson.getString("data");
			final int getLength = inJson.getInt("length");                                                                           
			final String peerId = inJson.getString("peerId");
			
			ecLogUtil.ecLogDebug(TAG, peerId);
			
			final String matchId = mMatchId;
			EW6Activity.mGLView.queueEvent(new Runnable(){
    			public void run() {
    				ecNativeLib.nativeBluetoothReceivedData(getData, getLength, matchId);                                                                      
    			}
    		});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Sent only while a match is connected and the socket is open; otherwise the status is dropped
     * and, unlike DoSendMessage, no reconnect is tried.
     */
    public void SendPlayerStatus(final String status)
    {
    	if(!pvpConnected) return;
    	
    	if (webSocketClient.getReadyState() == ReadyState.OPEN) {
			webSocketClient.send(status);
		}
    }
    
	/**
	 * Runs after each reconnect attempt and queries the same endpoint as DoCheckRoom. Only a
	 * "fail" reply with code "3" reaches native code; success and other failures are ignored.
	 */
	private void DoCheckBattleStatus(int roomId)
	{
		String key = ecApkInfo.GetKetHash(EW6Activity.GetGameActivity());
		key = key.replaceAll("\\+", "_");
		key = key.replaceAll("/", ".");
		int version = EW6Activity.GetGameActivity().mApkInfo.getVersionCode();
		String CheckRoomLink = mServerDomain+ "pvp/search_pvp/?room="+
				roomId+"&player="+GetPvpDeviceId()+"&v="+version+"&k="+key;
		DoNetworkRequest(CheckRoomLink,mNormalWaitTime,new OnNetworkFinishListener(){
			@Override
			public void OnNetworkFinish(String result) {
    			if(result.startsWith("fail"))
				{
					final String code = result.split(":")[1];
					if (code.equals("3")) {
						EW6Activity.mGLView.queueEvent(new Runnable(){
							public void run() {
								ecNativeLib.nativeSearchBattleFailed(true,code);				
							}
	    				});
					}
				}			
			}			
    	});
	}
}
