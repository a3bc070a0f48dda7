/*
 * A custom Android view that draws a voice-effect screen and routes live microphone audio into a
 * player. The screen has a pitch display and selector, dry, effect and reverb sliders, a robot
 * image, and a "connect headphones" overlay. init must run first: it creates the Recorder and
 * registers this view as listener of the selector and the three sliders. Recording starts only
 * when headphones are in and setMayStart(true) was called. The recorder then calls
 * onRecorderReady, which builds the Player, pushes the current pitch and slider values and starts
 * playback, while recorded buffers reach the player through analizeRecord.
 */
package com.velmevel.voiceeffect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmevel.voiceeffect.player.Player;
import com.velmevel.voiceeffect.player.SoundPlayer;
import com.velmevel.voiceeffect.recorder.Recorder;
import com.velmevel.voiceeffect.recorder.SpectrumAnalizer;
import com.velmevel.voiceeffect.ui.DoubleSelector;
import com.velmevel.voiceeffect.ui.SelectorDisplay;
import com.velmevel.voiceeffect.ui.Slider;

import java.lang.ref.WeakReference;

public class TunnerView extends View implements Recorder.RecListener,	SpectrumAnalizer.MainFrequencyListener, SoundPlayer.FeedbackOffsetListener,DoubleSelector.DoubleSelectorListener, Slider.SliderListener {
	
	/**
	 * Bounds of the pitch change; changeValue clamps _pitchChange into [-1, 1] after any rounding.
	 */
	protected static final double MAX_PITCH_CHANGE = 1;
	protected static final double MIN_PITCH_CHANGE = -1;
	/**
	 * Ids passed to each Slider and switched on in onSliderChanged to tell the three sliders
	 * apart.
	 */
	private static final int DRY_SLIDER = 10;
	private static final int EFX_SLIDER = 11;
	private static final int REVERB_SLIDER = 12;
	/**
	 * Held weakly so the view does not keep the activity alive; activity() returns null once it
	 * has been collected.
	 */
	protected WeakReference<VoiceFXActivity> _activity = null;
	protected Rect _drawRect = new Rect();
	protected Rect _displayRect = new Rect();
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Recorder _recorder = null;
	private SpectrumAnalizer _analizer = null;
	private Player _player = null;
	private boolean _isPlaying = false;
	private DoubleSelector _selector = new DoubleSelector();
	protected SelectorDisplay _sdisplay = new SelectorDisplay();
	private int _feedbackOffset = 0;
	protected Rect _tmpRect = new Rect();
	protected int _oldNote = -1;
	protected int _baseNote = 0;
	/**
	 * Starting pitch shift, shown by _sdisplay and sent to the player once onRecorderReady runs.
	 */
	protected double _pitchChange = 0.4;
	protected Drawable _robot = null;
	protected int _robotwidth = 0;
	protected int _robotheight = 0;
	protected Slider _dry = new Slider(DRY_SLIDER,false);
	protected Slider _efx = new Slider(EFX_SLIDER,false);
	protected Slider _reverb = new Slider(REVERB_SLIDER,true);
	/**
	 * Together with _mayStart and _started, this gates start(): all of the first two must be true
	 * and _started false.
	 */
	protected boolean _jackIsIn = false;
	protected boolean _mayStart = false;
	protected boolean _started = false;

	public TunnerView(Context context) {
		super(context);
	}
	
	public TunnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TunnerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void pause(){
	}
	
	public void resume(){
	}
	
