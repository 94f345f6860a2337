/*
 * Reads a whole input stream into memory on its own thread, parses it as DXU configuration text,
 * removes Wi-Fi settings, and uploads the result to the local DXU HTTP server from the main
 * thread. onReceiveFile reports how the read went, and onReceiveComplete reports the final outcome
 * once. Failures are also broadcast as receive errors through Connection.
 */
package com.belnozo.tap2deploy.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.settings.DxuComponent;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class ReceiveFileThread extends Thread{
	private final int BUFFLEN = 1024;
	private InputStream mStream; 
	private Context mContext;
	/**
	 * Optional; both notifications are skipped when it is null.
	 */
	private Callback mCallback = null;
	
    public static interface Callback {
        /**
         * Called when an incoming file (or the content from the stream) is read correctly
         * @param success <b>true</b> if the file is read correctly, otherwise <b>false</b>
         */
        void onReceiveFile(boolean success);
        
        /**
         * Called when the content of the file received is wrote to the settings
         * @param success
         */
        void onReceiveComplete(boolean success);
    }
	
	public ReceiveFileThread(Context context, InputStream stream) {
		mContext = context;
		mStream = stream;
	}
	
	public ReceiveFileThread(Context context, InputStream stream, Callback c) {
		mContext = context;
		mStream = stream;
		mCallback = c;
	}
	
	public synchronized InputStream getStream(){
		return mStream;
	}

	public synchronized void setStream(InputStream stream){
		mStream = stream;
	}
	
	public void setCallback(Callback c) {
	    mCallback = c;
	}
	
	private void callback(boolean success) {
	    // Copied to a local so a concurrent setCallback(null) between the check and the call
	    // cannot cause a null dereference.
	    Callback c = mCallback;
	    if (c != null) {
	        c.onReceiveComplete(success);
	    }
    }
	
	private void onFileReceived(boolean success) {
	    Callback c = mCallback;
	    if (c != null) {
            c.onReceiveFile(success);
        }
	}
	
	/**
	 * Only drops the reference; it does not close the stream or interrupt a read that is already
	 * blocked.
	 */
	public synchronized void cancel(){
		mStream = null;
	}
	
	@Override
	public void run(){
		// Read once, so a cancel during run does not affect the loop.
		InputStream iStream = mStream;
		byte buffer[] = new byte[BUFFLEN];
		int length = 0;
		
		if(iStream != null){
		    ByteArrayOutputStream aos = new ByteArrayOutputStream();
			try {
				// read returns -1 at end of stream, which ends the loop; a return of 0 just reads
				// again.
				while (length >= 0) {
					length = iStream.read(buffer, 0, BUFFLEN);
					if (length > 0) {
						aos.write(buffer, 0, length);
					}
				}
				onFileReceived(true);
			} catch (IOException e) {
                onFileReceived(false);
                e.printStackTrace();
                Log.w("Socket closed reason = " + e.getMessage());
			}finally{
				// The finally block runs after success and after an IOException, so bytes read
				// before a failure are still parsed and may be uploaded.
				cancel();
				
				byte[] deploy = aos.toByteArray();
			    // No data, or a zero first byte, counts as an invalid transfer.
			    if(deploy != null && deploy.length > 0 && deploy[0] != 0){
					String text = new String(deploy, Charset.forName("US-ASCII"));
					Configuration config = Serialization.toConfig(text);
					
					if (config != null) {
						// Wi-Fi content is removed from the parsed configuration before it is
						// serialized again, so only the remaining settings are uploaded.
						DxuComponent.removeWifi(config);
						
						text = Serialization.fromConfig(config);
						deploy = text.getBytes(Charset.forName("US-ASCII"));
	
						//upload the new settings
						uploadSettings(deploy);
					} else {
						Connection.sendDeployError(true);
						callback(false);
						return;
					}
				} else {
					Connection.sendDeployError(true);
					callback(false);
					return;
				}
			}
		}
	}
	
	/**
	 * Uploads the received settings to the local DXU http server
	 * from the main thread.
	 * @param config
	 */
	private void uploadSettings(final byte[] config) {
		// The port lookup and the upload task are started on the main thread, and their results
		// also come back there.
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				int port = DxuConfig.getDxuHttpPort(mContext);
		    	if (port <= 0) {
		    		Log.w("Bad port " + port, true);
		    		Connection.sendDeployError(true);
					Profiler.sendFail();
					callback(false);
		    	}
		    	else {
					new DxuHttpClient.UploadSettings("localhost:" + port, config) {
						@Override
						public void done(byte[] result) {
							try {
								// A status other than 200 reports failure. If reading the status
								// throws, there was no answer and result is null.
								if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
									Connection.sendDeployError(true);
									Profiler.sendFail();
									callback(false);
									return;
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							
							if (result == null) {
								Connection.sendDeployError(true);
								Profiler.sendFail();
								callback(false);
							} else {
								Connection.sendDeployComplete(true);
								Profiler.sendComplete();
								callback(true);
							}
						}
					};
				}
			}
		});
	}
}
