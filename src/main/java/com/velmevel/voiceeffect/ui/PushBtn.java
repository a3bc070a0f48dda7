package com.velmevel.voiceeffect.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A button drawn in two layers: the back, then the face. _state is 0 normal, 1 pressed, 2 on.
 */
public class PushBtn {

	protected int _btnID = 0;
	protected Rect _rect = new Rect();
	protected Rect _textRect = new Rect();
	protected Paint _tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int _state = 0;

	public PushBtn(int btnid) {
		_btnID = btnid;
	}

	public void setBounds(Rect bounds) {
		_rect.set(bounds);
	}

	protected void drawBack(Canvas canvas) {
	}

	protected void drawFace(Canvas canvas) {
	}

	public void draw(Canvas canvas) {
		drawBack(canvas);
		drawFace(canvas);
	}
}
