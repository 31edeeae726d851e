/*
 * Turns on crash reporting at process start. When the cylatix.server system property is set, every
 * default dispatch address and the crash form address are replaced by it.
 */
package com.cylatix.driver;

import android.app.Application;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", 		 
		formUri = "http://203.0.113.10:82/client/index/crash")
public class MainApplication extends Application {
	static final String TAG = "MainApplication";
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		ACRA.init(this);
		// -Dcylatix.server=http://127.0.0.1:PORT points the dispatch and crash addresses at a test server.
		String server = System.getProperty("cylatix.server");
		if (server != null) {
			java.util.Arrays.fill(ServerData.urlListDefault, server);
			ACRA.getConfig().setFormUri(server + "/client/index/crash");
		}
	}
}
