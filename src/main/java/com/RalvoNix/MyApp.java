/*
 * Application object holding app-wide screen sizes, a showing flag, and one Handler that
 * setHandler stores and getHandler returns, which is null until first set.
 */
package com.RalvoNix;

import android.app.Application;
import android.os.Handler;

public class MyApp extends Application {

	 public int screenHeight = 0;
	 public int statusHeight = 0;
	 public int titleHeight = 0;
	 public int DisplayHeight = 0;
	 public int DisplayWidth = 0;
	 public boolean bShowing = false;
	private Handler hd = null;
	public void setHandler(Handler h) {
		  hd = h;
	}
	public Handler getHandler() {
		 return hd;
	}
}
