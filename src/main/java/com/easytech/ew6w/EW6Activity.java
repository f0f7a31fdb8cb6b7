/*
 * Game activity that, on creation, stores itself for the static getters, builds a GL surface whose
 * renderer draws nothing, makes it the content view and then creates the PvP client; onPause and
 * onResume forward to the surface and report the status to that client.
 */
package com.easytech.ew6w;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.easytech.lib.ecApkInfo;
import com.evrovia.pvp.HttpPvp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EW6Activity extends Activity
{
	private static EW6Activity mActivity;
	public static GLSurfaceView mGLView;
	public static HttpPvp mHttpPvp;
	public ecApkInfo mApkInfo;

	public static EW6Activity GetGameActivity()
	{
		return mActivity;
	}

	public static Context GetContext()
	{
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so the static getters already return this instance while the objects below
		// are built; a later onCreate replaces it.
		mActivity = this;
		mApkInfo = new ecApkInfo(this);
		mGLView = new GLSurfaceView(this);
		// drawing is the native engine's
		mGLView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrame(GL10 gl) {}
		});
		setContentView(mGLView);
		mHttpPvp = new HttpPvp(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mGLView.onPause();
		mHttpPvp.SendPlayerStatus("pause");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
		mHttpPvp.SendPlayerStatus("resume");
	}
}
