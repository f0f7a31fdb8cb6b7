/*
 * Stand-in for the game's battle server, which can't be had here. It listens on 127.0.0.1 only:
 * HTTP (status page and rooms) on 18080, the battle WebSocket on 18081. Rooms live in memory.
 * Start (after mvn -q test-compile): mvn -q exec:java@server [-Dexec.args="STATUS TITLE MESSAGE"]
 */
package com.evrovia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class GameServer extends WebSocketServer
{
	/** The status page's status, title and message. */
	public static String[] status = {"ok", "", ""};
	/** Open rooms by number: stage, host's u, host's player, joined player. */
	private static final Map<String, String[]> rooms = new ConcurrentHashMap<>();
	private static final AtomicInteger lastRoom = new AtomicInteger(100);
	private final HttpServer http;

	public static void main(String[] args) throws IOException
	{
		if (args.length == 3)
			status = args;
		new GameServer(18080, 18081);
		System.out.println("game server stand-in: HTTP on 127.0.0.1:18080, WebSocket on 127.0.0.1:18081, status " + status[0]);
	}

	public GameServer(int httpPort, int webSocketPort) throws IOException
	{
		super(new InetSocketAddress("127.0.0.1", webSocketPort));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", exchange -> {
			String reply = reply(exchange.getRequestURI());
			byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		setReuseAddr(true);
		start();
	}

	private static Map<String, String> query(URI uri)
	{
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String reply(URI uri)
	{
		Map<String, String> q = query(uri);
		String roomNumber = String.valueOf(q.get("room"));
		String[] room = rooms.get(roomNumber);
		switch (uri.getPath()) {
		case "/status/":
			return "{\"status\":" + JSONObject.quote(status[0]) + ",\"title\":" + JSONObject.quote(status[1])
					+ ",\"message\":" + JSONObject.quote(status[2]) + "}";
		case "/pvp/create_pvp/":
			String number = String.valueOf(lastRoom.incrementAndGet());
			rooms.put(number, new String[] {q.get("stage"), q.get("u"), q.get("player"), null});
			return "success:" + number;
		case "/pvp/search_pvp/":
			return room == null ? "fail:3" : "success:" + room[1] + ":" + room[0];
		case "/pvp/join_pvp/":
			if (room == null)
				return "fail:3";
			synchronized (room) {
				if (room[3] != null)
					return "fail:4";
				room[3] = q.get("player");
			}
			return "success:" + room[1] + ":" + room[2];
		case "/pvp/finish_pvp/":
			rooms.remove(roomNumber);
			return "success";
		}
		return null;
	}

	@Override
	public void stop(int timeout, String closeMessage) throws InterruptedException
	{
		http.stop(0);
		super.stop(timeout, closeMessage);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake)
	{
		conn.setAttachment(query(URI.create(handshake.getResourceDescriptor())));
	}

	@Override
	public void onMessage(WebSocket conn, String message)
	{
		Map<String, String> from = conn.getAttachment();
		for (WebSocket to : getConnections()) {
			Map<String, String> player = to.getAttachment();
			if (player != null && from.get("room").equals(player.get("room")))
				to.send(from.get("player") + ":" + message);
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

	@Override
	public void onError(WebSocket conn, Exception ex) {}

	@Override
	public void onStart() {}
}
