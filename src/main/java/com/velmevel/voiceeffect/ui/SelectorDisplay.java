/*
 * Paints a filled panel over its bounds with centred text reading "pitch = " followed by the pitch
 * scale times 100. setBounds must run before draw, because it supplies the rectangle that draw
 * clips to and fills. It also sizes the text from that rectangle's height.
 */
package com.velmevel.voiceeffect.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.text.NumberFormat;

public class SelectorDisplay
{
    private Rect _rect = new Rect();
    private Rect _tmpRect = new Rect();
    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public SelectorDisplay()
    {
    	_paint.setColor( 0xffdddfde );
       	_tpaint.setColor( 0xff3b3b43 );
    }
    public void setBounds(Rect bounds) {
        _rect.set(bounds);
        // Text size is 40% of the height, e.g. a 50 px tall panel gives 20 px text.
        float fontheight = _rect.height()*4/10;
        _tpaint.setTextSize( fontheight );
    }
    protected Rect getBounds()
    {
    	return _rect;
    }
    
    public void draw(Canvas canvas, float pitch_scale) {
    	try {
	    	int count = canvas.save();
	      	canvas.clipRect(_rect);
	      	_paint.setColor( 0xffdddfde );
	      	_paint.setStyle(Paint.Style.FILL_AND_STROKE);
	      	canvas.drawRect(_rect, _paint);
	      	_paint.setColor( 0xffdddfde );
	      	_paint.setStyle(Paint.Style.STROKE);
	      	canvas.drawRect(_rect, _paint);
	      	
			NumberFormat format = NumberFormat.getInstance();
	        format.setMaximumFractionDigits(2);      	  
	        String txt;
	     	txt = "pitch = " + format.format(pitch_scale * 100);	      		      	  	
		  	_tpaint.getTextBounds(txt, 0, txt.length(), _tmpRect);
	      	// Text is centred horizontally by its measured width; the baseline sits half the spare
	      	// height above the bottom, e.g. bounds 0..50 with size 20 give 50-15 = 35.
	      	canvas.drawText( txt, _rect.left+(_rect.width()-_tmpRect.width())/2, _rect.bottom-(int)((_rect.height()-_tpaint.getTextSize())/2), _tpaint );
	
		 	canvas.restoreToCount(count);
    	}
    	catch( Throwable e ) {
    		
    	}
    }
}
