package com.belnozo.tap2deploy.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.connection.DxuHttpClient;
import com.belnozo.tap2deploy.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

/**
 * Handles requests for interaction for file operations on
 * the Tap2Deploy settings.
 */
public class DxuFileReceiver extends BroadcastReceiver {
	
	// Constants used for DXU Connector.
	private static final String DXU_ACTION_FILE = "com.belnozo.dxu.action.FILE";
	private static final String DXU_CATEGORY_PUT = "com.belnozo.dxu.category.PUT";
	private static final String DXU_CATEGORY_GET = "com.belnozo.dxu.category.GET";
	private static final String DXU_EXTRA_FILENAME = "FILENAME";
	private static final String DXU_EXTRA_INTENT = "RETURN_INTENT";
	private static final String DXU_EXTRA_STATUS = "STATUS";
	
	// Status return values.
	private static final int STATUS_OK = 0;
	private static final int STATUS_ERROR = -1;
	private static final int STATUS_INVALID = -2;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Only file actions are handled.
		if (!intent.getAction().equals(DXU_ACTION_FILE)) {
			return;
		}
		// The app may not have started: GET reads the include binaries setting.
		Settings.setContext(context);
		
		// Otherwise, start a new worker thread which will manage the request.
		new ReceiveThread(context, intent).start();
	}
	
	/**
	 * Downloads the current Tap2Deploy settings to a file.
	 * @param context the current context
	 * @param filename the file to which Tap2Deploy should download the settings
	 */
	private static int getSettings(final Context context, final String filename) {
	    if (filename == null) {
	    	return STATUS_INVALID;
	    }
	    
	    int port = DxuConfig.getDxuHttpPort(context);
	    if (port <= 0) {
	    	Log.w("Bad port " + port);
	    	return STATUS_ERROR;
	    }
	    
	    // This worker thread waits for the download, so the status tells whether the file was saved.
	    final int[] status = { STATUS_ERROR };
	    final CountDownLatch saved = new CountDownLatch(1);
	    new DxuHttpClient.GetSettings("localhost:" + port, false, Settings.getBoolean(Settings.KEY_INCLUDE_BINARIES, false)) {
			@Override
			public void done(byte[] data) {
				if (data != null) {
					// File is good, save it to the disk.
    				try {
    					File save = new File(filename);
    					if (!save.canWrite()) {
    						save.setWritable(true, false);
    					}
                        FileOutputStream stream = new FileOutputStream(save);
                        try {
                            stream.write(data);
                        } finally {
                            stream.close();
                        }
                        status[0] = STATUS_OK;
                    } catch (final FileNotFoundException e) {
						e.printStackTrace();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
				saved.countDown();
			}
	    };
	    
	    try {
	    	saved.await();
	    } catch (InterruptedException e) {
	    	return STATUS_ERROR;
	    }
	    return status[0];
	}
	
	/**
	 * Uploads the given file as the current Tap2Deploy settings.
	 * @param context the current context
	 * @param filename the filename from which Tap2Deploy should attempt to upload
	 */
	private static int putSettings(final Context context, final String filename) {
		if (filename == null) {
			return STATUS_INVALID;
		}

        final File file = new File(filename);
        if (file.isFile()) {
        	if (!file.canRead() && !file.setReadable(true, false)) {
        		return STATUS_ERROR;
        	}
        	try {
        		// Load from the file.
        		FileInputStream fis = new FileInputStream(file);
        		byte[] data = new byte[(int) file.length()];
				try {
					fis.read(data);
				} finally {
					fis.close();
				}
				
			    int port = DxuConfig.getDxuHttpPort(context);
			    if (port <= 0) {
			    	Log.w("Bad port " + port);
			    	return STATUS_ERROR;
			    }
				
				// And send it to DXU, waiting for its answer.
				final int[] status = { STATUS_ERROR };
				final CountDownLatch sent = new CountDownLatch(1);
				new DxuHttpClient.UploadSettings("localhost:" + port, data) {
					@Override
					public void done(byte[] result) {
						if (result != null && !DxuHttpClient.containsError(new String(result, Charset.forName("US-ASCII")))) {
							status[0] = STATUS_OK;
						}
						sent.countDown();
					}
				};
				sent.await();
				return status[0];
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
				return STATUS_ERROR;
			} catch (final IOException e) {
				e.printStackTrace();
				return STATUS_ERROR;
			} catch (final InterruptedException e) {
				return STATUS_ERROR;
			}
        }
        
        return STATUS_INVALID;
	}
	
	/**
	 * The thread that will perform upload/download operations with DXU.
	 * When completed, the thread will return an intent to DXU with the result
	 * of the operation.
	 */
	private static class ReceiveThread extends Thread {
		Context context;
		Intent intent;
		
		/**
		 * Construct a new thread to run the operation.
		 * @param context the current context
		 * @param receiveIntent the intent delivered from DXU
		 */
		public ReceiveThread(final Context context, final Intent receiveIntent) {
			this.context = context;
			this.intent = receiveIntent;
		}
		
		@Override
		public void run() {
			super.run();
			// The return intent that will be broadcast to DXU.
			Intent ret = (Intent) intent.getParcelableExtra(DXU_EXTRA_INTENT);
			// The filename from DXU.
			String file = intent.getStringExtra(DXU_EXTRA_FILENAME);
			int retError = STATUS_OK;
			
			// If our file operation is OK...
			if (file != null) {
				// Handle PUT operations if they are present.
				if (intent.hasCategory(DXU_CATEGORY_PUT)) {
					final int retMem = putSettings(context, file);
					if (retMem != STATUS_OK) {
						retError = retMem;
					}
				}
				// Handle GET operations if they are present.
				if (intent.hasCategory(DXU_CATEGORY_GET)) {
					final int retMem = getSettings(context, file);
					if (retMem != STATUS_OK) {
						retError = retMem;
					}
				}
				
			} else {
				// No file to operate on.
				retError = STATUS_INVALID;
			}
			
			// Send the resulting intent.
			if (ret != null) {
				ret.putExtra(DXU_EXTRA_STATUS, retError);
				context.sendBroadcast(ret);
			}
		}
	}
}
