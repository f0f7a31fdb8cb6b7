/*
 * Stand-in for the game's native engine: a Robolectric shadow of ecNativeLib, registered in
 * robolectric.properties. Each callback prints one line and is kept in calls; no game logic.
 */
package com.evrovia.stubs;

import com.easytech.ew6w.ecNativeLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ecNativeLib.class)
public class Engine
{
	/** Every callback the engine received, in order, as printed. */
	public static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	private static void got(String name, Object... args)
	{
		String call = name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
		System.out.println("engine <- " + call);
		calls.add(call);
	}

	@Implementation
	public static String nativeGetLanguage() { return Locale.getDefault().getLanguage(); }

	@Implementation
	public static void nativeCreateBattleSuccess(String roomId) { got("nativeCreateBattleSuccess", roomId); }

	@Implementation
	public static void nativeCreateBattleFailed(boolean network, String code) { got("nativeCreateBattleFailed", network, code); }

	@Implementation
	public static void nativeSearchBattleSuccess() { got("nativeSearchBattleSuccess"); }

	@Implementation
	public static void nativeSearchBattleFailed(boolean network, String code) { got("nativeSearchBattleFailed", network, code); }

	@Implementation
	public static void nativeJoinBattleFailed(String code) { got("nativeJoinBattleFailed", code); }

	@Implementation
	public static void nativeBluetoothDeviceFound(ArrayList<String> battleIds, ArrayList<String> names)
	{
		got("nativeBluetoothDeviceFound", battleIds, names);
	}

	@Implementation
	public static boolean nativeDidBluetoothReceivedInvitation(String peerId)
	{
		got("nativeDidBluetoothReceivedInvitation", peerId);
		return true;
	}

	@Implementation
	public static void nativeBluetoothDeviceConnected(String peerId) { got("nativeBluetoothDeviceConnected", peerId); }

	@Implementation
	public static void nativeBluetoothReceivedData(String data, int length, String peerId)
	{
		got("nativeBluetoothReceivedData", data, length, peerId);
	}
}
