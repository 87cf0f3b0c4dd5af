/*
 * Lets the user pick a color, shown as a swatch with its hex code that follows the picker, or
 * reuse the most recently stored color from the database. Both choices post Events.ColorSet with
 * the color and dismiss; cancel posts nothing.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.christophesmet.android.views.colorpicker.ColorPickerView;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.database.Color;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_color_picker)
public class DialogColorPicker extends BaseDialogFragment {

	@FragmentArg
	int currentColor;

	@ViewById protected
	ColorPickerView colorPickerView;
	@ViewById protected
	TextView btnUseLastColor;
	@ViewById protected
	TextView txtColorCode;

	@OrmLiteDao(helper = DBHelper.class) protected Dao<Color, Integer> colorsDao;

	/**
	 * Skips the picker's first callback, so the swatch keeps currentColor until a later change.
	 */
	boolean first = true;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews
	protected void init() {
		// Masks off the alpha byte so only RGB is shown; for example 0xFF336699 becomes "#336699".
		String hexColor = String.format("#%06X", ( 0xFFFFFF & currentColor));
		txtColorCode.setBackgroundColor(currentColor);
		txtColorCode.setText(hexColor);
		colorPickerView.setColorListener(color -> {
			if (first) {
				first = false;
			} else {
				String hexColor1 = String.format("#%06X", (0xFFFFFF & color));
				txtColorCode.setBackgroundColor(color);
				txtColorCode.setText(hexColor1);
			}
		});

		try {
			// The row with the highest _id is the last color saved; with no rows the reuse button
			// is hidden.
			Color color = colorsDao.queryBuilder().orderBy("_id", false).limit(Long.valueOf(1)).queryForFirst();
			if (color == null) {
				btnUseLastColor.setVisibility(View.GONE);
			} else {
				btnUseLastColor.setBackgroundColor(color.color);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Click(R.id.btnSelectColor)
	protected void validate() {
		// Reads the result from the swatch background, set last by init or the picker listener.
		int color = ((ColorDrawable) txtColorCode.getBackground()).getColor();
		Bus.post(new Events.ColorSet(color));
		dismiss();
	}

	@Click(R.id.btnUseLastColor)
	protected void useLastColor() {
		ColorDrawable cd = (ColorDrawable) btnUseLastColor.getBackground();
		// With no background drawable the posted color falls back to 0.
		int i = cd == null ? 0 : cd.getColor();
		Bus.post(new Events.ColorSet(i));
		dismiss();
	}

	@Click(R.id.btnCancel)
	protected void cancel() {
		dismiss();
	}
}
