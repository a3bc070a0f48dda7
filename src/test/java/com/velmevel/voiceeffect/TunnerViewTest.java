package com.velmevel.voiceeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.velmevel.voiceeffect.ui.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunnerViewTest
{
	private TunnerView _tv;
	private final List<Double> _dryValues = new ArrayList<>();

	@Before
	public void setUp()
	{
		final VoiceFXActivity a = Robolectric.buildActivity(VoiceFXActivity.class).setup().get();
		_tv = a.tunner();
		// the controls take touches only with the headphones in
		_tv.setJackIn(a, true);
		// sees what the DRY slider reports, and hands it on as before
		_tv._dry.setListener(new Slider.SliderListener()
		{
			@Override
			public void sliderredraw()
			{
				_tv.sliderredraw();
			}

			@Override
			public void onSliderChanged(int id, double val)
			{
				_dryValues.add(val);
				_tv.onSliderChanged(id, val);
			}
		});
	}

	private void touch(int action, float x, float y)
	{
		_tv.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void dragOnTheSelectorAndReleaseChangeThePitchShown()
	{
		// the selector lies below the pitch display, in a square of 14/20 of the shorter side
		final int w = Math.min(_tv.getWidth(), _tv.getHeight()) * 14 / 20;
		final int top = w * 8 / 30;
		final float x = _tv.getWidth() / 2f;
		final float y = (top + w) / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y - 0.03f * (w - top));
		touch(MotionEvent.ACTION_UP, x, y - 0.03f * (w - top));
		final List<String> texts = texts(_tv);
		assertTrue(texts.toString(), texts.contains("pitch = 45"));
	}

	/** The texts that the view draws. */
	static List<String> texts(View view)
	{
		final List<String> texts = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void dragOnTheDrySliderReportsTheValueUnderTheFingerWithinItsEnds()
	{
		final Slider dry = _tv._dry;
		final int width = dry.getRight() - dry.getLeft();
		final float y = dry.getLineTop() + dry.getHeight() / 2f;
		// the pointer is at 0: a twelfth of the width wide, from the left end
		touch(MotionEvent.ACTION_DOWN, dry.getLeft() + width / 24f, y);
		touch(MotionEvent.ACTION_MOVE, dry.getLeft() + width / 24f + width / 2f, y);
		touch(MotionEvent.ACTION_MOVE, dry.getRight() + width, y);
		touch(MotionEvent.ACTION_UP, dry.getLeft() - width, y);
		assertEquals(3, _dryValues.size());
		// half the width is more than half the pointer's travel, which is 11/12 of the width
		assertEquals(0.5 * 12 / 11, _dryValues.get(0), 0.01);
		assertEquals(1, _dryValues.get(1), 0);
		assertEquals(0, _dryValues.get(2), 0);
	}

	@Test
	public void touchAwayFromThePointerMovesNothing()
	{
		final Slider dry = _tv._dry;
		final float y = dry.getLineTop() + dry.getHeight() / 2f;
		final float x = (dry.getLeft() + dry.getRight()) / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + 10, y);
		touch(MotionEvent.ACTION_UP, x + 10, y);
		assertTrue(_dryValues.isEmpty());
		assertEquals(0, dry.getValue(), 0);
	}
}
