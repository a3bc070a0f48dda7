/*
 * Draws a PushCircleBtn in each state onto a Canvas subclass that records the calls instead of
 * painting. It then checks that the pressed fill is darker than normal and that only the "on"
 * state draws a square where the others draw a triangle.
 */
package com.velmevel.voiceeffect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushCircleBtnTest
{
	/** What a button in the state draws: its fill colour, then "square" or "triangle". */
	private static List<Object> drawn(int state)
	{
		final PushCircleBtn btn = new PushCircleBtn(1);
		btn.setBounds(new Rect(0, 0, 100, 100));
		// The state is set directly on the field, so no touch events are needed.
		btn._state = state;
		final List<Object> drawn = new ArrayList<>();
		btn.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint)
			{
				// Only circles drawn with FILL_AND_STROKE paint count as the fill, so outlines are
				// not recorded.
				if(paint.getStyle() == Paint.Style.FILL_AND_STROKE)
					drawn.add(paint.getColor());
			}

			@Override
			public void drawRect(Rect r, Paint paint)
			{
				drawn.add("square");
			}

			@Override
			public void drawPath(Path path, Paint paint)
			{
				drawn.add("triangle");
			}
		});
		return drawn;
	}

	private static float lightness(Object color)
	{
		final float[] hsv = new float[3];
		Color.colorToHSV((Integer) color, hsv);
		// Index 2 of HSV is the value channel, so a lower number means a darker fill.
		return hsv[2];
	}

	@Test
	public void pressedFillsDarkerAndOnShowsTheSquare()
	{
		final List<Object> normal = drawn(0);
		final List<Object> pressed = drawn(1);
		final List<Object> on = drawn(2);
		// Element 0 is the fill colour only if the filled circle is drawn before the shape; this
		// test relies on that order.
		assertTrue(lightness(pressed.get(0)) < lightness(normal.get(0)));
		assertEquals("triangle", normal.get(1));
		assertEquals("triangle", pressed.get(1));
		assertEquals("square", on.get(1));
	}
}
