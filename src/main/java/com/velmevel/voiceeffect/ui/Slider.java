/*
 * Keeps a value in 0..1 and maps it to the x of the pointer's centre. That centre travels from
 * left + pointerW/2 to right − pointerW/2. setBounds derives the pointer size, the position and
 * the grab zone, so it has to run before drawing or touches mean anything. A drag that starts near
 * the pointer moves it with the finger, reports the clamped value and then asks the listener for a
 * redraw.
 */
package com.velmevel.voiceeffect.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Horizontal slider: value 0 at the left end, 1 at the right. VSlider is its vertical twin.
 */
public class Slider
{
    public interface SliderListener
    {
        void sliderredraw();
        void onSliderChanged(int id, double val);
    }

    protected int _sliderID = 0;
    protected double _value = 0.0;
    protected Rect _bounds = new Rect();
    protected int _pointerW = 4;
    protected int _pointerH = 10;
    protected float _pointerPos = 0;
    protected int _tolerance = 0;
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected RectF _tmpRct = new RectF();
    protected SliderListener _listener = null;
    protected boolean _bHitted = false;
    protected boolean _bSlideHitted = false;
    protected int _hitOffset = 0;
    // The track and pointer keep to the lower half, so a label fits above the pointer.
    protected boolean _lowerHalf = false;

    public Slider(int sliderID, boolean lowerHalf)
    {
    	_sliderID = sliderID;
    	_lowerHalf = lowerHalf;
    }

    public void setListener(SliderListener listener)
    {
    	_listener = listener;
    }

    public double getValue()
    {
    	return _value;
    }

    public void setValue(double value)
    {
    	if (value < 0.0) value = 0.0;
    	if (value > 1.0) value = 1.0;
    	_value = value;
    	// For example, with left 0 and width 120, pointerW is 10, so a value of 0.5 puts the
    	// centre at 5 + 0.5 × 110 = 60.
    	_pointerPos = _bounds.left + _pointerW / 2 + (float)(value * (_bounds.width() - _pointerW));
    	if (_listener != null) _listener.sliderredraw();
    }

    public void setBounds(Rect rect)
    {
    	_bounds.set(rect);
    	int w = _bounds.width();
    	// This is the height of the track area only, which is the lower half when _lowerHalf is
    	// set.
    	int h = _bounds.bottom - getLineTop();

    	// Pointer thickness is 1/12 of the width, never under 4 px; its length is 2.5 times that,
    	// capped at the height of the track.
    	_pointerW = w/12;
    	if (_pointerW < 4) _pointerW = 4;
    	// For example, a width of 120 gives a pointer 10 wide and 25 long; if the track is 20
    	// high, the length drops to 20.
    	_pointerH = _pointerW * 5 / 2;
    	if( _pointerH > h ) _pointerH = h;

    	// The position is recomputed with the new width, so the value keeps its place after a
    	// resize.
    	_pointerPos = _bounds.left + _pointerW / 2 + (float)(_value * (w - _pointerW));

    	// Touch grab zone reaches a fifth of the width left and right of the pointer centre.
    	_tolerance = w / 5;
    }

    public int getLeft()
    {
    	return _bounds.left;
    }

    public int getRight()
    {
    	return _bounds.right;
    }

    public int getHeight()
    {
    	return _bounds.height();
    }

    public int getLineTop()
    {
    	return _lowerHalf ? _bounds.centerY() : _bounds.top;
    }

    public int getPointerTop()
    {
    	// This centres the pointer vertically on the track line that draw() uses.
    	return ( getLineTop() + _bounds.bottom ) / 2 - _pointerH / 2;
    }

