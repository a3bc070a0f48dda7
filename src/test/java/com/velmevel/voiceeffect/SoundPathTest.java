/*
 * Feeds synthetic sine tones through AudioDevice as the microphone and checks the left channel of
 * what the app writes to its track. start() builds the device before the activity, so its audio
 * listener and source are registered before the activity is set up, and it then sets the controls
 * and plugs the headset in. The tests step the device frame by frame and then measure pitch,
 * level, tail, fade-out and clipping on slices of the output. tearDown ends the activity before
 * closing the device.
 */
package com.velmevel.voiceeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;

import com.velmevel.voiceeffect.recorder.Autocorrelation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioDevice.ShortWrites.class)
public class SoundPathTest
{
	/**
	 * The same rate is used to make the tones, to tell the device the input rate and to measure
	 * frequencies in the output.
	 */
	static final int RATE = 22050;
	private AudioDevice _device;
	private ActivityController<VoiceFXActivity> _controller;

	@After
	public void tearDown()
	{
		_controller.pause().stop().destroy();
		_device.close();
	}

	static short[] tone(double freq, double seconds, double amp)
	{
		// For example, tone(200, 2, 8000) gives 44100 samples swinging to ±8000.
		final short[] s = new short[(int) (seconds * RATE)];
		for(int i = 0; i < s.length; i++)
			s[i] = (short) (amp * Math.sin(2 * Math.PI * freq * i / RATE));
		return s;
	}

	/** Starts the app with the permission given, sets the screen, then plugs the headset in. */
	private TunnerView start(short[] input, double pitch, double dry, double efx, double space) throws Exception
	{
		_device = new AudioDevice(input, RATE);
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		_controller = Robolectric.buildActivity(VoiceFXActivity.class).setup();
		final TunnerView tv = _controller.get().tunner();
		// The pitch is set on the field directly, and the three sliders through setValue, which
		// clamps to 0..1.
		tv._pitchChange = pitch;
		tv._dry.setValue(dry);
		tv._efx.setValue(efx);
		tv._reverb.setValue(space);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		return tv;
	}

	/** Left channel of the output from frame 'from' on, 'len' frames. */
	private short[] left(int from, int len)
	{
		final short[] out = _device.output();
		final short[] l = new short[len];
		// The output is interleaved stereo, so frame n's left sample is at index 2n.
		for(int i = 0; i < len; i++)
			l[i] = out[(from + i) * 2];
		return l;
	}

	/** The left channel's last 'len' frames. */
	private short[] last(int len)
	{
		return left(_device.outputFrames() - len, len);
	}

	/**
	 * The frequency, to 5 Hz, that most short windows find; a window across a grain join finds
	 * another.
	 */
	private static int frequency(short[] s)
	{
		final Autocorrelation ac = new Autocorrelation();
		ac.init(90, 470, RATE, 16);
		final Map<Long, Integer> found = new HashMap<>();
		// The windows are 500 samples long and start every 100 samples; a quarter second (5512
		// samples) gives 51 of them.
		for(int i = 0; i + 500 <= s.length; i += 100)
			found.merge(Math.round(ac.findMainFrequency(s, i, i + 500) / 5) * 5, 1, Integer::sum);
		return Collections.max(found.entrySet(), Map.Entry.comparingByValue()).getKey().intValue();
	}

	/** 'len' frames of the left channel, 'from' frames after the last one at the tone's level. */
	private short[] afterTone(int from, int len)
	{
		final short[] l = left(0, _device.outputFrames());
		int end = l.length;
		// Walking back past frames under 4000 leaves end just after the last loud frame of the
		// tone.
		while(Math.abs(l[end - 1]) < 4000)
			end--;
		return Arrays.copyOfRange(l, end + from, end + from + len);
	}

	static int peak(short[] s)
	{
		int m = 0;
		for(short v : s)
			m = Math.max(m, Math.abs(v));
		return m;
	}

	@Test
	public void toneComesOutShiftedByThePitchOnTheScreen() throws Exception
	{
		// The settings are pitch 1, dry 0, effect 1 and space 0; the test expects a 200 Hz tone to
		// come out at 400 Hz.
		final TunnerView tv = start(tone(200, 2, 8000), 1, 0, 1, 0);
		_device.play(RATE);
		// The last quarter second of one second played lies well after the start.
		assertEquals(400, frequency(last(RATE / 4)), 10);
		// the selector's release clamps a drag past the bottom to -1
		tv.changeValue(-3, true);
		_device.play(RATE / 2);
		// After the release with −3, the same tone is expected at 100 Hz.
		assertEquals(100, frequency(last(RATE / 4)), 5);
	}

