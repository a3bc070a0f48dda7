/*
 * Checks VoiceFXActivity under Robolectric: its tuner view, ad banner and About menu, the empty
 * banner when offline, the microphone permission request, and how headset plug broadcasts start
 * and stop the sound. Every test runs with the AudioDevice.ShortWrites shadow from @Config. Sound
 * tests build an AudioDevice from a tone, fire plug broadcasts, run it with play, then read its
 * output samples and the tuner view's texts. tearDown takes the activity down before it closes the
 * device.
 */
package com.velmevel.voiceeffect;

import static com.velmevel.voiceeffect.SoundPathTest.RATE;
import static com.velmevel.voiceeffect.SoundPathTest.peak;
import static com.velmevel.voiceeffect.SoundPathTest.tone;
import static com.velmevel.voiceeffect.TunnerViewTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioDevice.ShortWrites.class)
public class VoiceFXActivityTest
{
	/**
	 * The tuner view shows these lines while no headphones are plugged in; tests check all of
	 * them, or only the first.
	 */
	private static final List<String> ASK_FOR_HEADPHONES = List.of("Please connect your", "headphones or speakers !");
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null unless a sound test sets it, so tearDown closes only a device that was made.
	 */
	private AudioDevice _device = null;
	private ActivityController<VoiceFXActivity> _controller = null;

	@After
	public void tearDown()
	{
		// The activity goes through pause, stop and destroy before the device is closed.
		if(_controller != null)
			_controller.pause().stop().destroy();
		if(_device != null)
			_device.close();
	}

	private void plug(int state)
	{
		// The broadcast is sticky, so an activity that registers later still gets the last state;
		// the permission test relies on this by plugging in before setup. State 1 is plugged in
		// and 0 is unplugged.
		_app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Runs the queued receiver call so the plug change takes effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheScreenBannerAndMenu()
	{
		VoiceFXActivity a = Robolectric.buildActivity(VoiceFXActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.tunner) instanceof TunnerView);
		// While online the banner holds exactly one AdView.
		LinearLayout banner = a.admobParentView();
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// Lets pending main-thread work finish before the toolbar menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
		assertEquals("About", bar.getMenu().findItem(R.id.menu_about).getTitle().toString());
	}

	@Test
	public void aboutInTheMenuShowsTheDialogAndOkClosesIt()
	{
		VoiceFXActivity a = Robolectric.buildActivity(VoiceFXActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_about);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AboutDlg);
		assertTrue(d.isShowing());
		TextView title = d.findViewById(android.R.id.title);
		assertEquals("About", title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		d.findViewById(R.id.okBtn).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void offlineTheBannerStaysEmpty()
	{
		// A null active network makes the activity see no connection, so it adds no AdView.
		shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		VoiceFXActivity a = Robolectric.buildActivity(VoiceFXActivity.class).setup().get();
		assertEquals(0, a.admobParentView().getChildCount());
	}

	@Test
	public void withoutThePermissionItIsAskedForAndOnlyAGrantStartsTheSound() throws Exception
	{
		_device = new AudioDevice(tone(200, 2, 8000), RATE);
		plug(1);
		_controller = Robolectric.buildActivity(VoiceFXActivity.class).setup();
		final VoiceFXActivity a = _controller.get();
		// Setup without a granted RECORD_AUDIO permission must have asked for it, with request
		// code 1.
		final ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
		// A false step shows the device has not run yet, even with headphones plugged in.
		assertFalse(_device.step());
		final String refusal = "This app needs permission to use microphone! Please check settings";
		a.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		// An empty result array, as with a cancelled request, counts as a refusal and shows a
		// second toast.
		a.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertFalse(_device.step());
		// The app is granted the permission as well as being sent a GRANTED result.
		shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		_device.play(RATE / 4);
		// A peak above 4000 shows the tone reached the output.
		assertTrue(peak(_device.output()) > 4000);
	}

	@Test
	public void headphonesInPlayAndOutStopTheSoundAndAskForThemAgain() throws Exception
	{
		_device = new AudioDevice(tone(200, 2, 8000), RATE);
		shadowOf(_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		_controller = Robolectric.buildActivity(VoiceFXActivity.class).setup();
		final TunnerView tv = _controller.get().tunner();
		// With the permission but no headset, the view asks for headphones and no sound runs.
		assertTrue(texts(tv).containsAll(ASK_FOR_HEADPHONES));
		assertFalse(_device.step());

		plug(1);
		_device.play(RATE / 4);
		// Kept so the test can later check that this track was released and replaced.
		final AudioTrack first = _device.track();
		assertTrue(peak(_device.output()) > 4000);
		assertFalse(texts(tv).contains(ASK_FOR_HEADPHONES.get(0)));

		// The number of frames written so far marks where the unplug happens.
		final int at = _device.outputFrames();
		plug(0);
		_device.play(RATE / 2);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
		// the sound fades out over 10 ms, silence follows
		final short[] out = _device.output();
		// Skipping RATE / 100 frames past the unplug point steps over the 10 ms fade; the factor
		// of 2 turns frames into indexes of the short array. Everything after that must be zero.
		assertEquals(0, peak(Arrays.copyOfRange(out, (at + RATE / 100) * 2, out.length)));
		assertTrue(texts(tv).containsAll(ASK_FOR_HEADPHONES));

		// Later only samples past this length are checked, so the earlier sound does not count.
		final int before = out.length;
		plug(1);
		_device.play(RATE / 4);
		// Plugging back in creates a new AudioTrack instead of reusing the released one.
		assertNotSame(first, _device.track());
		final short[] again = _device.output();
		assertTrue(peak(Arrays.copyOfRange(again, before, again.length)) > 4000);
	}
}