	/**
	 * Redraws so the overlay appears or disappears, starts recording on plug-in only if starting
	 * is allowed, and stops everything on unplug.
	 */
	public void setJackIn(final Activity activity,boolean isIn){
		try{
			_jackIsIn = isIn;
			postInvalidate();
			if(_jackIsIn){
				if(_mayStart){
					start(activity);
				}
			} else {
				stop();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Detaches this view from all four controls so they stop calling back; init attaches them
	 * again.
	 */
	public void clear(){
		try{
			_selector.setListener(null);
			_dry.setListener(null);
			_efx.setListener(null);
			_reverb.setListener(null);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before start(), which uses the Recorder created here.
	 */
	public void init(VoiceFXActivity activity){
		_tpaint.setColor(Color.WHITE);
		_activity = new WeakReference<VoiceFXActivity>(activity);
		_recorder = new Recorder(this);
		_selector.setListener(this);
		_dry.setListener(this);
		_efx.setListener(this);
		_reverb.setListener(this);
		_robot = activity.getResources().getDrawable(R.drawable.robot);
		if(_robot != null){
			_robotwidth = _robot.getIntrinsicWidth();
			_robotheight = _robot.getIntrinsicHeight();
		}
		// Initial mix is fully effect, no dry signal and no reverb; onRecorderReady forwards these
		// values to the player.
		_dry.setValue(0);
		_efx.setValue(1);
		_reverb.setValue(0);
	}
	
	public VoiceFXActivity activity(){
		return _activity == null ? null : _activity.get();
	}
	
	/**
	 * The overlay is drawn last so it covers every control when no headphones are connected.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		getDrawingRect(_drawRect);
		drawBackground(canvas);
		drawTexts(canvas);
		_sdisplay.draw(canvas, (float) _pitchChange);
		_selector.draw(canvas);
		_dry.draw(canvas);
		_efx.draw(canvas);
		_reverb.draw(canvas);
		if(!_jackIsIn){
			drawJackOut(canvas);
		}
	}
	
	protected void drawBackground(Canvas canvas) {
		_paint.setColor(0xffdddfde);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
		// Places the robot half its own size in from the bottom-right corner, e.g. a width of 100
		// puts its left edge 150 pixels from the right.
		drawRobot(canvas,_drawRect.right - (3 * _robotwidth) / 2, _drawRect.bottom - (3 * _robotheight) / 2);
	}
	
	protected void drawTexts(Canvas canvas) {
		_tpaint.setColor(0xff3b3b43);
		// Labels are a third of the dry slider height and sit above each slider's line, lifted by
		// a fifth of the text size.
		float ts = _dry.getHeight() / 3;
		_tpaint.setTextSize(ts);
		int left = _dry.getLeft();
		int top = _dry.getLineTop();
		int tr = (int) ts/5;
		_tpaint.getTextBounds("DRY", 0, 3, _tmpRect);
		canvas.drawText("DRY",left, top - tr, _tpaint);
		left = _efx.getLeft();
		top = _efx.getLineTop();
		_tpaint.getTextBounds("EFX", 0, 3, _tmpRect);
		canvas.drawText("EFX",left, top - tr, _tpaint);
		ts = _reverb.getHeight() / 2;
		_tpaint.setTextSize(ts);
		// "space" is right-aligned to the reverb slider by moving left by its measured width.
		left = _reverb.getRight();
		top = _reverb.getPointerTop() - (int) ts/10;
		_tpaint.getTextBounds("space", 0, 5, _tmpRect);
		left -= _tmpRect.width();
		canvas.drawText("space",left, top, _tpaint);
	}
	
	/**
	 * A translucent white layer and then a dark layer dim the whole view before three centred
	 * lines of text are drawn.
	 */
	private void drawJackOut(final Canvas canvas) {
		_paint.setColor(0xaaffffff);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
		_paint.setColor(0xc8000000);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
		_tpaint.setColor(0xffdddfde);
		float ts = _dry.getHeight() / 2;
		_tpaint.setTextSize(ts);
		int left = _drawRect.left;
		int top = (int) (_drawRect.top + 4 * ts);
		_tpaint.getTextBounds("Please connect your", 0, 19, _tmpRect);
		// Centres the line: view width minus text width, halved, added to the left edge.
		left += (_drawRect.width() - _tmpRect.width())/2;
		canvas.drawText("Please connect your",left, top, _tpaint);
		left = _drawRect.left;
		top += ts;
		_tpaint.getTextBounds("headphones or speakers !", 0, 24, _tmpRect);
		left += (_drawRect.width() - _tmpRect.width())/2;
		canvas.drawText("headphones or speakers !",left, top, _tpaint);
		// The third line uses a smaller text size, the first size divided by 1.6.
		ts /= 1.6f;
		_tpaint.setTextSize(ts);
		left = _drawRect.left;
		top += 3 * ts;
		_tpaint.getTextBounds("Then speak to the microphone", 0, 28, _tmpRect);
		left += (_drawRect.width() - _tmpRect.width())/2;
		canvas.drawText("Then speak to the microphone",left, top, _tpaint);
	}
	
	protected void drawRobot(final Canvas canvas, int left, int top) {
		if(_robot == null){
			return;
		}
		try{
			_robot.setBounds(left, top, left + _robotwidth, top + _robotheight);
			_robot.draw(canvas);
		}catch(Throwable e){}
	}

	public void setMayStart(boolean b) {
		_mayStart = b;
	}

	/**
	 * The _started guard keeps a second call from starting another recording; the player itself is
	 * created later in onRecorderReady.
	 */
	public void start(final Activity activity) {
		System.gc();
		if(!_jackIsIn || !_mayStart || _started){
			return;
		}
		_started = true;
		_recorder.startRecording();
	}
	
	/**
	 * The player is built only once the recorder reports its sampling rate, takes the pitch and
	 * slider values that the screen shows, and playback begins right away.
	 */
	@Override
	public void onRecorderReady(int samplingrate) {
		_player = new Player();
		_player.init(activity(), samplingrate);
		// Adding zero reapplies rounding-free clamping and sends the current pitch to the new
		// player, which did not exist when the pitch was last set.
		changeValue(0, false);
		onSliderChanged(DRY_SLIDER, _dry.getValue());
		onSliderChanged(EFX_SLIDER, _efx.getValue());
		onSliderChanged(REVERB_SLIDER, _reverb.getValue());
		startPlay();
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try{
			if(!_jackIsIn){
				return true;
			}
			if(_selector.handleTouchEvent(event)){
				return true;
			}
			if(_dry.handleTouchEvent(event)){
				return true;
			}
			if(_efx.handleTouchEvent(event)){
				return true;
			}
			_reverb.handleTouchEvent(event);
		}catch(Throwable e){
			
		}
		return true;
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setControlsBounds();
	}
	
	/**
	 * Lays out the controls from the shorter side. For 1080x1920: w=756, margin=54 and
	 * dispheight=201, so the display spans 162..918 horizontally and 0..201 vertically. The dry
	 * slider spans 810..961, effect 1036..1187 and reverb 1187..1262. Returns whether the view is
	 * landscape, a value onSizeChanged ignores.
	 */
	protected boolean setControlsBounds(){
		try{
			getDrawingRect(_drawRect);
			// the shorter side of the view decides the size of the controls
			int w = _drawRect.width();
			boolean isLandscape = false; 
			if(_drawRect.width() > _drawRect.height()){
				w = _drawRect.height();
				isLandscape = true;
			}
			int margin = w/20;
			w = w * 14 / 20;
			int dispheight = w * 8 / 30;
			int left = _drawRect.left + (_drawRect.width() - w) / 2;
			int tlm = _drawRect.top;
			_tmpRect.set(left, tlm, left + w, tlm + dispheight);
			_sdisplay.setBounds(_tmpRect);
			// The selector fills the rest of the w-by-w square below the display.
			_tmpRect.set(left,tlm + dispheight,left + w,tlm + w);
			_selector.setBounds(_tmpRect);
			int right = _drawRect.right - margin;
			left = _drawRect.left + margin;
			int sliderheight = w / 5;
			int top = tlm + w + margin;
			int bottom = tlm + w + sliderheight + margin;
			_tmpRect.set(left, top, right, bottom);
			_dry.setBounds(_tmpRect);
			top = tlm + w + sliderheight * 3 / 2 + margin;
			bottom = top + sliderheight; 
			_tmpRect.set(left, top, right, bottom);
			_efx.setBounds(_tmpRect);
			top = bottom;
			bottom += sliderheight/2;
			// The reverb slider is shortened by two robot widths and indented by an extra margin.
			right -= _robotwidth * 2;
			left += margin;
			_tmpRect.set(left, top, right, bottom);
			_reverb.setBounds(_tmpRect);
			return isLandscape;
		}catch(Throwable e){
			return false;
		}
	}

	/**
	 * Invalidates on the activity's UI thread and does nothing once the activity is gone.
	 */
	public void postRedrawUI() {
		final Activity a = activity();
		if(a == null){
			return;
		}
		try{
			a.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					invalidate();
				}
			});
		}catch(Throwable e){}
	}

	@Override
	public void initAnalizer(int sr, int bufsize) {
		_analizer = new SpectrumAnalizer(sr, bufsize, this);
		System.gc();
	}
	
	@Override
	public void analizeRecord(final short buf[], int len) {
		try{
			if(_player == null){
				return;
			}
			_player._sound.fillBuffers(buf, len);
		}catch(Throwable e){}
	}

	@Override
	public void setMainFrequency(int numofpeak, double maxfreq, boolean isbig) {
		// The detected frequency values are not used; each report only schedules a redraw.
		postRedrawUI();
	}

	@Override
	public int getAnalizeBufSize() {
		// Asks for 25 ms of samples; at a rate of 44100 that is 44100*25/1000 = 1102 samples.
		return Recorder.RECORDER_SAMPLERATE * 25 / 1000;
	}
	
	/**
	 * Playback stops before the recorder does. The old player is kept and is replaced when
	 * onRecorderReady runs again.
	 */
	protected void stop(){
		if(!_started){
			return;
		}
		_started = false;
		stopPlay();
		_recorder.stop();
	}
	
	/**
	 * _isPlaying is set even when no player exists yet.
	 */
	public void startPlay(){
		_isPlaying = true;
		try{
			if(_player == null){
				return;
			}
			_player.playSound(this);
			postInvalidate();
		}catch(Throwable e){}
	}
	
	public void stopPlay(){
		_isPlaying = false;
		try{
			if(_player == null){
				return;
			}
			_player.stopSound();
			postInvalidate();
		}catch(Throwable e){}
	}

	@Override
	public void onFeedBackOffsetSet(int feedbackOffset) {
		_feedbackOffset = feedbackOffset;
		postInvalidate();
	}

	@Override
	public void changeValue(float savedScale, boolean isActionUp) {
		try{
			_pitchChange += savedScale;
			if(isActionUp){
				// snap away from zero to the next multiple of 0.05
				int up = 0;
				// The 0.001 nudge keeps a stored 0.4499.. from truncating to 44. For example 0.43
				// gives v=43, up=2 and 0.45, while -0.12 gives v=12, up=3 and -0.15.
				int v = _pitchChange > 0 ? (int)((_pitchChange + 0.001)*100) : (int)((_pitchChange - 0.001)*100);
				if(v > 0){
					if(v % 5 > 0){
						up = (5-( v % 5));
						_pitchChange = (double) ((v+up)/5*5)/100;					
					}
				} else {
					v = -v;
					if(v % 5 > 0){
						up = (5-( v % 5));
						_pitchChange = (double) -((v+up)/5*5)/100;					
					}
				}
			}
			if(_pitchChange < MIN_PITCH_CHANGE){
				_pitchChange = MIN_PITCH_CHANGE;
			}
			if(_pitchChange > MAX_PITCH_CHANGE){
				_pitchChange = MAX_PITCH_CHANGE;
			}
			// Values within 0.005 of zero become exactly 0.
			if(_pitchChange > -0.005 && _pitchChange < 0.005){
				_pitchChange = 0;
			}
			postInvalidate();
			if(_player == null){
				return;
			}
			_player._sound.setPitchChange(_pitchChange);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	@Override
	public void sliderredraw() {
		postInvalidate();
	}

	@Override
	public void onSliderChanged(int id, double val) {
		// Ignored before the player exists; onRecorderReady replays all three slider values.
		if(_player == null){
			return;
		}
		try{
			switch (id) {
			case DRY_SLIDER:
				// The level is the square of the slider value, so 0.5 gives 0.25.
				_player._sound.setDry(val*val);
				break;
			case EFX_SLIDER:
				_player._sound.setEfx(val*val);
				break;
			case REVERB_SLIDER:
				// Dead zones at both ends: below 0.1 becomes 0 and above 0.95 becomes 1, e.g. 0.97
				// is sent as 1.
				if(val < 0.1){
					val = 0;
				}
				if(val > 0.95){
					val = 1;
				}
				_player._sound.setReverb(val);
				break;
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
}
