/*
 * Reads the installed app's version code and a Base64 SHA-1 digest, without line breaks, of its
 * first signing certificate from the package manager; each lookup failure becomes an unchecked
 * IllegalStateException, so no fallback value is returned.
 */
package com.easytech.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

public class ecApkInfo
{
	private Activity mActivity;

	public ecApkInfo(Activity activity)
	{
		mActivity = activity;
	}

	@SuppressWarnings("deprecation")
	public static String GetKetHash(Activity activity)
	{
		try {
			// An app with no signatures also fails here and goes through the catch.
			byte[] cert = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
			return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("deprecation")
	public int getVersionCode()
	{
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
