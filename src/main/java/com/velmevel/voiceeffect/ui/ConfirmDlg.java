/*
 * Shows a confirmation prompt with a caller-supplied message and reports a stored action code
 * back. onCreate inflates the layout and routes both buttons to onClick. OK hands the action to
 * the listener and then dismisses, while Cancel only dismisses, so a missing callback means the
 * user declined.
 */
package com.velmevel.voiceeffect.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmevel.voiceeffect.R;

public class ConfirmDlg extends Dialog implements android.view.View.OnClickListener {
    public interface ConfirmDlgResultListener {
        void actionConfirmed(int action);
    }

	private ConfirmDlgResultListener _listener = null;
	private int _action = 0;
	private String _msg = "";

	public ConfirmDlg(Context context, ConfirmDlgResultListener lis, int action, String msg) {
		super(context,R.style.FullHeightDialog);
		_listener = lis;
		_action = action;
		// A null message keeps the empty default, so setText in onCreate never receives null.
		if (msg != null)
			_msg = msg;
	}

	private TextView     infoText() { return findViewById(R.id.info_text1); }
	private Button              OKBtn() { return findViewById(R.id.okBtn); }
	private Button        CancelBtn() { return findViewById(R.id.cancelBtn); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.confirmdlg);
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			infoText().setText(_msg);
		} catch (Throwable t) {
		}
	}

	public void onClick(View v) {
		if (v != null){
			try {
				// Clicked views are matched by identity against fresh lookups of the inflated
				// buttons.
				if (v == OKBtn()) {
					if (_listener != null)
						_listener.actionConfirmed(_action);
					dismiss();
				} else if (v == CancelBtn()) {
					dismiss();
				}
			} catch (Throwable t) {}
		}
	}
}
