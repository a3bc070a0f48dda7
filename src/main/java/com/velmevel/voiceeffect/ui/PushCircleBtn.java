/*
 * Draws a push button as a circle with a shadow, plus a right-pointing triangle or a square icon,
 * using the bounds, paint and state fields inherited from PushBtn. drawBack paints the shadow,
 * fill and outline, sized from the shorter side of _rect. drawFace then draws the icon centred
 * inside it.
 */
package com.velmevel.voiceeffect.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PushCircleBtn extends PushBtn {

	protected Path _path = new Path();

	protected PushCircleBtn(int btnid) {
		super(btnid);
	}

	@Override
	protected void drawBack(Canvas canvas) {
		try {
			float sw = _tpaint.getStrokeWidth();
			float cx = (_rect.left+_rect.right)/2;
			float cy = (_rect.top+_rect.bottom)/2;
			float mw = _rect.width();
			float mh = _rect.height();
			// The radius is half the shorter side, so the circle fits a non-square rect. For
			// example, a 100x60 rect gives r=30, a shadow offset of 1.2 and a shadow radius of
			// 31.2.
			float mm = mw > mh ? mh : mw;
			float r = mm/2;
			float sh = r / 25;
			_tpaint.setColor(0x88000000);
			canvas.drawCircle(cx+sh, cy+sh, 1.04f*r, _tpaint);
			// Fill
			if (_state == 2) {
				// State 1 gets its own fill colour, while state 2 and any other value share one.
				_tpaint.setColor(0xff278a1d);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (_state == 1) {
				_tpaint.setColor(0xff0a5109);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				_tpaint.setColor(0xff278a1d);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			canvas.drawCircle(cx,cy,r, _tpaint);
			// Stroke
			_tpaint.setStyle(Paint.Style.STROKE);
			// The outline width scales as r/30 but is clamped to at least 1, so small buttons keep
			// a visible edge.
			float sw1 = r/30;
			if (sw1 < 1)
				sw1 = 1;
			_tpaint.setStrokeWidth(sw1);
			_tpaint.setColor(0xff101010);
			canvas.drawCircle(cx,cy,r, _tpaint);
			// Restores the stroke width read at the start, because the paint is shared with other
			// drawing.
			_tpaint.setStrokeWidth(sw);
		} catch (Throwable t) {
		}
	}

	@Override
	protected void drawFace(Canvas canvas) {
		try {
			_tpaint.setColor(0xffdddfde);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			int mw = _rect.width();
			int mh = _rect.height();
			// The icon box is a quarter of the width, centred: for 100x60 it is 25x25, offset by
			// 37 and 17.
			int m = mw/4;
			_textRect.left = _rect.left + (mw-m)/2;
			_textRect.right = _textRect.left+m;
			_textRect.top = _rect.top + (mh-m)/2;
			_textRect.bottom = _textRect.top+m;
			// State 2 draws a filled square; otherwise the path runs from top-left to the middle
			// of the right edge, then to bottom-left and back.
			if (_state == 2) {
				canvas.drawRect(_textRect, _tpaint);
			} else {
				int ybot = (_textRect.top+_textRect.bottom)/2;
				_path.reset();
				_path.moveTo(_textRect.left, _textRect.top);
				_path.lineTo(_textRect.right, ybot);
				_path.lineTo(_textRect.left, _textRect.bottom);
				_path.lineTo(_textRect.left, _textRect.top);
				canvas.drawPath(_path, _tpaint);
			}
		} catch (Throwable t) {
		}
	}
}
