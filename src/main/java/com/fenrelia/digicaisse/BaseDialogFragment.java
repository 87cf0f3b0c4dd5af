/*
 * Posts Popup.Opened when the dialog fragment is created and one Popup.Closed when it closes,
 * whether by cancel or by dismiss.
 */
package com.fenrelia.digicaisse;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class BaseDialogFragment extends DialogFragment
{
	/**
	 * Set by onCancel so that the onDismiss that follows a cancel does not post Closed a second
	 * time; onCreate resets it.
	 */
	private boolean closePosted;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		closePosted = false;
		Bus.post(new Popup.Opened());
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		if (!closePosted)
		{
			Bus.post(new Popup.Closed());
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		Bus.post(new Popup.Closed());
		closePosted = true;
		super.onCancel(dialog);
	}
}
