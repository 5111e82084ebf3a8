package com.renvivex.zxing;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Plays the CaptureConfig beep sound (not while the ringer is silent or on vibrate) and vibrates
 * when a code is read, as CaptureConfig says.
 */
final class BeepManager {

	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	BeepManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Reads CaptureConfig again; a beep is played only when a sound resource is set.
	 */
	synchronized void updatePrefs() {
		playBeep = CaptureConfig.isPlayBeep() && CaptureConfig.getBeepResId() != -1;
		if (playBeep) {
			AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				playBeep = false;
			}
		}
		vibrate = CaptureConfig.isVibrate();
		if (playBeep && mediaPlayer == null) {
			// The volume buttons control the beep's stream while scanning.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = MediaPlayer.create(activity, CaptureConfig.getBeepResId());
		}
	}

	synchronized void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
