package com.velmevel.voiceeffect.recorder;

/**
 * The screen builds it with the recorder's rate and bits per sample; nothing here asks it for an
 * analysis, so it keeps none of what it is given.
 */
public class SpectrumAnalizer
{
	public interface MainFrequencyListener
	{
		public void setMainFrequency(int numofpeak, double maxfreq, boolean isbig);
	}

	public SpectrumAnalizer(int sampleRate, int bitsPerSample, MainFrequencyListener listener)
	{
	}
}
