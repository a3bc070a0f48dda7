package com.velmevel.voiceeffect;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The audio device's part under Robolectric, for the tests and the start example: the microphone
 * records the samples handed in (then silence) as fast as the AudioTrack plays, the track plays on
 * by its position notifications, and all that the app writes to it is kept. Needs
 * {@code @Config(shadows = AudioDevice.ShortWrites.class)}.
 */
public class AudioDevice implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource
{
	/**
	 * Robolectric's AudioTrack drops short[] writes; this hands them on as bytes.
	 */
	@Implements(AudioTrack.class)
	public static class ShortWrites extends ShadowAudioTrack
	{
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking)
		{
			final ByteBuffer b = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
			b.asShortBuffer().put(data, offset, size);
			return native_write_byte(b.array(), 0, size * 2, AudioFormat.ENCODING_PCM_16BIT, isBlocking) / 2;
		}
	}

	// how far the microphone may record ahead of what the track has played, in samples
	private static final int LEAD = 4096;
	private static final int NEW_POS = 4;

	private short[] _input;
	private int _inputRate;
	private long _recorded = 0;
	private long _allowed = LEAD;
	private boolean _closed = false;
	private AudioTrack _track = null;
	private AudioRecord _record = null;
	private int _writes = 0;
	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
	// the device's own call: a position notification for a track
	private final Method _post;

	public AudioDevice(short[] input, int inputRate) throws NoSuchMethodException
	{
		_post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
		_post.setAccessible(true);
		_input = input;
		_inputRate = inputRate;
		ShadowAudioTrack.addAudioDataListener(this);
		// the microphone takes the input at its own rate, read linearly between samples; Robolectric
		// asks for the source on every read, so the input is brought to that rate once
		ShadowAudioRecord.setSourceProvider(record -> {
			synchronized(this) { _record = record; }
			final int rate = record.getSampleRate();
			if(rate == _inputRate)
				return this;
			final short[] in = _input;
			final short[] r = new short[(int) ((long) in.length * rate / _inputRate)];
			for(int i = 0; i < r.length; i++)
			{
				final double p = (double) i * _inputRate / rate;
				final int k = (int) p;
				final int next = Math.min(k + 1, in.length - 1);
				r[i] = (short) (in[k] + (in[next] - in[k]) * (p - k));
			}
			synchronized(this) { _input = r; _inputRate = rate; }
			return this;
		});
	}

	@Override
	public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format)
	{
		_track = track;
		_out.write(data, 0, data.length);
		_writes++;
		// the track plays what it got, so the microphone records as much
		_allowed = _out.size() / 4 + LEAD;
		notifyAll();
	}

	@Override
	public synchronized int readInShortArray(short[] buf, int offset, int size, boolean isBlocking)
	{
		// as on a device, a read that waits ends with nothing once the record is stopped
		try
		{
			while(_recorded >= _allowed && !_closed && _record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				wait(10);
		}
		catch(InterruptedException e) {}
		if(_closed || _record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			return 0;
		final int n = (int) Math.min(size, _allowed - _recorded);
		for(int i = 0; i < n; i++, _recorded++)
			buf[offset + i] = _recorded < _input.length ? _input[(int) _recorded] : 0;
		notifyAll();
		return n;
	}

	/**
	 * Plays on by one position notification, once the microphone has recorded what it may; false
	 * when the app wrote nothing more (no track, or it was released).
	 */
	public boolean step() throws Exception
	{
		final int writes;
		final AudioTrack track;
		synchronized(this)
		{
			final long end = System.currentTimeMillis() + 2000;
			while((_track == null || _recorded < _allowed) && System.currentTimeMillis() < end)
				wait(100);
			writes = _writes;
			track = _track;
		}
		// lets the recorder hand its last buffer on
		Thread.sleep(5);
		if(track == null)
			return false;
		_post.invoke(null, new WeakReference<>(track), NEW_POS, 0, 0, null);
		synchronized(this)
		{
			final long end = System.currentTimeMillis() + 1000;
			while(_writes < writes + 4 && System.currentTimeMillis() < end)
				wait(100);
			return _writes > writes;
		}
	}

	/**
	 * Steps until the app wrote frames more, or nothing more.
	 */
	public void play(int frames) throws Exception
	{
		final long end = outputFrames() + frames;
		while(outputFrames() < end && step());
	}

	/**
	 * Steps until the input is used up, then plays frames more.
	 */
	public void playThrough(int frames) throws Exception
	{
		while(inputLeft() && step());
		play(frames);
	}

	public synchronized boolean inputLeft()
	{
		return _recorded < _input.length;
	}

	public synchronized int outputFrames()
	{
		return _out.size() / 4;
	}

	public synchronized AudioTrack track()
	{
		return _track;
	}

	/**
	 * All that the app wrote: 16-bit stereo, interleaved.
	 */
	public synchronized short[] output()
	{
		final short[] s = new short[_out.size() / 2];
		ByteBuffer.wrap(_out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	public synchronized byte[] outputBytes()
	{
		return _out.toByteArray();
	}

	public synchronized void close()
	{
		_closed = true;
		notifyAll();
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
	}
}
