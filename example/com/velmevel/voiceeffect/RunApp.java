/*
 * Runs the whole app under Robolectric, from a WAV file to a WAV file and a PNG. It parses the
 * input WAV and hands its samples to AudioDevice, which acts as the microphone, and then starts
 * VoiceFXActivity with the permission and, optionally, the headset broadcast. It steps the audio
 * until the input is used up and then plays half a second more at the recorder's rate. Everything
 * written to the track is saved with a stereo WAV header, and the window is drawn into a bitmap.
 * The main looper is idled after setup and after playing, so that tasks posted to the UI thread
 * run before their results are read.
 */
package com.velmevel.voiceeffect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velmevel.voiceeffect.recorder.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (README): runs VoiceFXActivity in Robolectric, its host here, on a phone-sized
 * screen, with the microphone permission given and, unless -Dheadphones=false, the headphones
 * plugged in. The microphone plays -Din (a 16-bit mono PCM WAV file); what the app writes to its
 * AudioTrack goes to -Dout (WAV) and the screen at the end to -Dpng.
 *
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Din=voice.wav -Dout=out.wav -Dpng=screen.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioDevice.ShortWrites.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		// The whole file is held in memory; the order is little-endian because every WAV header
		// field and sample is stored that way.
		final ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("in")))).order(ByteOrder.LITTLE_ENDIAN);
		int rate = 0;
		short[] input = null;
		// RIFF header, then chunks: "fmt " gives the format, "data" the samples
		wav.position(12);
		// Each chunk header takes 8 bytes, an id and a length. The loop stops at the first data
		// chunk, so a fmt chunk placed after the data is never read, and the check below then
		// reports no format.
		while(wav.remaining() >= 8 && input == null)
		{
			final String id = new String(new byte[] {wav.get(), wav.get(), wav.get(), wav.get()}, "US-ASCII");
			final int len = wav.getInt();
			// Chunks are padded to an even size, so a chunk of length 17 is followed by the next
			// chunk 18 bytes later.
			final int next = wav.position() + len + (len & 1);
			if(id.equals("fmt "))
			{
				// The checks are: format 1 (PCM), then 1 channel, then a positive rate. Bits per
				// sample lies 6 bytes past the rate, after the 4-byte byte rate and the 2-byte
				// block align. Because of short-circuiting, rate is assigned only when the first
				// two checks pass.
				if(wav.getShort() != 1 || wav.getShort() != 1 || (rate = wav.getInt()) <= 0 || wav.getShort(wav.position() + 6) != 16)
					throw new IOException("not a 16-bit mono PCM WAV file");
			}
			else if(id.equals("data"))
			{
				// If a data chunk claims more bytes than the file holds, it is cut to what is
				// present, and an odd trailing byte is dropped.
				input = new short[Math.min(len, wav.remaining()) / 2];
				wav.asShortBuffer().get(input);
			}
			// The Math.min keeps a truncated file from setting the position past the limit.
			wav.position(Math.min(next, wav.limit()));
		}
		if(rate == 0 || input == null)
			throw new IOException("no format or no data in the WAV file");

		final AudioDevice device = new AudioDevice(input, rate);
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The broadcast is sticky with state 1, so a receiver the activity registers later still
		// sees the headset as plugged in.
		if(!"false".equals(System.getProperty("headphones")))
			app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		final ActivityController<VoiceFXActivity> controller = Robolectric.buildActivity(VoiceFXActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// The extra frames after the input capture the tail that follows it, such as reverb and
		// fade.
		device.playThrough(Recorder.RECORDER_SAMPLERATE / 2);
		shadowOf(Looper.getMainLooper()).idle();

		final byte[] pcm = device.outputBytes();
		final ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
		h.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII"));
		// The header describes 2 channels of 16 bits at the recorder's rate, which gives a byte
		// rate of rate × 4 and a block align of 4.
		h.putInt(16).putShort((short) 1).putShort((short) 2).putInt(Recorder.RECORDER_SAMPLERATE)
			.putInt(Recorder.RECORDER_SAMPLERATE * 4).putShort((short) 4).putShort((short) 16);
		h.put("data".getBytes("US-ASCII")).putInt(pcm.length);
		try(FileOutputStream out = new FileOutputStream(System.getProperty("out")))
		{
			out.write(h.array());
			out.write(pcm);
		}

		final View screen = controller.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which follows from the qualifiers in
		// @Config.
		final Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try(FileOutputStream out = new FileOutputStream(System.getProperty("png")))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The activity is torn down before the device closes; close() then wakes any read still
		// waiting and detaches the listener and source.
		controller.pause().stop().destroy();
		device.close();
	}
}
