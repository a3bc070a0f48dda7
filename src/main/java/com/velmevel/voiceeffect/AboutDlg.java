package com.velmevel.voiceeffect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the app's name under the title that the caller sets; OK closes it.
 */
public class AboutDlg extends Dialog implements android.view.View.OnClickListener {

	public AboutDlg(Context context) {
		// a framework dialog theme: the app's AppCompat theme would hide the title
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.aboutdlg);
			findViewById(R.id.okBtn).setOnClickListener(this);
		} catch (Throwable t) {
		}
	}

	public void onClick(View v) {
		dismiss();
	}
}
