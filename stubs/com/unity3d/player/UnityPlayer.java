// Stand-in for the Unity engine's player view: the engine is not rebuilt here. Messages sent to the
// engine are written to the Android log under the tag "UnityPlayer", one line each:
// "<gameObject>, <method>: <message>".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public static Activity currentActivity;

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("UnityPlayer", gameObject + ", " + method + ": " + message);
	}
}
