// Stand-in for a library that no registry serves; see the class comment and README.md.
package eu.inmite.android.lib.dialogs;

/**
 * Stand-in for android-styled-dialogs, which no registry serves: the activity that shows a
 * SimpleDialogFragment hears its buttons here, with the dialog's request code.
 */
public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
