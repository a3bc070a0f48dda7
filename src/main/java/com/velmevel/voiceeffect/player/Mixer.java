package com.velmevel.voiceeffect.player;

/**
 * SoundPlayer's output stage. The bus holds one block of interleaved stereo doubles at 16-bit
 * scale; each block goes through the pitch shift, the reverb, the fade in or out and the limiter
 * into shorts for the AudioTrack.
 */
public class Mixer
{
	// comb delays of the reverb in ms, mutually prime so their echoes don't pile up
	private static final int[] REVERB_DELAYS = {29, 37, 43};
	private static final double REVERB_FEEDBACK = 0.7;

	private double[] _bus = null;
	private short[] _out = null;
	private short[] _zero = null;
	private PitchChanger _pitch = null;

	private double _reverb = 0;
	private double[][] _combs = new double[REVERB_DELAYS.length][];
	private int[] _combPos = new int[REVERB_DELAYS.length];

	private int _attack = 0;
	private int _release = 0;
	private int _fadeInCounter = 0;
	private int _fadeOutCounter = 0;
	private boolean _fadeOut = false;
	private boolean _isOut = false;

	private double _limit = 1;

	public Mixer(int frames, int sampleRate)
	{
		_bus = new double[frames * 2];
		_out = new short[frames * 2];
		_zero = new short[frames * 2];
		_pitch = new PitchChanger(frames * 2);
		for(int i = 0; i < _combs.length; i++)
			_combs[i] = new double[sampleRate * REVERB_DELAYS[i] / 1000 * 2];
	}

	public double[] getBus()
	{
		return _bus;
	}

	public int getBusLen()
	{
		return _bus.length;
	}

	public void clearBus()
	{
		for(int i = 0; i < _bus.length; i++)
			_bus[i] = 0;
	}

	public short[] getZeroAudio()
	{
		return _zero;
	}

	/**
	 * True once a stop() has faded out completely.
	 */
	public boolean isOut()
	{
		return _isOut;
	}

	public void start()
	{
		_fadeInCounter = 0;
		_fadeOut = false;
		_isOut = false;
	}

	public void stop()
	{
		_fadeOutCounter = 0;
		_fadeOut = true;
	}

	public void resetLimit()
	{
		_limit = 1;
	}

	public void setAttack(int frames)
	{
		_attack = frames;
	}

	public void setRelease(int frames)
	{
		_release = frames;
	}

	public void setPitchChange(double dPitchChange)
	{
		_pitch.setPitch(dPitchChange);
	}

	public void setDry(double dValue)
	{
		_pitch._dry = dValue;
	}

	public void setEfx(double dValue)
	{
		_pitch._efx = dValue;
	}

	public void setReverb(double dValue)
	{
		_reverb = dValue;
	}

	public double getReverb()
	{
		return _reverb;
	}

	public short[] getAudioDataCleanAndReverb()
	{
		final double[] bus = _bus;
		final int len = bus.length;
		_pitch.changePitch3Bufs(bus, len);

		for(int i = 0; i < len; i++)
		{
			double v = bus[i];

			// Each comb keeps one delay line per channel, interleaved like the bus; it is fed even
			// with reverb 0, so turning it up brings in the room at once.
			double wet = 0;
			for(int c = 0; c < _combs.length; c++)
			{
				final double[] comb = _combs[c];
				final double d = comb[_combPos[c]];
				comb[_combPos[c]] = v + d * REVERB_FEEDBACK;
				if(++_combPos[c] >= comb.length)
					_combPos[c] = 0;
				wet += d;
			}
			v += wet / _combs.length * _reverb;

			// the envelope steps once per frame, that is every second sample
			final int frame = i / 2;
			if(_fadeOut)
			{
				final int f = _fadeOutCounter + frame;
				v = f >= _release ? 0 : v * (1 - (double) f / _release);
			}
			else if(_fadeInCounter + frame < _attack)
				v *= (double) (_fadeInCounter + frame) / _attack;

			// the gain only falls, so the loudest peak so far just reaches full scale
			v *= _limit;
			if(v > Short.MAX_VALUE || v < -Short.MAX_VALUE)
			{
				_limit *= Short.MAX_VALUE / Math.abs(v);
				v = v > 0 ? Short.MAX_VALUE : -Short.MAX_VALUE;
			}
			_out[i] = (short) v;
		}

		if(_fadeOut)
		{
			_fadeOutCounter += len / 2;
			if(_fadeOutCounter >= _release)
				_isOut = true;
		}
		else if(_fadeInCounter < _attack)
			_fadeInCounter += len / 2;

		return _out;
	}
}
