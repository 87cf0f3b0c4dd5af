/*
 * Shows a titleless dialog holding a number progress bar while files download, and closes itself
 * when the bus delivers a DownloadsCompleted event. It listens to the bus only between onStart and
 * onStop.
 */
package com.fenrelia.digicaisse.manifest2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_progress)
public class FragmentProgress extends DialogFragment {
	@ViewById protected NumberProgressBar progressBar;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature is requested on the new dialog before it is returned, because the
		// request has to come before the dialog's content is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    View v = getView();
	    // getDialog is null when the fragment is embedded rather than shown as a dialog, so the 40
	    // dp padding and the main background apply only in dialog mode.
	    if (v != null && getDialog() != null) {
	        int padding = Utils.dpToPx(getActivity(), 40.0F);
	        v.setBackgroundResource(R.color.main);
	        v.setPadding(padding, padding, padding, padding);
	    }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sticky registration lets a DownloadsCompleted that was posted as sticky before the
		// dialog started still reach this fragment and close it.
		Bus.registerSticky(this, 1);
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	public void onEventMainThread(Events.DownloadFinished event) {
	}

    public void onEventMainThread(Events.DownloadsCompleted event) {
    	// Without an attached dialog there is nothing to dismiss, so the event is ignored.
    	if (getDialog() != null) {
    		dismiss();
    	}
    }

}
