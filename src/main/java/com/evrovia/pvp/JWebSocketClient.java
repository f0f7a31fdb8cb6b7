/*
 * Abstract WebSocket client that only forwards the server URI; subclasses supply the event
 * handlers.
 */
package com.evrovia.pvp;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;

public abstract class JWebSocketClient extends WebSocketClient
{
	public JWebSocketClient(URI serverUri)
	{
		super(serverUri);
	}
}
