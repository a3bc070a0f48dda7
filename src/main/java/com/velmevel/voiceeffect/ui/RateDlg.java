/*
 * Asks the user to rate the app and reports which of three buttons was pressed. onCreate inflates
 * the layout, sets the prompt text and routes all three buttons to onClick. onClick maps the
 * clicked view to one of the LATER, NEVER or RATED codes, passes it to the listener and dismisses.
 */
package com.velmevel.voiceeffect.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmevel.voiceeffect.R;

public class RateDlg extends Dialog implements android.view.View.OnClickListener {
	public interface RateDlgResultListener {
		void onrated(int action);
	}

	/**
	 * These are the result codes passed to onrated.
	 */
	public static final int LATER = 0;
	public static final int NEVER = 1;
	public static final int RATED = 2;

	private RateDlgResultListener _listener = null;

	public RateDlg(Context context, RateDlgResultListener lis) {
		super(context,R.style.FullHeightDialog);
		_listener = lis;
	}

	private TextView     rateText() { return findViewById(R.id.rate_text1); }
	private Button        RateBtn() { return findViewById(R.id.ratebtn); }
	private Button       NeverBtn() { return findViewById(R.id.neverbtn); }
	private Button       LaterBtn() { return findViewById(R.id.laterbtn); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.ratedlg);
			RateBtn().setOnClickListener(this);
			NeverBtn().setOnClickListener(this);
			LaterBtn().setOnClickListener(this);
			rateText().setText("If you enjoy using this app, would you mind taking a moment to rate it? Thank you for the support.");
		} catch (Throwable t) {
		}
	}

	public void onClick(View v) {
		if (v != null){
			try {
				// LATER is the default, so laterbtn and any unmatched view both report it.
				int action = LATER;
				if (v == RateBtn())
					action = RATED;
				else if (v == NeverBtn())
					action = NEVER;
				// The dialog is dismissed even when no listener was given.
				if (_listener != null)
					_listener.onrated(action);
				dismiss();
			} catch (Throwable t) {}
		}
	}
}
