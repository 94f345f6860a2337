/*
 * Wraps android.util.Log under one tag and can also show each message as a toast by posting it to
 * a static Handler. That Handler needs the Context that the activity callbacks or setContext place
 * in a shared static field. Overloads taking a resource id resolve the text through that Context
 * and always toast. Helpers also write XML and other text to a folder on external storage, with a
 * timestamp header per entry.
 */
package com.belnozo.tap2deploy.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Log implements IManager {

	/**
	 * Shared by the toaster and the resource-id overloads, so one of the callbacks or setContext
	 * must run before either is used.
	 */
	static private Context mContext;
	public static final String LOG_TAG = "Tap2Deploy";

	@Override
	public void onActivityCreated(Activity context) {
		mContext = context;
	}

	@Override
	public void onActivityResumed(Activity context) {
		mContext = context;
	}

	@Override
	public void onActivityPaused() {
	}

	// a null context is ignored
	public static void setContext(Context c) {
		if (null != c) mContext = c;
	}

	// static Handler toaster to be able to show toasts from non-UI thread
	public static Handler toaster = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The context is read when the message is handled, not when it was posted.
			Toast.makeText(mContext, (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();
			return true;
		}
	});

	public static void v(String msg, boolean showToast) {
		android.util.Log.v(LOG_TAG, msg);
		if (showToast) Log.toaster.obtainMessage(0, msg).sendToTarget();
	}

	public static void i(String msg, boolean showToast) {
		android.util.Log.i(LOG_TAG, msg);
		if (showToast) Log.toaster.obtainMessage(0, msg).sendToTarget();
	}

	public static void d(String msg, boolean showToast) {
		android.util.Log.d(LOG_TAG, msg);
		if (showToast) Log.toaster.obtainMessage(0, msg).sendToTarget();
	}

	public static void w(String msg, boolean showToast) {
		android.util.Log.w(LOG_TAG, msg);
		if (showToast) Log.toaster.obtainMessage(0, msg).sendToTarget();
	}

	public static void e(String msg, boolean showToast) {
		android.util.Log.e(LOG_TAG, msg);
		if (showToast) Log.toaster.obtainMessage(0, msg).sendToTarget();
	}

	public static void v(String msg) { Log.v(msg, false); }

	public static void i(String msg) { Log.i(msg, false); }

	public static void d(String msg) { Log.d(msg, false); }

	public static void w(String msg) { Log.w(msg, false); }

	public static void e(String msg) { Log.e(msg, false); }

	// these will log and show toast
	public static void v(int id_msg) {
		Log.v(mContext.getString(id_msg), true);
	}

	public static void i(int id_msg) {
		Log.i(mContext.getString(id_msg), true);
	}

	public static void d(int id_msg) {
		Log.d(mContext.getString(id_msg), true);
	}

	public static void w(int id_msg) {
		Log.w(mContext.getString(id_msg), true);
	}

	public static void e(int id_msg) {
		Log.e(mContext.getString(id_msg), true);
	}

// Useful methods for logging device events and files

	private static final String LAST_XML_FILE = "lastxml.log";
	private static final String XML_ERROR_FILE = "xmlerror.log";

	public static void logLastXml(String xml) {
		if (xml != null && !xml.isEmpty())
			Log.toFile(xml, LAST_XML_FILE, false);
	}

	public static void logXmlMessages(String xml) {
		if (xml != null && !xml.isEmpty()) {
			int nBeg = xml.indexOf("<messages");
			int beg = nBeg;
			int end = 0;
			// Prints the messages element in chunks of 256 characters; with beg 10 and end 600 the
			// pieces are 10-266, 266-522 and 522-600, the last one clamped to end.
			int i = beg + 256;
			// End is moved past the closing tag so the tag is printed; a tag with a space after
			// the slash is also accepted, and without either tag the rest of the text is printed.
			if (((end = xml.indexOf("</messages>")) != -1))
				end += "</messages>".length();
			if (end == -1) {
				end = xml.indexOf("</ messages>");
				if (end != -1) end += "</ messages>".length();
			}
			if (end == -1)
				end = xml.length();
			if (nBeg == -1 || end < nBeg) {
				Log.d("Xml has no <messages> to print");
				return;
			}
			while (true) {
				if (i > end) i = end;
				try {
					Log.d( xml.substring(beg, i) );
					beg += 256;
					i += 256;
					// A caught exception falls through to the break, so printing stops after the
					// first bad range.
					if (beg < end) continue;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
					Log.d("beg = " + beg + ", i = " + i +
							", from end = " + end + ", length = " + xml.length());
				}
				break;
			}
			// The whole XML is appended to the error file, not only the printed part.
			Log.toFile(xml, XML_ERROR_FILE, true);
		}
	}

	public static void toFile(String xml, String fileName, boolean append) {
		// Nothing is written without mounted external storage or a file name.
		if (!isExternalStorageWritable()) return;
		if (fileName == null || fileName.isEmpty()) return;

		String path = Environment.getExternalStorageDirectory() + "/Tap2Deploy";

		FileOutputStream outputStream = null;
		try {
            File dir = new File(path);
            if(!dir.exists())
            {
                dir.mkdirs();
            }
			File fXmlFile = new File(path, fileName);
			outputStream = new FileOutputStream(fXmlFile, append);
            outputStream.write("\n".getBytes());
            // Each entry starts with a blank line and a header holding the current time, so
            // appended entries stay apart.
            outputStream.write(("###New log entry " + new Time(Time.getCurrentTimezone()).toString() + "###\n").getBytes());
            outputStream.write(xml.getBytes());
            outputStream.write("\n".getBytes());
			outputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so a failed write still releases the file.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
}
