package com.velmevel.voiceeffect.recorder;

/**
 * Analyses the recorded sound for its main frequency and reports it to the listener.
 */
public class SpectrumAnalizer
{
	public interface MainFrequencyListener
	{
		public void setMainFrequency(int numofpeak, double maxfreq, boolean isbig);
	}

	private int _sampleRate = 0;
	private int _bufSize = 0;
	private MainFrequencyListener _listener = null;

	public SpectrumAnalizer(int sampleRate, int bufSize, MainFrequencyListener listener)
	{
		_sampleRate = sampleRate;
		_bufSize = bufSize;
		_listener = listener;
	}
}
