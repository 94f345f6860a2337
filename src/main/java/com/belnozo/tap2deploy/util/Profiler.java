/*
 * Records deployment timing. The static send methods post messages to a Handler on the main
 * looper, and its handleMessage turns each into a CSV line and, for known events, a readable line,
 * both passed to log for logcat and files on external storage. A session starts with sendStart,
 * which stamps the start time, a random session id and the policy name used by later setup, fail,
 * complete and custom lines. Fail and complete measure elapsed time from that start, and complete
 * reuses the size stored by the last transfer.
 */
package com.belnozo.tap2deploy.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnozo.tap2deploy.settings.Settings;

import java.util.Locale;

/**
 * Profiler logs different profiling events related to device deployment
 *
 */
public class Profiler implements IManager {
	// Debug variables
	public static final boolean logToLogcat = true;
	public static final boolean logToFile = true;
	public static final boolean logToToast = false;

	private static Context context;
	private static String sessionId;

	private static final String LOG_FILE = "deploy.log";
	private static final String LOG_FILE_PRETTY = "deploy_pretty.log";

	// Commands
	public static final int	EVENT_CUSTOM = -1;
	/**
	 * The values 0 to 4 index EVENTS_DICT, so its order must match these numbers.
	 */
	public static final int	EVENT_START = 1;
	public static final int	EVENT_FAIL = 0;
	public static final int	EVENT_COMPLETE = 2;
	public static final int	EVENT_SETUP = 3;
	public static final int	EVENT_TRANSFER = 4;

	// If add new event types, add them here
	private static final String[] EVENTS_DICT = new String[] {
		"fail",
		"start",
		"complete",
		"setup",
		"transfer"
	};

	// Modes
	public static final int	SLAVE = 0;
	public static final int	MASTER = 1;

	// Statuses
	public static final int	STATUS_SEND_FAILED = 0;
	public static final int STATUS_SEND_COMPLETE = 1;
	public static final int STATUS_RECEIVE_FAILED = 2;
	public static final int STATUS_RECEIVE_COMPLETE = 3;

	/**
	 * Shared between send calls and the handler; timeStart comes from the last start message.
	 */
	static long timeStart = 0;
	static long timeComplete = 0;
	static int sizeConfig = 0;
	static String policy;

	@Override
	public void onActivityCreated(Activity activity) {
		context = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		context = activity;
	}

	@Override
	public void onActivityPaused() {
	}

	/**
	 * Sends message to Profiler in a thread-safe manner
	 */
	static Handler deployHandler = new Handler(Looper.getMainLooper()) {

		// Kept on the handler between messages; each handled case overwrites what it logs.
		String csv = "";
		String pretty = "";
		float elapsed = 0.0F;

		// handleMessage accepts variable arguments based on a what (command type)
		@Override
		public void handleMessage(Message msg) {
			int hardwareOn = 0;
			int mode = 0;

			switch (msg.what) {
				case EVENT_CUSTOM:
					elapsed = (float)(msg.arg1) / 1000.F;
					csv = (String)msg.obj;
					break;

				case EVENT_START:
					timeStart = System.currentTimeMillis();
					// The session id is the hex of the raw bits of a random double and tags every
					// later line.
					sessionId = Long.toHexString(Double.doubleToLongBits(Math.random()));
					elapsed = 0.0F;

					mode = msg.arg1;
					policy = (String) msg.obj;
					csv = String.format("%s,%s", (mode == MASTER) ? "master" : "slave", policy);
					pretty = String.format(
							"Deploy started over %s as %s",
							policy, (mode == MASTER) ? "master" : "slave"
					);
					break;

				case EVENT_FAIL:
					timeComplete = System.currentTimeMillis();
					elapsed = (float)(timeComplete - timeStart) / 1000.F;
					csv = (String)msg.obj;
					pretty = String.format("Deploy failed in %.3fs: %s", elapsed, csv);

					break;

				case EVENT_COMPLETE:
					timeComplete = System.currentTimeMillis();
					elapsed = (float)(timeComplete - timeStart) / 1000.F;
					// Rate is kB per second; 512 kB over 2.0 s gives 512,256.0.
					csv = String.format(Locale.US, "%d,%.1f", sizeConfig, (float)sizeConfig/elapsed);
					pretty = String.format("Config of %dkB deployed in %.3fs @ %.1fkB/s", sizeConfig, elapsed, (float)sizeConfig/elapsed);
					break;

				case EVENT_SETUP:
					elapsed = (float)(msg.arg1) / 1000.F;
					hardwareOn = msg.arg2;
					csv = String.format("%d", hardwareOn);
					pretty = String.format("Setup of %s in %.3fs, hw was %s", policy, elapsed, (hardwareOn == 0) ? "off" : "on");
					break;

				case EVENT_TRANSFER:
					elapsed = (float)(msg.arg1) / 1000.F;
					// arg2 carries bytes and becomes kB by integer division, so 204800 bytes over
					// 500 ms log as 200,400.0.
					sizeConfig = msg.arg2/1024;
					csv = String.format(Locale.US, "%d,%.1f", sizeConfig, (float)sizeConfig/elapsed);
					pretty = String.format(
							"Transferred %dkB in %.3fs @ %.1fKB/s",
							sizeConfig, elapsed, (float)sizeConfig/elapsed
					);
					break;

				default:
					elapsed = 0.0F;
					csv = "unknown(" + msg.what + "),0";
					break;
			}

			// logging
			if (msg.what >= 0 && msg.what < EVENTS_DICT.length)
				Profiler.log(
						String.format(
								Locale.US,
								"%s,%d,%s,%.3f,%s",
								sessionId,
								System.currentTimeMillis(),
								EVENTS_DICT[msg.what],
								elapsed,
								csv),
						pretty
				);
			else
				Profiler.log(
						String.format(
								Locale.getDefault(),
								"%s,%d,%s",
								sessionId,
								System.currentTimeMillis(),
								csv)
				);
		}
	};

