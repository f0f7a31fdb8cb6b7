/*
 * Wraps AlertDialog.Builder with no changes; the constructor only passes the context on.
 */
package com.easytech.lib;

import android.app.AlertDialog;
import android.content.Context;

public class ecDialog
{
	public static class Builder extends AlertDialog.Builder
	{
		public Builder(Context context)
		{
			super(context);
		}
	}
}
