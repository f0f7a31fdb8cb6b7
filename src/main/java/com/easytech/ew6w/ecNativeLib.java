/*
 * Static native methods: one returns the language, and the rest take battle creation, search and
 * join results, found and connected peers, invitations and received data, and need their native
 * library loaded to run.
 */
package com.easytech.ew6w;

import java.util.ArrayList;

public class ecNativeLib
{
	public static native String nativeGetLanguage();
	public static native void nativeCreateBattleSuccess(String roomId);
	public static native void nativeCreateBattleFailed(boolean network, String code);
	public static native void nativeSearchBattleSuccess();
	public static native void nativeSearchBattleFailed(boolean network, String code);
	public static native void nativeJoinBattleFailed(String code);
	public static native void nativeBluetoothDeviceFound(ArrayList<String> battleIds, ArrayList<String> names);
	public static native boolean nativeDidBluetoothReceivedInvitation(String peerId);
	public static native void nativeBluetoothDeviceConnected(String peerId);
	public static native void nativeBluetoothReceivedData(String data, int length, String peerId);
}
