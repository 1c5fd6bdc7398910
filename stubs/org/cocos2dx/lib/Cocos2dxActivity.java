// Plain stand-in of the cocos2d-x engine's activity: no renderer and no GL thread here.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
	// There is no GL thread here: the Runnable runs on the UI thread
	public void runOnGLThread(final Runnable runnable)
	{
		runOnUiThread(runnable);
	}
}
