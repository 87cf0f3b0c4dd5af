/*
 * Runs a two-step dialog that asks for a table number and then a cutlery count, typed on an
 * on-screen keypad or, when the miniPC preference is on, on a hardware keyboard using Enter. The
 * step field decides which EditText the keys edit and which info row is highlighted. Validating
 * the table checks that it is free against currentOrders, which is filled from sticky
 * DataRefreshed events between onStart and onStop. The result leaves as a TableSelected bus event
 * posted in onDismiss, unless dontPost shows it was already posted or the embedded FragmentTables
 * made the choice.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridLayout;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.json.JSONObject;

@EFragment(R.layout.dialog_choose_table)
public class DialogChooseTable extends BaseDialogFragment {

	private Application app;
	/**
	 * Set when the result was already posted or came from the child table grid, so onDismiss does
	 * not post a second TableSelected.
	 */
	private boolean dontPost;
	/**
	 * 0 while typing the table number, 1 while typing the cutlery count; backspace on an empty
	 * cutlery field returns to 0.
	 */
	private int step;
	/**
	 * Stays null unless validation or the bar button sets it, so any other dismissal posts
	 * TableSelected with null values.
	 */
	private Integer table;
	private Integer cutlery;
	/**
	 * Orders from the latest DataRefreshed event, passed through sortOrders with COMMANDE_RECUE;
	 * null until such an event arrives.
	 */
	private List<JSONObject> currentOrders;

	@FragmentArg protected boolean isUpdate;

	/**
	 * Each digit key carries its character as its tag and appends it to the field of the current
	 * step.
	 */
	private final View.OnClickListener onClick = view -> {
		EditText editable;
		if (step == 0) {
			editable = ((EditText) getView().findViewById(R.id.txt_table_number));
		} else {
			editable = ((EditText) getView().findViewById(R.id.txt_cutlery_number));
		}
		String figure = (String) view.getTag();
		editable.append(figure);
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!dontPost) {
			Bus.post(new TableSelected(table, cutlery));
		}
		super.onDismiss(dialog);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews
	protected void init() {
		// Embeds the table grid with isUpdate passed through; a pick there ends in
		// onEvent(FragmentTables.TableSelected).
		getChildFragmentManager().beginTransaction().add(R.id.fragmentTables, FragmentTables_.builder().isUpdate(isUpdate).build()).commit();

		final View view = getView();
		GridLayout keypad = (GridLayout) view.findViewById(R.id.grid_keypad);
		int childCount = keypad.getChildCount();
		for (int i = 0 ; i < childCount ; i++) {
			View key = keypad.getChildAt(i);
			String tag = key.getTag().toString();
			// Keys with an empty tag get no listener, "backspace" gets the delete handler, and any
			// other tag is treated as digit text.
			if (!tag.isEmpty()) {
				if (tag.equals("backspace")) {
					key.setOnClickListener(v -> {
						EditText editable;
						if (step == 0) {
							editable = ((EditText) view.findViewById(R.id.txt_table_number));
						} else {
							editable = ((EditText) view.findViewById(R.id.txt_cutlery_number));
						}

						String str = editable.getText().toString();
						// Removes the last character; once the cutlery field is empty, a further
						// backspace moves back to table entry and swaps the highlight.
						if (!str.isEmpty()) {
							editable.setText(str.substring(0, str.length() - 1));
						} else if (step == 1) {
							step = 0;
							view.findViewById(R.id.ll_info2).setSelected(false);
							view.findViewById(R.id.ll_info1).setSelected(true);
						}
					});
				} else {
					key.setOnClickListener(onClick);
				}
			}
		}

		view.findViewById(R.id.btn_validate_table).setOnClickListener(v -> {
			if (step == 0) {
				String table_number = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
				if (!table_number.isEmpty()) {
					// A table number of 0 is ignored, and a taken table clears the field for
					// retyping; for example "007" parses to 7 and is checked.
					if (Integer.parseInt(table_number) != 0) {
						if (FragmentTables.isTableFree(app, currentOrders, table_number)) {
							view.findViewById(R.id.ll_info1).setSelected(false);
							view.findViewById(R.id.ll_info2).setSelected(true);
							step = 1;
							if (app.prefs.miniPC().get()) {
								view.findViewById(R.id.txt_cutlery_number).requestFocus();
							}
						} else {
							((EditText) view.findViewById(R.id.txt_table_number)).setText("");
							if (app.prefs.miniPC().get()) {
								view.findViewById(R.id.txt_table_number).requestFocus();
							}
						}
					}
				}
			} else {
				String strTable = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
				String strCutlery = ((EditText) view.findViewById(R.id.txt_cutlery_number)).getText().toString();
				// An empty or zero cutlery count keeps the dialog open; otherwise both values are
				// stored and dismiss lets onDismiss post them.
				cutlery = strCutlery.isEmpty() ? 0 : Integer.parseInt(strCutlery);
				if (cutlery != 0) {
					table = Integer.parseInt(strTable);
					dismiss();
				} else {
					view.findViewById(R.id.txt_cutlery_number).requestFocus();
				}
			}
		});

		view.findViewById(R.id.btn_bar).setOnClickListener(v -> {
			// -1 for both values marks a bar order instead of a table.
			table = -1;
			cutlery = -1;
			dismiss();
		});

		view.findViewById(R.id.ll_info1).setSelected(true);

		// Hides the keypad, makes both fields focusable, numeric and at most 3 digits (so 999 at
		// most for parseInt), and runs doStuff on the key-up of either Enter key.
		if (app.prefs.miniPC().get()) {
			view.findViewById(R.id.txt_table_number).setFocusable(true);
			view.findViewById(R.id.txt_table_number).setFocusableInTouchMode(true);
			view.findViewById(R.id.txt_cutlery_number).setFocusable(true);
			view.findViewById(R.id.txt_cutlery_number).setFocusableInTouchMode(true);
			view.findViewById(R.id.grid_keypad).setVisibility(View.GONE);
			InputFilter[] lengthFilter = new InputFilter[1];
			lengthFilter[0] = new InputFilter.LengthFilter(3);
			((EditText) view.findViewById(R.id.txt_table_number)).setFilters(lengthFilter);
			((EditText) view.findViewById(R.id.txt_cutlery_number)).setFilters(lengthFilter);
			((EditText) view.findViewById(R.id.txt_table_number)).setInputType(InputType.TYPE_CLASS_NUMBER);
			((EditText) view.findViewById(R.id.txt_cutlery_number)).setInputType(InputType.TYPE_CLASS_NUMBER);

			view.findViewById(R.id.txt_table_number).setOnKeyListener((v, keyCode, event) -> {
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
					doStuff();
					return true;
				}
				return false;
			});

			view.findViewById(R.id.txt_cutlery_number).setOnKeyListener((v, keyCode, event) -> {
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
					doStuff();
					return true;
				}
				return false;
			});
		}



	}

	/**
	 * Same checks as the validate button, but step 1 posts TableSelected itself and sets dontPost
	 * before dismissing, so onDismiss does not post again.
	 */
	private void doStuff() {
		final View view = getView();
		if (step == 0) {
			String table_number = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
			if (!table_number.isEmpty()) {
				if (Integer.parseInt(table_number) != 0) {
					if (FragmentTables.isTableFree(app, currentOrders, table_number)) {
						view.findViewById(R.id.ll_info1).setSelected(false);
						view.findViewById(R.id.ll_info2).setSelected(true);
						step = 1;
						if (app.prefs.miniPC().get()) {
							view.findViewById(R.id.txt_cutlery_number).requestFocus();
						}
					} else {
						((EditText) view.findViewById(R.id.txt_table_number)).setText("");
						if (app.prefs.miniPC().get()) {
							view.findViewById(R.id.txt_table_number).requestFocus();
						}
					}
				}
			}
		} else {
			String strTable = ((EditText) view.findViewById(R.id.txt_table_number)).getText().toString();
			String strCutlery = ((EditText) view.findViewById(R.id.txt_cutlery_number)).getText().toString();
			int i = strCutlery.isEmpty() ? 0 : Integer.parseInt(strCutlery);
			if (i != 0) {
				int t = Integer.parseInt(strTable);
				Bus.post(new TableSelected(t, i));
				dontPost = true;
				dismiss();
			} else {
				view.findViewById(R.id.txt_cutlery_number).requestFocus();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A sticky registration delivers the last DataRefreshed at once, so currentOrders can be
		// set before the first validation.
		Bus.registerSticky(this);
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	public void onEventMainThread(Events.DataRefreshed event) {
		currentOrders = OrdersManager.sortOrders(event.orders, OrderStatus.COMMANDE_RECUE);
	}

	/**
	 * The child grid already announced its choice with its own event, so this dialog closes
	 * without posting.
	 */
	public void onEvent(FragmentTables.TableSelected event) {
		dontPost = true;
		dismiss();
	}

	/**
	 * Bus payload: table and cutlery counts, -1 and -1 for the bar, or nulls when dismissed
	 * without a choice.
	 */
	public static class TableSelected {
		public final Integer table;
		public final Integer cutlery;
		public TableSelected(Integer table, Integer cutlery) {
			this.table = table;
			this.cutlery = cutlery;
		}
	}
}
