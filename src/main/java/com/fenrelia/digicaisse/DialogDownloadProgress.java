/*
 * Tracks a DownloadManager download and shows its percentage in a progress bar. init looks up
 * downloadId once and, if a row exists, schedules updateProgress two seconds later. Each run
 * queries again, updates the bar and posts itself again until the download reaches 100 % or its
 * row disappears, and then it dismisses the dialog. onDestroyView removes any pending run.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_progress)
public class DialogDownloadProgress extends BaseDialogFragment {

	@FragmentArg
	protected long downloadId;
	private final Handler handler = new Handler();
	/**
	 * Rebuilt on each run with the same id filter.
	 */
	private DownloadManager.Query query = new DownloadManager.Query();
	/**
	 * The cursor is kept between runs and closed before each new query.
	 */
	private Cursor c;
	private int downloadedIndex;
	private int totalSize;
	@ViewById
	protected NumberProgressBar progressBar;
	@SystemService
	protected DownloadManager dm;

	private final Runnable updateProgress = new Runnable() {
		public void run() {
			query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			// Re-query so the cursor reflects the current download state
			if (c != null) {
				c.close();
			}
			c = dm.query(query);
			// An empty result means the download row no longer exists, so the dialog closes.
			if (!c.moveToFirst()) {
				dismiss();
				return;
			}
			int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			totalSize = c.getInt(sizeIndex);
			long downloaded = c.getInt(downloadedIndex);
			int progressPercentage = 0;
			// A total size of -1 means unknown and leaves the percentage at 0; for example, 512000
			// of 1024000 bytes gives 50.
			if (totalSize != -1) {
				progressPercentage = (int) (downloaded * 100.0 / totalSize);
			}
			progressBar.setProgress(progressPercentage);
			// For example, 50 % schedules another check in 2000 ms, and 100 % dismisses the
			// dialog.
			if (progressPercentage < 100) {
				handler.postDelayed(updateProgress, 2000);
			} else {
				dismiss();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View v = getView();
		// Styling is applied only when the fragment is shown as a dialog: main-color background
		// and 40 dp of padding on each side.
		if (v != null && getDialog() != null) {
			int dpAsPixels = Utils.dpToPx(getActivity(), 40);
			v.setBackgroundResource(R.color.main);
			v.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
		}
	}

	@Override
	public void onDestroyView() {
		// Stops a queued run from touching the progress bar or dismissing after the view is gone.
		handler.removeCallbacks(updateProgress);
		super.onDestroyView();
	}

	@AfterViews
	protected void init() {
		query.setFilterById(downloadId);
		c = dm.query(query);
		if (c.moveToFirst()) {
			int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			totalSize = c.getInt(sizeIndex);
			// The first progress update comes two seconds after the views are bound.
			handler.postDelayed(updateProgress, 2000);
		} else {
			dismiss();
		}
	}

}
