/*
 * Fetches the device settings from a local HTTP service and writes the returned bytes to an output
 * stream, then reports the outcome through Connection, Profiler and an optional Callback. run()
 * only posts work to the main looper, where the port is read and a DxuHttpClient.GetSettings
 * request is created. Its done() hands the result to another background thread, which does the
 * blocking write. Every path finishes in end(), which reports status, flushes, drops the stream
 * reference through cancel() and then calls the callback. getStream, setStream and cancel
 * synchronize on the instance, but the writing thread reads mStream directly.
 */
package com.belnozo.tap2deploy.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Thread that sends a file by a socket channel. Used internally by Connection.
 * Also sends status messages.
 */
public class SendFileThread extends Thread
{
	/** Context of the app. */
	private Context mContext;

	/** Stream to write file stream into. */
	private OutputStream mStream;

	/**
	 * Interface for sending results after file send ends.
	 */
	public interface Callback
	{
		/**
		 * Notify callback of completion
		 * @param success True for successful send, false otherwise.
		 */
		void onSendComplete(boolean success);
	}

	/** Callback for sending results after file send ends. */
	private Callback mCallback = null;

	/**
	 * Return the write file stream.
	 * @return Write file stream.
	 */
	public synchronized OutputStream getStream()
	{
		return mStream;
	}

	/**
	 * Set the write file stream.
	 * @param stream Write file stream.
	 */
	public synchronized void setStream(OutputStream stream)
	{
		mStream = stream;
	}

	/**
	 * Set the returning callback.
	 * @param callback Callback for returning results.
	 */
	public void setCallback(Callback callback)
	{
		mCallback = callback;
	}

	/**
	 * Create and initialize a new send file thread.
	 * @param context App context.
	 * @param stream Write file stream.
	 */
	public SendFileThread(Context context, OutputStream stream)
	{
		mContext = context;
		mStream = stream;
	}

	/**
	 * Create and initialize a new send file thread.
	 * @param context App context.
	 * @param stream Write file stream.
	 * @param callback Callback for returning results.
	 */
	public SendFileThread(Context context, OutputStream stream, Callback callback)
	{
		mContext = context;
		mStream = stream;
		mCallback = callback;
	}

	/**
	 * Return results via callback.
	 * @param success True for successful send, false otherwise.
	 */
	private void callback(boolean success)
	{
		// Reads the field once, so the null check and the call use the same reference even if
		// setCallback runs meanwhile.
		Callback callbackRef = mCallback;
		if (callbackRef != null)
			callbackRef.onSendComplete(success);
	}

	/** Release the write file stream. */
	public synchronized void cancel()
	{
		// Only this object's reference is cleared; the stream is not closed here, so closing it
		// stays with whoever supplied it.
		if (mStream != null)
			mStream = null;
	}

	@Override
	public void run()
	{
		// the settings request is started on the main looper,
		// the file itself is written from a separate thread
		Handler h = new Handler(Looper.getMainLooper());
		// Because the work is posted, run() returns at once and this Thread ends before any data
		// is sent; completion is seen only through end().
		h.post(new Runnable() {
			@Override
			public void run() {
				int port = DxuConfig.getDxuHttpPort(mContext);
				// A port of zero or below means no service, e.g. getDxuHttpPort returning 0 goes
				// straight to the error branch and no request is made.
				if (port > 0)
				{
					// The host is built from the port, e.g. port 8080 gives "localhost:8080"; the
					// request object is not kept, so done() is the only way back into this class
					// and receives the settings bytes or null.
					new DxuHttpClient.GetSettings("localhost:" + port, true,
							Settings.getBoolean("include_binaries", false))
					{
						@Override
						public void done(final byte[] result)
						{
							if (result == null)
							{
								Log.d("Get settings failed", true);
								end(false);
							}
							else
							{
								// The result is decoded as ASCII only for logging; the bytes
								// written below are the untouched array.
								Log.logXmlMessages(new String(result, Charset.forName("US-ASCII")));
								// A separate thread does the blocking socket write and the delay,
								// keeping them out of done().
								new Thread()
								{
									public byte[] file = result;
									@Override
									public void run() {
										super.run();

										try {
											// send file
											mStream.write(file);
											mStream.flush();

											// give the other device time to receive the file
											try {
												sleep(500);
											}
											catch (InterruptedException e) {
											}

											end(true);
										}
										catch (IOException e) {
											// Any write or flush failure, such as a closed socket,
											// ends with failure status.
											e.printStackTrace();
											Log.w("Socket closed", true);
											end(false);
										}
									}
								}.start();
							}
						}
					};
				}
				else
				{
					Log.w("Bad port " + port);
					end(false);
				}
			}
		});
	}

	/**
	 * End the send sequence.
	 * This will share status, flush stream, release resources and return result.
	 * @param success True for successful send, false otherwise.
	 */
	private void end(boolean success)
	{
		if (success)
		{
			// share success state
			Connection.sendDeployComplete(false);
			Profiler.sendComplete();
		}
		else
		{
			// share fail state
			Connection.sendDeployError(false);
			Profiler.sendFail();
		}

		// The flush runs for both outcomes and before cancel() drops the reference, so mStream
		// must still be set when end() is reached.
		try {
			mStream.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.e("Send file completion error, " + e.getMessage());
		}

		cancel();
		// The callback runs last, after status reporting and release, so a callback calling
		// getStream sees null.
		callback(success);
	}
}
