/*
 * Vertical slider whose value runs from 0, with the pointer at the bottom, to 1 at the top, kept
 * in state inherited from Slider. setBounds sizes the pointer and the touch tolerance from the
 * height; setValue clamps a value and places the pointer from it. Touch handling turns a dragged
 * pointer position back into a value and reports it to the listener.
 */
package com.velmevel.voiceeffect.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class VSlider extends Slider
{
    public VSlider(int sliderID)
    {
    	super(sliderID, false);
    }
    @Override
    public void setValue(double value)
    {
    	if (value < 0.0) value = 0.0;
    	if (value > 1.0) value = 1.0;
    	_value = value;

        // The pointer centre travels over the height minus the pointer thickness, e.g. bounds
        // 0..120 give thickness 10 and travel 110, so value 0.5 puts the pointer at 120-5-55 = 60.
        double bodyH = _bounds.height() - _pointerW;
        float curY = (float)(value * bodyH);
        
        _pointerPos = _bounds.bottom - _pointerW / 2 - curY;
        if (_listener != null) _listener.sliderredraw();
    }

    @Override
    public void setBounds(Rect rect) {
        _bounds.set(rect);
        int h = _bounds.height();
        int w = _bounds.width();

        // Pointer thickness is a twelfth of the height but at least 4 px; its width is 2.5 times
        // that, capped at the bounds width.
        _pointerW = h/12;
        if (_pointerW < 4) _pointerW = 4;
        _pointerH = _pointerW * 5 / 2;
        if( _pointerH > w ) _pointerH = w;
        
        double bodyH = _bounds.height() - _pointerW;
        
        float curY = (float)(_value * bodyH);        
        _pointerPos = _bounds.bottom - _pointerW / 2 - curY;
        
        // Touches within a fifth of the height above or below the pointer centre grab it.
        _tolerance = h / 5;
    }

    @Override
    public int getPointerTop() {
      // Returns the pointer's left x, not a vertical position: the horizontal centre minus half
      // the pointer width.
      return ( _bounds.left + _bounds.right ) / 2 - _pointerH / 2;
    }

    @Override
    public void draw(Canvas canvas) {
    	try {
	    	int count = canvas.save();
	    	canvas.clipRect(_bounds);
	        int x = ( _bounds.left + _bounds.right ) / 2;
	        int move_len = _pointerW / 2;
	        // Integer halving and division turn small pointers into a zero width, so the stroke is
	        // kept at least 1 px.
	        float stroke_w = move_len/5;
	        if( stroke_w < 1.0f )
	        	stroke_w = 1.0f;
	        float prev_w = _paint.getStrokeWidth();
	        _paint.setStrokeWidth( stroke_w );
	        _paint.setStyle(Paint.Style.STROKE);
	        _paint.setColor( 0xff949086 );
	        canvas.drawLine(x, _bounds.top+move_len, x, _bounds.bottom-move_len, _paint);
	        
	        move_len = _pointerH/2;
	        _tmpRct.top = _pointerPos - _pointerW/2;
	        _tmpRct.bottom = _pointerPos + _pointerW /2;
	        _tmpRct.left = x - move_len;
	        _tmpRct.right = x + move_len;
	        _paint.setStyle(Paint.Style.FILL);
	        _paint.setColor( 0xfff3b848 );
	        float r = (_pointerW/2)/3;
	        canvas.drawRoundRect( _tmpRct, r, r, _paint );
	        _paint.setStyle(Paint.Style.STROKE);
	        _paint.setColor( 0xff101010 );
	        canvas.drawRoundRect( _tmpRct, r, r, _paint );
	        // Puts the stroke width back so later drawing with the shared paint is unaffected.
	        _paint.setStrokeWidth( prev_w );
	        canvas.restoreToCount(count);
    	}
    	catch( Throwable e )
    	{}
    }       

    // Dragging only starts when the touch goes down near the pointer.
    @Override
    public boolean handleTouchEvent(MotionEvent event) {
    	try {
	        int action = event.getActionMasked();
	        int x = (int)event.getX();
	        int y = (int)event.getY();
	        if( action == MotionEvent.ACTION_DOWN ) {
	        	_bHitted = false;
	        	_bSlideHitted = false;
	        	_hitOffset = 0;
	        	if( _bounds.contains(x, y) ) {
	        		float touch_y = y;
	        		// Storing the offset keeps the pointer from jumping to centre under the
	        		// finger. A press inside the bounds but outside the tolerance still claims the
	        		// gesture, without dragging.
	        		if( touch_y >= _pointerPos - _tolerance && touch_y <= _pointerPos + _tolerance ) {
	        			_bSlideHitted = true;
	        			_hitOffset = (int)(touch_y - _pointerPos);
	        		}
	        		_bHitted = true;
	        	}
	        }
	        else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE ) {
	        	if( !_bHitted ) return false;
	        	if( !_bSlideHitted ) return false;
	        	_pointerPos = y - _hitOffset;
	        	// Inverse of setValue, e.g. with the bounds above, a finger at y 30 gives
	        	// (120-5-30)/110 ≈ 0.77.
	        	_value = (double)(_bounds.bottom - _pointerW / 2 - _pointerPos) / (_bounds.height() - _pointerW);
	        	if( _value < 0.0 ) {
	        		_value = 0.0;
	        		// Clamping through setValue also snaps the pointer back onto the end of the
	        		// track.
	        		setValue(_value);
	        	}
	        	if( _value > 1.0 ) {
	        		_value = 1.0;
	        		setValue(_value);
	        	}
	        	if (_listener != null) _listener.onSliderChanged(_sliderID, _value);
	        	if (_listener != null) _listener.sliderredraw();
	        	if( action == MotionEvent.ACTION_UP ) {
	        		_bHitted = false;
	        		_bSlideHitted = false;
	        	}
	        	return true;
	        }
	        else if( action == MotionEvent.ACTION_CANCEL ) {
	        	if (_listener != null) _listener.sliderredraw();
	        	_bHitted = false;
	        	_bSlideHitted = false;
	        	return true;
	        }
	        return _bHitted;
    	}
    	catch( Throwable e )
    	{
    		return true;
    	}
    }

}
