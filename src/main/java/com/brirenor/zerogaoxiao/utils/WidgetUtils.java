/*
 * Static helpers for an alert, a modal loading spinner and a short toast. The loading dialog is
 * kept in one static field, so showLoadingDialog and dismiss can be called from different screens.
 */
package com.brirenor.zerogaoxiao.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Dialogs and toasts. One loading dialog is shown at a time; dismiss may be called from any
 * thread, since Dialog.dismiss hands itself to the dialog's own thread.
 */
public class WidgetUtils {

	private static ProgressDialog mLoadingDialog;

	/**
	 * OK runs the listener; a null listener only closes the dialog. With a listener there is also
	 * a cancel button, which makes it a confirm dialog.
	 */
	public static void showDialog(Context context, String msg,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(msg).setPositiveButton("确定", listener);
		if (listener != null) {
			builder.setNegativeButton("取消", null);
		}
		builder.show();
	}

	public static void showLoadingDialog(Context context) {
		showLoadingDialog(context, "正在处理，请稍等");
	}

	public static void showLoadingDialog(Context context, String msg) {
		dismiss();
		// The spinner is indeterminate and not cancelable, so only dismiss closes it; any earlier
		// one was closed just above.
		mLoadingDialog = ProgressDialog.show(context, null, msg, true, false);
	}

	public static void dismiss() {
		// Reads and clears the field before dismissing, so a second call to dismiss finds null and
		// does nothing.
		ProgressDialog dialog = mLoadingDialog;
		mLoadingDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
