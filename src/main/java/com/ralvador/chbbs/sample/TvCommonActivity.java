/*
 * Extends the slide-menu activity with small helpers: GETs whose replies are ignored, sent through
 * one of two HTTP clients, a storage root path, and a file-existence check.
 */
package com.ralvador.chbbs.sample;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;

import reco.frame.tv.TvHttp;
import reco.frame.tv.TvHttpNoRetry;
import reco.frame.tv.http.AjaxCallBack;

public class TvCommonActivity extends SlideMenuActivity {
	private String TAG = "TvCommonActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Sends a GET whose reply nobody reads, such as an add_api_log entry; true waits for no retry. */
	protected void gHttpGet(String url, boolean noRetry) {
		if (noRetry) {
			new TvHttpNoRetry(this).get(url, new AjaxCallBack<Object>() {});
		} else {
			new TvHttp(this).get(url, new AjaxCallBack<Object>() {});
		}
	}

	public void onButton(View v)
	{
			
	
	}
	protected String getFileRoot(Context context) {
		
		String status = Environment.getExternalStorageState();
		// Uses the app's external files directory only when storage is mounted and the directory
		// is available; otherwise it uses the internal files directory.
		if (status .equals(Environment.MEDIA_MOUNTED)){
			File extFilesDir = context.getExternalFilesDir(null);
			if (extFilesDir != null) {
				return extFilesDir.getAbsolutePath();
			}
		}
		return context.getFilesDir().getAbsolutePath();
	}
	
	 protected boolean fileIsExists(String furl){
        boolean success = false;
       
		// Any exception, e.g. a null path, gives false, the same as a missing file.
		try{   
		        File f=new File(furl);   
		       if(f.exists())   
		        {   
		            success = true;   
		        }   
		       else
		       {   
		           success = false;
		       }   
		}   
		catch (Exception e)   
		{   
			success = false;
		}
		return success;
	}
}
