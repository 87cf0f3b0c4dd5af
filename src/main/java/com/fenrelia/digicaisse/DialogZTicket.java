/*
 * Renders a ZTicket, passed in as a fragment argument, in an untitled dialog. It shows who opened
 * the register and when, the totals per payment method, the overall total, petty cash before and
 * after, and the VAT to pay. It also adds one row per VAT rate and one per employee, built from
 * two JSON strings stored on the ticket. Those rows are inflated from the ca_by_people layout and
 * appended to llTVA and llPeople. When JsonParser.parse returns null, that whole section is left
 * empty.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.database.ZTicket;

import java.util.Iterator;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.dialog_zticket)
public class DialogZTicket extends DialogFragment {

	/**
	 * Uses a fixed French locale and the Europe/Paris zone whatever the device settings are,
	 * printing day/month/year, then "à" and the 24-hour time.
	 */
	private static final DateTimeFormatter dateFormatter =
		DateTimeFormat.forPattern("dd/MM/yyyy à HH:mm").withLocale(Locale.FRANCE).withZone(DateTimeZone.forID("Europe/Paris"));

	@FragmentArg	protected ZTicket zticket;
	@SystemService	protected LayoutInflater	inflater;
	@ViewById		protected TextView	txtUnlockedBy, txtUnlockedAt, txtCash, txtCb, txtTr, txtAvoir, txtCheck;
	@ViewById		protected TextView	txtTotal, txtPettyCashBefore, txtPettyCashAfter, txtTVAToGiveBack;
	@ViewById		protected TextView	txtCAByPayment, txtCAByPeople;
	@ViewById		protected LinearLayout	llPeople, llTVA;
	@ViewById		protected View		llSummary, llCanceled;
	@ViewById		protected TextView	txtCanceled;

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews protected void init() {
		// The underline flag is OR-ed into the existing paint flags so the other text flags are
		// kept.
		txtCAByPayment.setPaintFlags(txtCAByPayment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtCAByPeople.setPaintFlags(txtCAByPeople.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		txtUnlockedBy.setText(zticket.openedBy);
		txtUnlockedAt.setText(dateFormatter.print(zticket.openedAt));
		txtCash.setText(Price.formatWithSymbol2(zticket.cash));
		txtCb.setText(Price.formatWithSymbol2(zticket.cb));
		txtTr.setText(Price.formatWithSymbol2(zticket.tr));
		txtAvoir.setText(Price.formatWithSymbol2(zticket.avoir));
		txtCheck.setText(Price.formatWithSymbol2(zticket.check));
		txtTotal.setText(Price.formatWithSymbol2(zticket.totalTTC));
		txtPettyCashBefore.setText(Price.formatWithSymbol2(zticket.pettyCashBefore));
		txtPettyCashAfter.setText(Price.formatWithSymbol2(zticket.pettyCashAfter));

		txtTVAToGiveBack.setText(Price.formatWithSymbol2(zticket.totalVATToPay));

		// Each key is a VAT rate as text and each value a long total for that rate.
		JSONObject totalByVAT = JsonParser.parse(zticket.totalByVAT);
		if (totalByVAT != null) {
			Iterator<String> it = totalByVAT.keys();
			while (it.hasNext()) {
				try {
					String vat = it.next();
					long totalForVAT = totalByVAT.getLong(vat);
					String typeVAT = "TVA " + vat + "%";
					// The VAT shown is the rate's total minus the base price Price.getBasePrice
					// derives from that rate and total; e.g. key "20" gives a row labelled "TVA
					// 20%" with that difference formatted.
					String totalVAT = Price.formatWithSymbol2(totalForVAT - Price.getBasePrice(Price.toDouble(Price.get(vat)), totalForVAT));
					// llPeople is passed only to build layout params, and attachToRoot is false;
					// the row is then added to llTVA, which is also a LinearLayout, so the params
					// still fit.
					View v = inflater.inflate(R.layout.ca_by_people, llPeople, false);
					((TextView) v.findViewById(R.id.txtName)).setText(typeVAT);
					((TextView) v.findViewById(R.id.txtAmount)).setText(totalVAT);
					// A value that cannot be read as a long throws JSONException; that rate is
					// skipped and the loop moves on to the next key.
					llTVA.addView(v);
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}

		// Keys are employee names and values their long revenue totals; each becomes one row in
		// llPeople.
		JSONObject CAByEmployee = JsonParser.parse(zticket.CAByEmployee);
		if (CAByEmployee != null) {
			Iterator<String> it = CAByEmployee.keys();
			while (it.hasNext()) {
				try {
					String employee = it.next();
					long totalForEmployee = CAByEmployee.getLong(employee);
					View v = inflater.inflate(R.layout.ca_by_people, llPeople, false);
					((TextView) v.findViewById(R.id.txtName)).setText(employee);
					((TextView) v.findViewById(R.id.txtAmount)).setText(Price.formatWithSymbol2(totalForEmployee));
					llPeople.addView(v);
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}
	}
}