	@Test
	public void dryWithoutEffectGivesTheInputBack() throws Exception
	{
		start(tone(200, 1, 8000), 0.4, 1, 0, 0);
		_device.playThrough(0);
		final short[] l = last(RATE / 4);
		assertEquals(200, frequency(l), 5);
		// With dry only, the level must stay within 400 of the input's 8000.
		assertEquals(8000, peak(l), 400);
	}

	@Test
	public void aShortSoundComesOutWholeFromItsFirstBlock() throws Exception
	{
		start(tone(200, 0.2, 8000), 0.4, 1, 0, 0);
		_device.playThrough(RATE / 2);
		final short[] l = left(0, _device.outputFrames());
		int first = 0;
		int last = l.length - 1;
		// Edges are taken where the level first and last passes 2000; RATE/5 is 4410 frames, the
		// 0.2 s of the tone.
		while(Math.abs(l[first]) < 2000)
			first++;
		while(Math.abs(l[last]) < 2000)
			last--;
		// the player's first block holds the first 20 ms
		assertEquals(RATE / 5, last - first, 50);
	}

	@Test
	public void spaceLeavesSoundAfterTheInputFallsSilent() throws Exception
	{
		start(tone(200, 0.5, 8000), 0.4, 0, 1, 1);
		_device.playThrough(RATE / 2);
		// With space 1, a 2000-frame window that starts 2000 frames after the tone still has to
		// peak above 100.
		assertTrue(peak(afterTone(2000, 2000)) > 100);
	}

	@Test
	public void withoutSpaceTheOutputFallsSilentWithTheInput() throws Exception
	{
		start(tone(200, 0.5, 8000), 0.4, 0, 1, 0);
		_device.playThrough(RATE / 2);
		// With space 0, the same window must be exactly zero.
		assertEquals(0, peak(afterTone(2000, 2000)));
	}

	@Test
	public void stopFadesToSilenceAndReleasesTheTrack() throws Exception
	{
		start(tone(200, 2, 8000), 0.4, 0, 1, 0);
		_device.play(RATE);
		final int before = _device.outputFrames();
		// the recording ends with the stop, and no read is left on the released record to fail
		final PrintStream err = System.err;
		final ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try
		{
			// Only the pause is sent; stepping until nothing more is written lets the stop and
			// release run.
			_controller.pause();
			while(_device.step());
			// time enough for a read left running to fail
			Thread.sleep(100);
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		// A released AudioTrack reports STATE_UNINITIALIZED.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, _device.track().getState());
		// the release fades out over 10 ms, silence follows
		final short[] fade = left(before, RATE / 100);
		// RATE/100 is 220 frames; the first 50 must still be loud, and the last 22 (about 1 ms)
		// must be under 1500.
		assertTrue(peak(Arrays.copyOfRange(fade, 0, 50)) > 4000);
		assertTrue(peak(Arrays.copyOfRange(fade, fade.length - 22, fade.length)) < 1500);
		// Everything after those 220 frames must be zero.
		assertEquals(0, peak(left(before + RATE / 100, _device.outputFrames() - before - RATE / 100)));
	}

	@Test
	public void loudInputComesOutClippedNeverWrapped() throws Exception
	{
		// Dry, effect and space all at full on a 32000 tone drive the sum beyond full scale, so
		// the limiter has to act.
		start(tone(200, 1, 32000), 0.4, 1, 1, 1);
		_device.playThrough(0);
		final short[] out = _device.output();
		int maxStep = 0;
		// Samples two apart are the same channel in adjacent frames; a 200 Hz full-scale tone
		// changes by at most about 1870 per frame, while a wrap from +32767 to negative would jump
		// by tens of thousands.
		for(int i = 2; i < out.length; i++)
			maxStep = Math.max(maxStep, Math.abs(out[i] - out[i - 2]));
		assertEquals(Short.MAX_VALUE, peak(out));
		assertTrue(maxStep < 16000);
	}
}
