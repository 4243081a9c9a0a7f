/*
 * Stand-in for the Facebook SDK 3's WebDialog; Facebook's pages are not rebuilt. It is a plain
 * dialog titled with the action that lists the parameters it was given; closing it completes the
 * dialog as cancelled.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import java.util.TreeSet;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private OnCompleteListener listener = null;

	private WebDialog(Context context, String action, Bundle parameters) {
		super(context);
		setTitle(action);
		StringBuilder text = new StringBuilder();
		for (String key : new TreeSet<String>(parameters.keySet())) {
			text.append(key).append(": ").append(parameters.get(key)).append('\n');
		}
		TextView view = new TextView(context);
		view.setId(android.R.id.message);
		view.setText(text.toString().trim());
		setContentView(view);
		// Closing is the only way the listener runs here; the SDK's dialog also completes with the
		// page's values or an error.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onComplete(null, new FacebookOperationCanceledException("User canceled"));
				}
			}
		});
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener = null;

		/**
		 * applicationId is ignored here, where the SDK sends it with the dialog's request.
		 */
		public Builder(Context context, String applicationId, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(context, action, parameters);
			dialog.listener = listener;
			return dialog;
		}
	}
}
