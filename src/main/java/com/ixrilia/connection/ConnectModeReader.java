/*
 * Reads the int preference "connect-mode" from the "preference" file of the package
 * com.ixrilia.android.js1.quickstart, through a restricted package context made from the running
 * Application. The Application is fetched by reflection on ActivityThread and cached in a static
 * field. When the calling thread has no Looper, getApplication posts a NotifyTask to the main
 * looper and blocks until the PendingFlag is no longer pending. Threads that have a Looper call
 * initApplication directly.
 */
package com.ixrilia.connection;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

final class ConnectModeReader {

    private static final String TAG = ConnectModeReader.class.getSimpleName();

    private static Application application = null;
    
    public static int getConnectMode() {
    	// -2 is returned when any step throws, including the NullPointerException from a null
    	// application; -1 is the default when the key is absent.
    	int mode = -2;
    	try {
	        Context ctx = getApplication().createPackageContext("com.ixrilia.android.js1.quickstart", Context.CONTEXT_RESTRICTED);
	        SharedPreferences pref = ctx.getSharedPreferences("preference", Context.MODE_PRIVATE);
	        mode = pref.getInt("connect-mode", -1);
    	} catch(Exception e) {
    		Log.e(TAG, e.toString());
    	}
    	return mode;
    }
	
    private static android.app.Application getApplication() {
		if(application == null) {
			Looper looper = Looper.myLooper();
			if(looper == null) {
				// blocking until using Application is ready.
				looper = Looper.getMainLooper();
				Handler h = new Handler(looper);
				
				// prepare flag for blocking 
				PendingFlag flag = new PendingFlag();
				
				// invoke initApplication on the looper.
				h.post(new NotifyTask(flag));
	
				// wait looper's job until initApplication is done.
		        synchronized (flag) { 
		            while (flag.isPending()) {
		                // Waking every 100 ms re-checks the flag even if no notify arrives, and
		                // interrupts are swallowed so the wait goes on.
		                try { flag.wait(100); } catch (Exception e) {}
		            }
		        }
			} else {
				// Just pick up Application.
				initApplication();
			}
		}
		return application;
    }
   
    static final void initApplication() {
    	try {
			// currentActivityThread is static, so the receiver given to invoke is ignored; any
			// failure leaves application null, so the next call tries again.
			Class<?> acClass = Class.forName("android.app.ActivityThread");
			Method m = acClass.getMethod("currentActivityThread");
			Object ac = m.invoke(acClass);
			
			m = acClass.getMethod("getApplication");
			
			application = (Application) m.invoke(ac); 
    	} catch(ExceptionInInitializerError e) {
    		Log.e(TAG, e.toString());
    	} catch(LinkageError e) {
    		Log.e(TAG, e.toString());
    	} catch(Exception e) {
    		Log.e(TAG, e.toString());
    	}
    }
    
}
