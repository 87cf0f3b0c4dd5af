/*
 * Runs the stock management screen. The user selects an item or menu in one of four ways: tapping
 * a category tile and then an item, tapping a menu tile directly, typing a filter and pressing
 * Enter, or scanning a barcode. Each selection sets itemId and duplicationMode and posts the
 * stored quantity to the stocks keypad over Bus. Keypad changes come back through onEvent and are
 * written to ItemStock for the selected key. The fragment listens to Bus between onStart and
 * onStop, and onStop saves the stock data.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrelia.digicaisse.adapters.AdapterCategories;
import com.fenrelia.digicaisse.adapters.AdapterCategories.Category;
import com.fenrelia.digicaisse.adapters.AdapterItems;
import com.fenrelia.digicaisse.database.ItemStock;
import com.fenrelia.digicaisse.models.StocksKeypad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class FragmentStocks extends Fragment {
	private Application app;
	private TextView txtTitle;
	/**
	 * Stock key of the current selection, either "item_<idItem>" or "menu_<idMenu>". It is null
	 * when nothing is selected, and onEvent writes nothing while it is null.
	 */
	private String itemId;
	/**
	 * Passed with itemId to every ItemStock call, so a stock entry is addressed by the key and
	 * this mode together.
	 */
	private int duplicationMode;

	@ViewById protected TextView txtName;

	private EditText editFilter;
	private View btnClearFilter;

	@Bean protected AdapterItems adapterItems;
	private GridLayout gridCategories;
	/**
	 * Text of the last filter. It is kept across instance state, and an empty value means the
	 * category grid is showing instead of search results.
	 */
	@InstanceState protected String filter = "";
	private final Handler handler = new Handler();

	/**
	 * Read once in onCreateView. It decides whether editFilter filters live or waits for a scanned
	 * code ended by Enter.
	 */
	private boolean barcodeScannerAttached;
	private View gridCategoriesScroll;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		app = (Application)getActivity();

		txtTitle = (TextView)View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Gestion de stocks");
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		final View fragmentView = inflater.inflate(R.layout.fragment_stocks, container, false);

		barcodeScannerAttached = app.prefs.barcodeScannerAttached().get();

		// When Data.menus is null, no view is wired and editFilter stays null, which is why
		// onResume checks it.
		if(Data.menus != null){
			adapterItems.dontHideNameSuffix();
			final GridView gridItems = (GridView)fragmentView.findViewById(R.id.gridItems);
			gridItems.setAdapter(adapterItems);
			gridItems.setOnItemClickListener(pickItem);
			gridItems.setEmptyView(fragmentView.findViewById(R.id.txtNothing));

			btnClearFilter = fragmentView.findViewById(R.id.btnClearFilter);

			editFilter = (EditText)fragmentView.findViewById(R.id.editFilter);

			if(barcodeScannerAttached) {
				editFilter.setHint("Scannez un code-barre");
			} else {
				// Live filtering is used only without a scanner; in barcode mode the text is read
				// only when Enter arrives.
				editFilter.addTextChangedListener(new TextWatcher(){
					@Override
					public void onTextChanged(final CharSequence c, final int start, final int before, final int count){
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after){
					}

					@Override
					public void afterTextChanged(final Editable editable){
						// filter still holds the previous text here, so this runs only on the
						// switch from empty to non-empty. For example, typing "c" into an empty
						// field hides the categories and shows the clear button once.
						if(filter.isEmpty()){
							btnClearFilter.setVisibility(View.VISIBLE);
							gridCategoriesScroll.setVisibility(View.GONE);
						}
						filter = editable.toString();
						if(!filter.isEmpty()){
							adapterItems.getFilter().filter(filter);
						}else{
							btnClearFilter.setVisibility(View.GONE);
							gridCategoriesScroll.setVisibility(View.VISIBLE);
							adapterItems.empty();
						}
					}
				});
			}

			editFilter.setOnKeyListener((view, keyCode, event) -> {
				if(event.getAction() != KeyEvent.ACTION_UP){
					return false;
				}
				// Key code 160 is handled the same as Enter. Only key-up events reach this point,
				// so each press is handled once.
				if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 160){
					if(barcodeScannerAttached) {
						String barcode = editFilter.getText().toString().trim();
						if(!barcode.isEmpty()){
							// Scans every item and compares "short_description" exactly with the
							// trimmed input; the first match wins. With no match the field is
							// still cleared, and the previous selection stays in place.
							for(JSONObject item : AdapterItems.allItems){
								try{
									String thisBarcode = item.getString("short_description");
									if(thisBarcode.equals(barcode)){
										txtName.setText(item.optString("name"));

										if (item.has("idItem")) {
											itemId = "item_" + item.getString("idItem");
										} else if (item.has("idMenu")) {
											itemId = "menu_" + item.getString("idMenu");
										}

										duplicationMode = item.optInt("duplication_mode");
										int quantityInStock = ItemStock.GET(itemId, duplicationMode);
										Bus.post(new StocksKeypad.Set(quantityInStock));
										break;
									}
								}catch(JSONException e){
									e.printStackTrace();
								}
							}

							// Clear search
							editFilter.setText("");
							// Focus is requested again after 100 ms so the next scan lands in the
							// field.
							handler.postDelayed(() -> editFilter.requestFocus(), 100);

							return true;
						}

					} else {
						// Without a scanner, Enter selects the first row of the current filtered
						// results, if there are any.
						if(editFilter.getText().toString().trim().length() != 0){
							if(adapterItems.getCount() > 0){
								JSONObject item = adapterItems.getItem(0);

								try {
									txtName.setText(item.optString("name"));

									if (item.has("idItem")) {
										itemId = "item_" + item.getString("idItem");
									} else if (item.has("idMenu")) {
										itemId = "menu_" + item.getString("idMenu");
									}

									duplicationMode = item.optInt("duplication_mode");
									int quantityInStock = ItemStock.GET(itemId, duplicationMode);
									Bus.post(new StocksKeypad.Set(quantityInStock));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Clear search
							editFilter.setText("");
							handler.postDelayed(() -> editFilter.requestFocus(), 100);

							return true;
						}
					}
					// Enter is consumed even when the field is empty.
					return true;
				}
				return false;
			});

			btnClearFilter.setOnClickListener(view -> {
				editFilter.setText("");
				// On mini PC or scanner setups the field keeps focus for input; otherwise focus
				// moves off the field and the keyboard is hidden.
				if(app.prefs.miniPC().get() || barcodeScannerAttached) editFilter.requestFocus(); else {
					getView().requestFocus();
					Utils.hideKeyboard(app);
				}
			});

			// The menusBefore preference decides whether menu categories and menus come before or
			// after item categories.
			List<Category> allCategories = new ArrayList<>();
			if(app.prefs.menusBefore().get()){
				if(Data.categoriesMenu.length() > 0) allCategories.addAll(sortByPosition(Data.categoriesMenu));
				if(Data.menus.length() > 0) allCategories.addAll(sortByPosition(Data.menus));
				if(Data.categories.length() > 0) allCategories.addAll(sortByPosition(Data.categories));
			}else{
				if(Data.categories.length() > 0) allCategories.addAll(sortByPosition(Data.categories));
				if(Data.categoriesMenu.length() > 0) allCategories.addAll(sortByPosition(Data.categoriesMenu));
				if(Data.menus.length() > 0) allCategories.addAll(sortByPosition(Data.menus));
			}

			final int numCategories = app.prefs.numRowCategories().get();

			gridCategoriesScroll = fragmentView.findViewById(R.id.gridCategoriesScroll);
			// Each row takes 72 dp, a 70 dp tile plus a 2 dp margin; for example, 3 rows give a
			// height of 216 dp.
			gridCategoriesScroll.getLayoutParams().height = Utils.dpToPx(app, numCategories * 72);

			gridCategories = (GridLayout)gridCategoriesScroll.findViewById(R.id.gridCategories);
			gridCategories.setRowCount(numCategories);
			int xPosition = 0;
			int yPosition = 0;
			// Tiles fill the grid column by column. With 3 rows they go to (x0,y0), (x0,y1),
			// (x0,y2), then (x1,y0), and so on.
			for(Category category : allCategories){
				final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.width = Utils.dpToPx(app, 150f);
				params.height = Utils.dpToPx(app, 70f);

				if(xPosition != 0){
					params.leftMargin = Utils.dpToPx(app, 2f);
				}
				// The last row gets no bottom margin, and the first column gets no left margin.
				if(yPosition != numCategories - 1){
					params.bottomMargin = Utils.dpToPx(app, 2f);
				}
				params.columnSpec = GridLayout.spec(xPosition, 1);
				params.rowSpec = GridLayout.spec(yPosition, 1);
				final View item = AdapterCategories.getView(category, gridCategories, inflater);
				item.setOnClickListener(onCategoryClick);
				gridCategories.addView(item, params);
				if(yPosition < numCategories - 1){
					yPosition++;
				}else{
					yPosition = 0;
					xPosition++;
				}
			}

			// Items images hack
			if(app.prefs.displayItemsImages().get()) {
				((GridView)fragmentView.findViewById(R.id.gridItems)).setNumColumns(4);
			} else {
				((GridView)fragmentView.findViewById(R.id.gridItems)).setNumColumns(5);
			}
		}

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
		// Prices are hidden, since this screen deals only with stock.
		adapterItems.hidePrice();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration is what routes StocksKeypad.ValueChanged to onEvent.
		Bus.register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(editFilter != null && (app.prefs.miniPC().get() || barcodeScannerAttached)) {
			editFilter.requestFocus();
		}
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		// Saves stock changes made on this screen when it leaves the foreground.
		ItemStock.SAVE();
		super.onStop();
	}

	/**
	 * Clears the name, the keypad and the selection before anything else, so a category tap never
	 * leaves a stale itemId.
	 */
	public final View.OnClickListener onCategoryClick = v -> {
		txtName.setText("");
		Bus.post(new StocksKeypad.Clear());
		itemId = null;

		final Category category = (Category)v.getTag(R.id.data);
		// The ITEM_CUSTOM tile only clears the selection.
		if(category != AdapterCategories.ITEM_CUSTOM){
			// Type 2 is a menu with no category, as built by sortByPosition, so the tap selects it
			// directly and its stock is loaded.
			if(category.type == 2){
				try{
					JSONObject item = Data.menus.getJSONObject(category.id);

					itemId = "menu_" + item.getString("idMenu");
					duplicationMode = item.optInt("duplication_mode");
					int quantityInStock = ItemStock.GET(itemId, duplicationMode);

					txtName.setText(item.optString("name"));
					Bus.post(new StocksKeypad.Set(quantityInStock));
				}catch(final JSONException e){
					e.printStackTrace();
				}
			}else{
				// Restores each other tile's own color, stored in its R.id.holder tag, and then
				// highlights the tapped tile.
				for(int i = 0; i < gridCategories.getChildCount(); i++){
					final View child = gridCategories.getChildAt(i);
					if(child != v){
						child.setBackgroundColor((Integer)child.getTag(R.id.holder));
					}
				}
				v.setBackgroundColor(AdapterCategories.ColorSelected);
				try{
					final JSONObject[] items;
					// Type 1 is a menu category, whose entries come from Data.menus; type 0 draws
					// from Data.items.
					if(category.type == 1){
						items = AdapterItems.sortByPosition(Data.menus, Data.categoriesMenu.getJSONObject(category.id).getJSONArray("items"));
					}else{
						items = AdapterItems.sortByPosition(Data.items, Data.categories.getJSONObject(category.id).getJSONArray("items"));
					}
					adapterItems.setItems(items);
				}catch(final JSONException e){
					e.printStackTrace();
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener pickItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
			JSONObject item = (JSONObject)v.getTag(R.id.data);

			txtName.setText(item.optString("name"));

			// Without loaded stock data, no selection is made and only the name is shown.
			if(ItemStock.DATA == null) {
				Popup.toast("Une erreur s'est produite. Merci de relancer l'applicaiton.");
			} else {
				try {
					if (item.has("idItem")) {
						itemId = "item_" + item.getString("idItem");
					} else if (item.has("idMenu")) {
						itemId = "menu_" + item.getString("idMenu");
					}

					duplicationMode = item.optInt("duplication_mode");
					int quantityInStock = ItemStock.GET(itemId, duplicationMode);

					Bus.post(new StocksKeypad.Set(quantityInStock));
				} catch (JSONException e) {
					e.printStackTrace();
					// On a JSON failure the selection is dropped, so keypad edits cannot be
					// written to a half-set key.
					itemId = null;
					Bus.post(new StocksKeypad.Clear());
				}
			}
		}
	};

	/**
	 * Skips entries with "display" set to false and entries that cannot be read, then sorts the
	 * rest with categoriesComparator. A menu with a null or missing idCatmenu becomes type 2, a
	 * menu category becomes type 1 keyed by idCatmenu, and any other entry without idMenu becomes
	 * type 0 keyed by idCat. A menu that has a category is dropped.
	 */
	public static List<Category> sortByPosition(final JSONObject data){
		final List<JSONObject> items = new ArrayList<>();
		for(final Iterator<String> it = data.keys(); it.hasNext(); ){
			final String id = it.next();
			try{
				final JSONObject item = data.getJSONObject(id);
				if(item.optBoolean("display", true)){
					items.add(item);
				}
			}catch(final JSONException e){
				// ignore
			}
		}
		Collections.sort(items, AdapterItems.categoriesComparator);
		final List<Category> categories = new ArrayList<>();
		for(final JSONObject item : items){
			// Stays null when the key is absent, which keeps "no color" apart from a color value
			// of 0.
			Integer color = null;
			if(item.has("color")){
				color = item.optInt("color");
			}
			final boolean isMenuWithoutCategory = item.has("idMenu") && item.isNull("idCatmenu");
			if(isMenuWithoutCategory){
				categories.add(new Category(2, item.optString("name"), item.optString("idMenu"), color));
			}else if(!item.has("idMenu")){
				final boolean isCatMenu = item.has("idCatmenu");
				final String id;
				if(isCatMenu){
					id = item.optString("idCatmenu");
				}else{
					id = item.optString("idCat");
				}
				categories.add(new Category(isCatMenu ? 1 : 0, item.optString("name"), id, color));
			}
		}
		return categories;
	}

	/**
	 * Keypad values arrive only while the fragment is registered. Setting the value to
	 * ItemStock.INFINITY removes the entry, and any other value is stored for itemId and
	 * duplicationMode.
	 */
	public void onEvent(StocksKeypad.ValueChanged event) {
		if(itemId != null) {
			int quantity = event.value;

			if(quantity == ItemStock.INFINITY) {
				ItemStock.REMOVE(itemId, duplicationMode);
			} else {
				ItemStock.PUT(itemId, duplicationMode, event.value);
			}

			// Redraws the item grid so the changed stock shows at once.
			adapterItems.notifyDataSetChanged();
		}
	}

}
