package com.velmevel.voiceeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceFXActivityTest
{
	@Test
	public void startShowsTheScreenBannerAndMenu()
	{
		VoiceFXActivity a = Robolectric.buildActivity(VoiceFXActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.tunner) instanceof TunnerView);
		LinearLayout banner = a.admobParentView();
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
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
}
