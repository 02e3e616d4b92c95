/*
 * Looks up the yes button, the no button and the message text of an inflated dialog view once, in
 * the constructor, and returns them through getters so callers can set text and listeners. If the
 * view lacks one of these ids, its getter returns null.
 */
package com.unity3d.mycity.utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.apollo.lilycity.R;

public class YesNoDialogHolder {

	public YesNoDialogHolder(View dialog) {
		this.dialog = dialog;
		yesButton = dialog.findViewById(R.id.yes_no_dialog_yes_button);
		noButton = dialog.findViewById(R.id.yes_no_dialog_no_button);
		message = dialog.findViewById(R.id.yes_no_dialog_message);
	}

	public Button getYesButton() {
		return yesButton;
	}

	public Button getNoButton() {
		return noButton;
	}

	public View getDialog() {
		return dialog;
	}

	public TextView getMessageTextView() {
		return message;
	}

	private Button yesButton, noButton;
	private View dialog;
	private TextView message;
}
