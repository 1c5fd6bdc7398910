package com.dravalor.propinball;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryManager
{
	/**
	 * Static, so the Builder runs once per process, while every init still starts a session.
	 */
	private static boolean built = false;

	// Builds the agent with the key the first time, then starts a session
	public static void init(Context context, String apiKey)
	{
		if (!built)
		{
			new FlurryAgent.Builder().build(context, apiKey);
			built = true;
		}
		FlurryAgent.onStartSession(context);
	}

	public static void reset(Context context)
	{
		FlurryAgent.onEndSession(context);
	}
}
