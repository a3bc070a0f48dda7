package com.velmevel.voiceeffect.player;

import android.content.Context;

/**
 * Owns the SoundPlayer that plays the microphone through the voice effect.
 */
public class Player
{
	public SoundPlayer _sound = null;
	/**
	 * SoundPlayer's constructor starts its track, so only a stopped sound needs play().
	 */
	private boolean _stopped = false;

	public void init(Context context, int sampleRate)
	{
		_sound = new SoundPlayer(context, sampleRate);
	}

	public void playSound(SoundPlayer.FeedbackOffsetListener listener)
	{
		_sound.setFeedbackOffsetListener(listener);
		if(_stopped)
		{
			_stopped = false;
			_sound.play();
		}
	}

	public void stopSound()
	{
		_stopped = true;
		_sound.stop();
	}
}
