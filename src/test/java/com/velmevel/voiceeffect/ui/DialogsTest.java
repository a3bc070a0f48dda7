/*
 * Clicks the buttons of ConfirmDlg and RateDlg and records what each dialog reports through its
 * callback. Each click must also dismiss the dialog.
 */
package com.velmevel.voiceeffect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.velmevel.voiceeffect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	private final Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * JUnit creates a new test instance for each test, so this list starts empty in each one.
	 */
	private final List<Integer> _reported = new ArrayList<>();

	@Test
	public void confirmReportsItsActionOnceOnOkAndNothingOnCancel()
	{
		ConfirmDlg ok = new ConfirmDlg(_activity, _reported::add, 7, "Sure?");
		ok.show();
		ok.findViewById(R.id.okBtn).performClick();
		assertFalse(ok.isShowing());
		ConfirmDlg cancel = new ConfirmDlg(_activity, _reported::add, 8, "Sure?");
		cancel.show();
		cancel.findViewById(R.id.cancelBtn).performClick();
		assertFalse(cancel.isShowing());
		// Only the OK dialog's action 7 is reported; cancel adds nothing.
		assertEquals(List.of(7), _reported);
	}

	@Test
	public void eachRateButtonReportsItsOwnValue()
	{
		for(int btn : new int[] {R.id.ratebtn, R.id.neverbtn, R.id.laterbtn})
		{
			RateDlg d = new RateDlg(_activity, _reported::add);
			d.show();
			d.findViewById(btn).performClick();
			assertFalse(d.isShowing());
		}
		// Clicking the buttons in this order reports RATED, NEVER and LATER, one value per click.
		assertEquals(List.of(RateDlg.RATED, RateDlg.NEVER, RateDlg.LATER), _reported);
	}
}
