/*
 * Base for tasks tied to an activity. It registers itself as a lifecycle observer of that activity
 * and shows a progress bar before running when asked. When the task completes, it dismisses the
 * bar and unregisters. Subclasses report results through status, where 2 marks a failure in these
 * tasks, and through statusMsg.
 */
package com.elvania.geoattendance.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.elvania.geoattendance.constants.AndroidAppConstants;
import com.elvania.geoattendance.utility.PMLProgressBar;

/**
 * This class will be the common layer on LifeCycle of Activity and Async task.
 * FrameWork provided inside this class will help for easy handling of task against activity and life cycle monitor.
 */
public abstract class PMLCommonTask extends AsyncTask<Void, String, Void> implements AndroidAppConstants, LifecycleObserver {
	
	protected int status = 1;
	protected String statusMsg = "";
	protected Context appContext;
	protected AppCompatActivity actContext;
	private boolean showProgressBar; 
	protected PMLProgressBar progressBar;
	
	public PMLCommonTask(AppCompatActivity ctx, boolean shProgressBar){
		actContext = ctx;
		appContext = actContext.getApplicationContext();
		showProgressBar = shProgressBar;
		// Registering here lets onActivityDestroy stop the progress bar if the activity is
		// destroyed while the task is still running.
		actContext.getLifecycle().addObserver(this);
	}
	
	@Override
 	protected void onPreExecute() {
    	super.onPreExecute();
    	if(showProgressBar){
    		progressBar = new PMLProgressBar(actContext);
    	}
    }
	
	public void showProgress(String msg) {
    	//Override to show message on progress bar
	}
    
	@Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	dismissProgressBar();
		if(actContext != null && !actContext.isFinishing()) {
			actContext.getLifecycle().removeObserver(this);
		}
    }
	
	protected void dismissProgressBar() {
		// The bar is stopped only while the activity is not finishing, and setting it to null
		// keeps later calls from stopping it a second time.
		if(progressBar != null && actContext != null && !actContext.isFinishing()) {
    		progressBar.stop();
    		progressBar = null;
    	}
	}
	
	public void executeParallelly() {
		// Runs on the shared thread pool, so several tasks may run at once; executeSerially
		// instead queues them one after another.
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void executeSerially() {
		this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestroy() {
        if (progressBar != null) {
        	progressBar.stop();
        }
    }
}
