/*
 * Base for transfer transports. Each subclass gets an id and name, a lazily cached NDEF message,
 * and a one-shot timeout that calls stop after a delay on a single-thread scheduler. Subclasses
 * implement the support, availability, reach, message-creation, send, receive and stop operations.
 */
package com.belnozo.tap2deploy.connection;

import android.nfc.NdefMessage;

import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ConnectionPolicy
{
    private ScheduledExecutorService scheduledThreadPool;
	/**
	 * Default of 600000 ms, which is ten minutes.
	 */
	public static final int TIMEOUT_MILLISECONDS = 600000;
	protected String id;
	protected String name;
	protected NdefMessage ndefMessage;
	/**
	 * Connection.getPolicyForRemote skips any policy where this is false.
	 */
	protected boolean enabled = true;
	protected Long startTime;

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public NdefMessage getNdefMessage() {
		// Built once on first use. Later calls return the cached message even if conditions have
		// changed.
		if (ndefMessage == null) {
			ndefMessage = createNdefMessage();
		}
		return ndefMessage;
	}
	
	public abstract boolean isSupported();
	
	/**
	 * Check if the connection may be established at this time.
	 */
	public abstract boolean isAvailable();

	public abstract boolean canConnectTo(NfcMessage msg);

	public abstract NdefMessage createNdefMessage();
	
	public abstract void send(NdefMessage ndefMessageToSend);
	
	/**
	 * Subclasses may call {@link #startTimeout()} <b>BEFORE</b>
	 * performing a blocking operation. If timeout time passes,
	 * the {@link #stop} method is called.
	 */
	public abstract byte[] receive(NfcMessage msg);
	
	public abstract void stop();
	
	protected final void startTimeout(final int t) {
	    Runnable timeout = new Runnable() {
            @Override
            public void run() {
                Log.w(id + " timed out", true);
                Profiler.sendCustom("timeout", t);
                stop();
            }
	    };
	    
	    // Cancels any earlier timer so at most one is pending. A fresh executor is created because
	    // a shut-down executor cannot accept new tasks.
	    stopTimeout();
	    
	    scheduledThreadPool = Executors.newScheduledThreadPool(1);
        scheduledThreadPool.schedule(timeout, t, TimeUnit.MILLISECONDS);
	}
	
	protected final void stopTimeout() {
	    if (scheduledThreadPool != null) {
	        scheduledThreadPool.shutdownNow();
	    }
	}
	
	/**
	 * The timeout time is obtained from the user's settings.
	 * If it does not exist, the {@link #TIMEOUT_MILLISECONDS}
	 * constant is taken.
	 */
	protected void startTimeout() {
	    // The setting is stored as a string, so a non-numeric value throws NumberFormatException.
	    startTimeout(Integer.valueOf(Settings.getString("timeout", TIMEOUT_MILLISECONDS + "")));
	}
}