	public static void sendStart(String policy) {
		// The deploy_master setting picks master or slave, sent in arg1.
		boolean isMaster = Settings.getBoolean("deploy_master", false);
		deployHandler.obtainMessage(
				Profiler.EVENT_START,
				isMaster ? MASTER : SLAVE,
				0,
				policy
		).sendToTarget();
	}

	public static void sendSetup(int timeMs, boolean hardwareOn) {
		deployHandler.obtainMessage(
				Profiler.EVENT_SETUP,
				timeMs,
				hardwareOn ? 1 : 0
		).sendToTarget();
	}

	public static void sendTransfer(int timeMs, int size) {
		// The raw byte count is stored here at once; the handler then replaces it with kB.
		sizeConfig = size;
		deployHandler.obtainMessage(
				Profiler.EVENT_TRANSFER,
				timeMs,
				size
		).sendToTarget();
	}

	public static void sendComplete() {
		deployHandler.obtainMessage(Profiler.EVENT_COMPLETE).sendToTarget();
	}

	public static void sendFail() {
		sendFail("");
	}

	/**
	 * An empty reason still logs the failure with its elapsed time.
	 */
	public static void sendFail(String reason) {
		deployHandler.obtainMessage(
				Profiler.EVENT_FAIL,
				reason
		).sendToTarget();
	}

	public static void sendCustom(String msg, long timeMs, String... data)
	{
		// The line starts with the policy from the last start, then the message, the seconds and
		// each non-null item.
		StringBuilder sbuf = new StringBuilder(String.format("%s:%s", policy, msg));
		// total time in seconds
		sbuf.append(String.format(",%.3f", (float)timeMs/1000));
		for (String dataItem: data)
			if (dataItem != null) sbuf.append("," + dataItem);
		// timeMs is narrowed to int for arg1.
		deployHandler.obtainMessage(EVENT_CUSTOM, (int)timeMs, 0, sbuf.toString()).sendToTarget();
	}

	public static void sendCustom(String msg, long timeMs)
	{
		// The empty item is not null, so the line ends with a comma.
		sendCustom(msg, timeMs, "");
	}

	/**
	 * Logs a line (CSV) and, if pretty is not null, a readable line
	 */
	private static void log(String csv) {
		log(csv, null);
	}

	/**
	 * Both outputs are fixed by the constant flags; the readable line goes to its own file.
	 */
	private static void log(String csv, String pretty) {
		if (logToLogcat) {
			Log.d(csv);
			if (pretty != null) Log.d(pretty);
		}
		if (logToFile) {
			Log.toFile(csv, LOG_FILE, true);
			if (pretty != null)
				Log.toFile(pretty, LOG_FILE_PRETTY, true);
		}
	}
}
