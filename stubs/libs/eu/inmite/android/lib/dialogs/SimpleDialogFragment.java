// Stand-in for a library that no registry serves; see the class comment and README.md.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for android-styled-dialogs, which no registry serves: a title, a message and two
 * buttons, whose clicks go to the activity's ISimpleDialogListener with the request code.
 */
public class SimpleDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";
	private static final String ARG_REQUEST_CODE = "request_code";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int requestCode = args.getInt(ARG_REQUEST_CODE);
		// The stub builds a plain AlertDialog, unlike the library, which draws its own styled
		// dialog layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE));
		if (args.getString(ARG_POSITIVE) != null) {
			builder.setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stub casts the activity without a check, so a non-listener activity
					// throws. The library first asks a target fragment and skips the call when no
					// listener is found.
					dismiss();
					((ISimpleDialogListener) getActivity()).onPositiveButtonClicked(requestCode);
				}
			});
		}
		if (args.getString(ARG_NEGATIVE) != null) {
			builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
					((ISimpleDialogListener) getActivity()).onNegativeButtonClicked(requestCode);
				}
			});
		}
		return builder.create();
	}

	public static class SimpleDialogBuilder {

		private final Context context;
		private final FragmentManager fragmentManager;
		private final Bundle args = new Bundle();

		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			this.context = context;
			this.fragmentManager = fragmentManager;
		}

		public SimpleDialogBuilder setTitle(String title) {
			args.putString(ARG_TITLE, title);
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageResId) {
			args.putString(ARG_MESSAGE, context.getString(messageResId));
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResId) {
			args.putString(ARG_POSITIVE, context.getString(textResId));
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResId) {
			args.putString(ARG_NEGATIVE, context.getString(textResId));
			return this;
		}

		public SimpleDialogBuilder setRequestCode(int requestCode) {
			args.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public void show() {
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragment.show(fragmentManager, "simple_dialog");
		}
	}
}
