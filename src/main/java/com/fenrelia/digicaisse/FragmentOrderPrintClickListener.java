/*
 * Dialog button listener holding the order form's view and its date and time pickers. On click it
 * passes them, with the dialog and button, to FragmentOrder.printOrderForm, which checks the
 * fields and prints the form or shows a toast.
 */
package com.fenrelia.digicaisse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

final class FragmentOrderPrintClickListener implements DialogInterface.OnClickListener
{
	private final View		content;
	private final DatePicker	date;
	private final TimePicker	time;

	private FragmentOrderPrintClickListener(final View content, final DatePicker date, final TimePicker time)
	{
		this.content = content;
		this.date = date;
		this.time = time;
	}

	public static DialogInterface.OnClickListener create(final View content, final DatePicker date, final TimePicker time)
	{
		return new FragmentOrderPrintClickListener(content, date, time);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int whichButton)
	{
		FragmentOrder.printOrderForm(content, date, time, dialog, whichButton);
	}
}
