/*
 * Draws the pitch control and turns vertical drags into relative changes. Drawing fills and
 * outlines the box, then paints an up triangle near the top and a down triangle near the bottom as
 * one path. Touch handling claims a gesture only when it begins inside the box. It reports each
 * move as a signed fraction of the box height, and the lift or cancel as a separate end call.
 */
package com.velmevel.voiceeffect.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * The pitch selector: a vertical drag that starts inside it reports each step as a change, up
 * raising, and a drag over its whole height giving 1.0; lifting the finger reports the end.
 */
public class DoubleSelector
{
    public interface DoubleSelectorListener
    {
        void changeValue(float savedScale, boolean isActionUp);
    }

    private Rect _rect = new Rect();
    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path _path = new Path();
    private DoubleSelectorListener _listener = null;
    private boolean _bHitted = false;
    private float _lastY = 0;

    public DoubleSelector()
    {
    }

    public void setListener(DoubleSelectorListener listener)
    {
    	_listener = listener;
    }

    public void setBounds(Rect bounds)
    {
    	_rect.set(bounds);
    }

    public void draw(Canvas canvas)
    {
    	try {
	    	_paint.setStyle(Paint.Style.FILL);
	    	_paint.setColor( 0xffc8cac9 );
	    	canvas.drawRect(_rect, _paint);
	    	_paint.setStyle(Paint.Style.STROKE);
	    	_paint.setColor( 0xff949086 );
	    	canvas.drawRect(_rect, _paint);

	    	// an up mark in the upper part and a down mark in the lower part
	    	float cx = _rect.exactCenterX();
	    	// The triangles are s high and 2s wide, with their tips s in from the edges; for
	    	// example, a height of 160 gives s = 20, so the up tip sits at top+20 and its base at
	    	// top+40.
	    	float s = _rect.height() / 8f;
	    	float up = _rect.top + s;
	    	float down = _rect.bottom - s;
	    	_paint.setStyle(Paint.Style.FILL);
	    	_paint.setColor( 0xff3b3b43 );
	    	_path.reset();
	    	_path.moveTo(cx, up);
	    	_path.lineTo(cx + s, up + s);
	    	_path.lineTo(cx - s, up + s);
	    	_path.close();
	    	_path.moveTo(cx, down);
	    	_path.lineTo(cx + s, down - s);
	    	_path.lineTo(cx - s, down - s);
	    	_path.close();
	    	canvas.drawPath(_path, _paint);
    	}
    	catch( Throwable e )
    	{}
    }

    public boolean handleTouchEvent(MotionEvent event)
    {
    	int action = event.getActionMasked();
    	float y = event.getY();
    	if( action == MotionEvent.ACTION_DOWN ) {
    		// The result of the down decides the whole gesture; when it falls outside, later
    		// events return false and other controls can take them.
    		_bHitted = _rect.contains((int)event.getX(), (int)y);
    		_lastY = y;
    		return _bHitted;
    	}
    	if( !_bHitted ) return false;
    	if( action == MotionEvent.ACTION_MOVE ) {
    		// The change is measured from the previous event, not from the down, so the reported
    		// changes add up to the whole drag; for example, a height of 200 and a move from y 150
    		// to 130 gives +0.1.
    		float change = (_lastY - y) / _rect.height();
    		_lastY = y;
    		if (_listener != null) _listener.changeValue(change, false);
    	}
    	else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
    		_bHitted = false;
    		// A cancel is handled like a lift: the change is 0 and isActionUp is true.
    		if (_listener != null) _listener.changeValue(0, true);
    	}
    	return true;
    }
}
