/*
 * Plays a short notification sound through a SoundPool that is rebuilt and loaded each time an
 * activity is created; playGood plays the one sound mapped to GOOD.
 */
package com.belnozo.tap2deploy.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.belnozo.tap2deploy.R;

/**
 * Sound provides capability to play certain sounds via SoundPool
 *
 */
public class Sound implements IManager {
	// Sounds IDs
	private static final int GOOD = 0;

	private static Context mContext;
	private static SoundPool mPool;
	private static SparseIntArray mSoundsMap = new SparseIntArray();

	@Override
	public void onActivityCreated(Activity context) {
		mContext = context;
		// A previous pool is released before being replaced.
		if (mPool != null)
			mPool.release();
		// Allows one sound at a time on the system stream.
		mPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		loadSounds();
	}

	@Override
	public void onActivityPaused()
	{
	}

	@Override
	public void onActivityResumed(Activity context)
	{
		mContext = context;
	}

	/**
	 * Load sounds during initialization, so they're ready on-the-fly
	 */
	private static void loadSounds()
	{
		int id = mPool.load(mContext, R.raw.scan_new, 1);
		mSoundsMap.put(GOOD, id);
	}

	public static void playGood()
	{
		play(GOOD);
	}

	public static void play(int sound_id)
	{
		// Full volume on both channels, priority 1, no loop, normal rate; an unmapped id gives 0
		// from the map.
		mPool.play(mSoundsMap.get(sound_id), 1, 1, 1, 0, 1f);
	}
}