    public void draw(Canvas canvas)
    {
    	try {
	    	// The clip keeps the pointer's outline inside the bounds; restoreToCount undoes it
	    	// even if drawing stops early.
	    	int count = canvas.save();
	    	canvas.clipRect(_bounds);
	        int y = ( getLineTop() + _bounds.bottom ) / 2;
	        int move_len = _pointerW / 2;
	        // Integer division happens first, so a pointerW of 10 gives 5/5 = 1, and any pointer
	        // under 10 wide gets the 1 px minimum.
	        float stroke_w = move_len/5;
	        if( stroke_w < 1.0f )
	        	stroke_w = 1.0f;
	        float prev_w = _paint.getStrokeWidth();
	        _paint.setStrokeWidth( stroke_w );
	        _paint.setStyle(Paint.Style.STROKE);
	        _paint.setColor( 0xff949086 );
	        // The line is inset by half a pointer at each end, matching the range the pointer's
	        // centre can reach.
	        canvas.drawLine(_bounds.left+move_len, y, _bounds.right-move_len, y, _paint);

	        move_len = _pointerH/2;
	        _tmpRct.left = _pointerPos - _pointerW/2;
	        _tmpRct.right = _pointerPos + _pointerW/2;
	        _tmpRct.top = y - move_len;
	        _tmpRct.bottom = y + move_len;
	        _paint.setStyle(Paint.Style.FILL);
	        _paint.setColor( 0xfff3b848 );
	        // This is also integer division: a pointerW of 10 gives a radius of 5/3 = 1.
	        float r = (_pointerW/2)/3;
	        canvas.drawRoundRect( _tmpRct, r, r, _paint );
	        _paint.setStyle(Paint.Style.STROKE);
	        _paint.setColor( 0xff101010 );
	        canvas.drawRoundRect( _tmpRct, r, r, _paint );
	        _paint.setStrokeWidth( prev_w );
	        canvas.restoreToCount(count);
    	}
    	catch( Throwable e )
    	{}
    }

    // Dragging only starts when the touch goes down near the pointer.
    public boolean handleTouchEvent(MotionEvent event)
    {
    	try {
	        int action = event.getActionMasked();
	        int x = (int)event.getX();
	        int y = (int)event.getY();
	        if( action == MotionEvent.ACTION_DOWN ) {
	        	_bHitted = false;
	        	_bSlideHitted = false;
	        	_hitOffset = 0;
	        	if( _bounds.contains(x, y) ) {
	        		// Keeping the offset stops the pointer from jumping under the finger; a grab 8
	        		// px right of the centre stays 8 px right while dragging.
	        		if( x >= _pointerPos - _tolerance && x <= _pointerPos + _tolerance ) {
	        			_bSlideHitted = true;
	        			_hitOffset = (int)(x - _pointerPos);
	        		}
	        		// A down inside the bounds but away from the pointer still claims the gesture;
	        		// its moves and lift then return false and change nothing.
	        		_bHitted = true;
	        	}
	        }
	        else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE ) {
	        	if( !_bHitted ) return false;
	        	if( !_bSlideHitted ) return false;
	        	_pointerPos = x - _hitOffset;
	        	// This inverts the mapping in setValue. With the example above, a centre at x = 60
	        	// gives (60 − 0 − 5) / 110 = 0.5.
	        	_value = (double)(_pointerPos - _bounds.left - _pointerW / 2) / (_bounds.width() - _pointerW);
	        	if( _value < 0.0 ) {
	        		_value = 0.0;
	        		// setValue moves the pointer back to the end, so it stops there while the
	        		// finger goes on past it.
	        		setValue(_value);
	        	}
	        	if( _value > 1.0 ) {
	        		_value = 1.0;
	        		setValue(_value);
	        	}
	        	if (_listener != null) _listener.onSliderChanged(_sliderID, _value);
	        	if (_listener != null) _listener.sliderredraw();
	        	// The lift also reports a value, so a drag reports once for each move and once
	        	// more at the end.
	        	if( action == MotionEvent.ACTION_UP ) {
	        		_bHitted = false;
	        		_bSlideHitted = false;
	        	}
	        	return true;
	        }
	        else if( action == MotionEvent.ACTION_CANCEL ) {
	        	// A cancel reports no value; the pointer stays where the last move left it.
	        	if (_listener != null) _listener.sliderredraw();
	        	_bHitted = false;
	        	_bSlideHitted = false;
	        	return true;
	        }
	        // The down falls through to here and returns whether the touch landed inside the
	        // bounds.
	        return _bHitted;
    	}
    	catch( Throwable e )
    	{
    		// Any failure is swallowed and the event counts as handled.
    		return true;
    	}
    }
}
