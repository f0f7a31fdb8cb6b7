/*
 * Runs the game activity under Robolectric against a local game server, records native engine
 * callbacks in a queue and plays the other player as a WebSocket client. Each test calls HttpPvp,
 * then advances the main looper until the expected callback, dialog, toast or peer message
 * appears, and compares its exact text; setUp and tearDown rebuild the server and activity for
 * each test.
 */
package com.evrovia.pvp;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.easytech.ew6w.EW6Activity;
import com.easytech.ew6w.R;
import com.easytech.lib.CheckVersion;
import com.evrovia.stubs.Device;
import com.evrovia.stubs.Engine;
import com.evrovia.stubs.GameServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs this device (ANDROID_ID device1) against the server stand-in; the other player is a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class HttpPvpTest
{
	private GameServer server;
	private ActivityController<EW6Activity> device;
	private HttpPvp pvp;

	/** The other player; its own echo is left out of what it got. */
	private static class Peer extends WebSocketClient
	{
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		final String player;

		/**
		 * Blocks until the handshake ends; the base URI comes from the pvp.websocket system
		 * property.
		 */
		Peer(String player, int room) throws InterruptedException
		{
			super(URI.create(System.getProperty("pvp.websocket") + "?player=" + player + "&room=" + room));
			this.player = player;
			connectBlocking();
		}

		/**
		 * The server relays each message to every connection in the room, the sender included,
		 * hence the check for its own prefix.
		 */
		@Override public void onMessage(String message) { if (!message.startsWith(player + ":")) got.add(message); }
		@Override public void onOpen(ServerHandshake handshake) {}
		@Override public void onClose(int code, String reason, boolean remote) {}
		@Override public void onError(Exception ex) {}
	}

	@Before
	public void setUp() throws Exception
	{
		// Status and recorded calls are static and outlive each test, so both are reset before the
		// activity starts.
		GameServer.status = new String[] {"ok", "", ""};
		server = new GameServer(18080, 18081);
		Engine.calls.clear();
		device = Device.start("device1");
		pvp = EW6Activity.mHttpPvp;
		// The game id becomes the u of rooms this device creates, which search_pvp reports first,
		// as in success:alice:3.
		HttpPvp.SetGameId("alice");
	}

	@After
	public void tearDown() throws Exception
	{
		// Runs while the server still answers; GameServer's rooms map is static, so an unfinished
		// room would outlive the test.
		pvp.DoCloseRoom();
		server.stop();
	}

	private static String get(String path) throws Exception
	{
		// Paths are given without a leading slash, because the base URL comes from the pvp.server
		// property.
		return CheckVersion.convertStreamToString(new URL(System.getProperty("pvp.server") + path).openStream());
	}

	/** Waits, with the main looper running, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 200 rounds, each moving the paused looper on by 50 ms and sleeping 20 ms for
		// network threads: about 4 s of real waiting before the final assert fails.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** The engine's next callback. */
	private static String next() throws Exception
	{
		waitFor(() -> !Engine.calls.isEmpty());
		// Only the test thread takes from this queue, so after the wait, poll returns the oldest
		// callback and never null.
		return Engine.calls.poll();
	}

	private static AlertDialog shown(String message) throws Exception
	{
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(message);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Joins a room that host9 (u carol) hosts on stage 5; gives the host. */
	private Peer joined() throws Exception
	{
		// create_pvp replies success:N, so the second field is the room, e.g. success:101 gives
		// 101.
		int room = Integer.parseInt(get("pvp/create_pvp/?stage=5&player=host9&u=carol").split(":")[1]);
		// Opened before the join, so the host is already in the room when the joiner's
		// JOIN_SUCCESS line is relayed.
		Peer host = new Peer("host9", room);
		pvp.DoJoinRoom(room);
		assertEquals("nativeBluetoothDeviceConnected(host9)", next());
		assertEquals("device1:JOIN_SUCCESSdevice1", host.got.poll(5, SECONDS));
		assertEquals(room, pvp.GetRoomId());
		return host;
	}

	@Test
	public void startSetsUpTheGameAndItsGlThread() throws Exception
	{
		CountDownLatch ran = new CountDownLatch(1);
		// queueEvent runs the task on the surface's render thread, so the latch only counts down
		// if that thread was started.
		EW6Activity.mGLView.queueEvent(ran::countDown);
		assertTrue(ran.await(5, SECONDS));
	}

	@Test
	public void hostCreatesARoomAndTheJoinerConnects() throws Exception
	{
		pvp.DoCheckPVPServerStatus(true, 0, 3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		String created = next();
		String room = String.valueOf(pvp.GetRoomId());
		assertEquals("nativeCreateBattleSuccess(" + room + ")", created);
		assertEquals("success:alice:3", get("pvp/search_pvp/?room=" + room));
		Peer guest = new Peer("guest2", pvp.GetRoomId());
		// The server relays only to connections already open, so both sockets must be up before
		// the guest announces itself.
		waitFor(() -> server.getConnections().size() == 2);
		guest.send("JOIN_SUCCESSguest2");
		assertEquals("nativeBluetoothDeviceFound([11,android.3:CLIENT_DEVICE_NAME], [guest2])", next());
		assertEquals("nativeDidBluetoothReceivedInvitation(guest2)", next());
		assertEquals("nativeBluetoothDeviceConnected(guest2)", next());
	}

	@Test
	public void findReportsTheHostsRoom() throws Exception
	{
		String room = get("pvp/create_pvp/?stage=5&player=host9&u=carol").split(":")[1];
		pvp.DoCheckPVPServerStatus(false, Integer.parseInt(room), 0);
		assertEquals("nativeSearchBattleSuccess()", next());
		assertEquals("nativeBluetoothDeviceFound([11,android.5:" + room + "], [carol])", next());
	}

	@Test
	public void joinConnectsToTheHost() throws Exception
	{
		joined();
	}

	@Test
	public void battleDataReachesTheOtherPlayerAndOwnEchoIsDropped() throws Exception
	{
		Peer host = joined();
		String mine = "{\"data\":\"a1\",\"length\":2,\"peerId\":\"device1\"}";
		pvp.DoSendMessage(false, mine);
		// The device gets this echo too; the next callback being the host's data shows that the
		// echo does not reach the engine first.
		assertEquals("device1:" + mine, host.got.poll(5, SECONDS));
		host.send("{\"data\":\"b22\",\"length\":3,\"peerId\":\"host9\"}");
		assertEquals("nativeBluetoothReceivedData(b22, 3, host9)", next());
	}

	@Test
	public void pauseAndResumeReachTheOtherPlayer() throws Exception
	{
		Peer host = joined();
		device.pause();
		assertEquals("device1:pause", host.got.poll(5, SECONDS));
		host.send("pause");
		// A bare pause from the other side is expected to show a toast, not an engine callback.
		waitFor(() -> "对方游戏进入后台".equals(ShadowToast.getTextOfLatestToast()));
		device.resume();
		assertEquals("device1:resume", host.got.poll(5, SECONDS));
		host.send("resume");
		waitFor(() -> "对方回到游戏".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void statusNotOkShowsTheServersDialogAndItsButtonFails() throws Exception
	{
		GameServer.status = new String[] {"update", "New version", "Please update"};
		for (boolean host : new boolean[] {true, false}) {
			pvp.DoCheckPVPServerStatus(host, 5, 1);
			AlertDialog dialog = shown("Please update");
			assertEquals("New version", shadowOf(dialog).getTitle());
			Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals(dialog.getContext().getString(R.string.btn_positive), ok.getText());
			ok.performClick();
			assertEquals(host ? "nativeCreateBattleFailed(false, -1)" : "nativeSearchBattleFailed(false, 5)", next());
		}
	}

	private void failuresGive(String code) throws Exception
	{
		pvp.DoCheckPVPServerStatus(true, 0, 1);
		assertEquals("nativeCreateBattleFailed(true, " + code + ")", next());
		pvp.DoCheckPVPServerStatus(false, 1, 0);
		assertEquals("nativeSearchBattleFailed(true, " + code + ")", next());
		pvp.DoJoinRoom(1);
		assertEquals("nativeJoinBattleFailed(" + code + ")", next());
	}

	@Test
	public void failuresGiveFiveWithoutServerElseTheServersCode() throws Exception
	{
		server.stop();
		failuresGive("5");
		// The port is free because GameServer.stop also stops its HTTP server; this one answers
		// every path, the status page included, with fail:7, six bytes long.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("fail:7".getBytes());
			exchange.close();
		});
		failing.start();
		try {
			failuresGive("7");
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void lostConnectionRetriesReconnectsAndFindsTheBattleGone() throws Exception
	{
		joined();
		server.getConnections().forEach(c -> c.close(CloseFrame.UNEXPECTED_CONDITION));
		// The room is finished over HTTP next, so the retry is expected to find it gone with code
		// 3, GameServer's reply for a missing room.
		AlertDialog retry = shown("Code:" + CloseFrame.UNEXPECTED_CONDITION);
		get("pvp/finish_pvp/?room=" + pvp.GetRoomId());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Dialog reconnecting = ShadowDialog.getLatestDialog();
		assertTrue(reconnecting instanceof ProgressDialog && reconnecting.isShowing());
		assertEquals("nativeSearchBattleFailed(true, 3)", next());
		waitFor(() -> !reconnecting.isShowing());

		server.getConnections().forEach(c -> c.close(CloseFrame.UNEXPECTED_CONDITION));
		AlertDialog again = shown("Code:" + CloseFrame.UNEXPECTED_CONDITION);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !again.isShowing());
		// GameServer routes socket messages by the room query parameter alone, so the finished
		// room number still works here.
		Peer host = new Peer("host9", pvp.GetRoomId());
		String move = "{\"data\":\"c3\",\"length\":2,\"peerId\":\"device1\"}";
		// Sending after the cancel is expected to reopen the socket, send JOIN_SUCCESS again and
		// then the move, while the room lookup fails with 3.
		pvp.DoSendMessage(false, move);
		assertEquals("nativeSearchBattleFailed(true, 3)", next());
		assertEquals("device1:JOIN_SUCCESSdevice1", host.got.poll(5, SECONDS));
		assertEquals("device1:" + move, host.got.poll(5, SECONDS));

		// a server slow to answer the reconnect must not hold the main thread
		server.stop();
		AlertDialog gone = shown("Code:" + CloseFrame.GOING_AWAY);
		// With backlog 1 the TCP connect succeeds, but no handshake is ever answered; the
		// scheduled close ends that after 3 s.
		try (ServerSocket silent = new ServerSocket(18081, 1, InetAddress.getByName("127.0.0.1"))) {
			Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 3, SECONDS);
			gone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			long started = System.nanoTime();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
			// idleFor advances the looper's clock without sleeping, so more than 2 s of real time
			// would mean the click's work blocked on the silent socket.
			assertTrue(System.nanoTime() - started < SECONDS.toNanos(2));
			shown("Code:" + CloseFrame.NEVER_CONNECTED);
		}
	}

	@Test
	public void closeFinishesTheRoom() throws Exception
	{
		pvp.DoCheckPVPServerStatus(true, 0, 3);
		next();
		int room = pvp.GetRoomId();
		waitFor(() -> server.getConnections().size() == 1);
		pvp.DoCloseRoom();
		assertEquals(-1, pvp.GetRoomId());
		// Socket closing and room removal may finish after DoCloseRoom returns, so both are
		// polled.
		waitFor(() -> server.getConnections().isEmpty() && get("pvp/search_pvp/?room=" + room).equals("fail:3"));
	}
}
