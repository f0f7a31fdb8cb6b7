/*
 * Stand-in for the device: runs EW6Activity under Robolectric with its own ANDROID_ID and a signed
 * install, keeps the main looper running in real time, prints each dialog and toast as it shows,
 * and plays the engine's calls from lines typed on standard input.
 * Start (after mvn -q test-compile and the server stand-in): mvn -q exec:java@device
 */
package com.evrovia.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.provider.Settings;

import com.easytech.ew6w.EW6Activity;
import com.evrovia.pvp.HttpPvp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Device
{
	public static void main(String[] args)
	{
		System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
	}

	/** Gives the device its ANDROID_ID and the app a signing certificate, then starts the game. */
	public static ActivityController<EW6Activity> start(String androidId)
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(androidId.getBytes())};
		return Robolectric.buildActivity(EW6Activity.class).setup();
	}

	@Test
	public void run() throws Exception
	{
		String id = UUID.randomUUID().toString().substring(0, 8);
		ActivityController<EW6Activity> device = start(id);
		HttpPvp pvp = EW6Activity.mHttpPvp;
		System.out.println("device " + id + " ready; type: id NAME, create STAGE, search ROOM, join ROOM,"
				+ " send TEXT, pause, resume, close, ok, cancel, quit");
		BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; )
					typed.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			typed.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		Dialog shown = null;
		int toasts = 0;
		for (;;) {
			String line = typed.poll(50, TimeUnit.MILLISECONDS);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != shown) {
				shown = dialog;
				ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
				System.out.println("dialog: " + alert.getTitle() + " | " + alert.getMessage());
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (line == null || line.isBlank())
				continue;
			String[] words = line.trim().split(" ", 2);
			String arg = words.length > 1 ? words[1] : "";
			try {
				switch (words[0]) {
				case "id": HttpPvp.SetGameId(arg); break;
				case "create": pvp.DoCheckPVPServerStatus(true, 0, Integer.parseInt(arg)); break;
				case "search": pvp.DoCheckPVPServerStatus(false, Integer.parseInt(arg), 0); break;
				case "join": pvp.DoJoinRoom(Integer.parseInt(arg)); break;
				case "send":
					pvp.DoSendMessage(false, "{\"data\":" + JSONObject.quote(arg) + ",\"length\":" + arg.length()
							+ ",\"peerId\":\"" + id + "\"}");
					break;
				case "pause": device.pause(); break;
				case "resume": device.resume(); break;
				case "close": pvp.DoCloseRoom(); break;
				case "ok": ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
				case "cancel": ((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); break;
				case "quit": return;
				default: System.out.println("unknown: " + line);
				}
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
	}
}
