/*
 * Shows the locally stored orders that still carry a credit, lets the user select some and enter
 * payments, then spreads those payments over the selected orders and saves them. A background
 * loader reads the database and waits on a lock until the UI thread has built the client spinner,
 * then posts init back through the handler. Selection lives as an "isSelected" flag inside each
 * order's JSON. totalToPayin tracks the selected credits minus the payments entered, and
 * offsetRemainingPrice turns the payment keypad on or off as that amount leaves or reaches zero.
 */
package com.fenrelia.digicaisse;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterCredit;
import com.fenrelia.digicaisse.adapters.AdapterPayment;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.models.PayinKeypad;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment( R.layout.fragment_credits )
public class FragmentCredits extends HardwareAcceleratedFragment
{
	@ViewById protected ViewAnimator viewAnimator;
	@ViewById protected View txtNoCredit;
	@ViewById protected ListView listCredits;
	@ViewById protected ListView listPayments;
	@ViewById protected TextView txtLeftToPayin;
	@ViewById protected TextView txtTotal;
	@ViewById protected CheckBox cbToggleAll;
	
	/**
	 * Injected DAO over the orders table; only rows whose credit column equals 1 are loaded.
	 */
	@OrmLiteDao( helper = DBHelper.class )
	protected Dao<DBEntryOrder, Integer> ordersDAO;

	@Bean protected AdapterCredit adapterOrders;
	@Bean protected AdapterPayment adapterPayment;
	
	/**
	 * Built in code rather than from the layout, so the background loader must wait until it
	 * exists before init can fill it.
	 */
	private Spinner spinClients;
	private Application app;
	
	/**
	 * Index of the ViewAnimator child that holds the lists, shown once init has run.
	 */
	final public static int ORDERS = 1;
	/**
	 * Sum of the selected orders' credits minus the payments already entered; only
	 * offsetRemainingPrice changes it, apart from the reset in validate.
	 */
	private long totalToPayin;
	private TextView txtTitle;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Assumes the host activity is an Application; any other host makes this cast throw.
		app = (Application) getActivity();
		txtTitle = (TextView) View.inflate( app, R.layout.actionbar_title, null );
		txtTitle.setText( "Crédits" );
	}

	/**
	 * Load the orders that still have a credit
	 */
	@AfterViews @Background
	protected void loadOrdersWithCredit()
	{
		final List<JSONObject> orders = new ArrayList<JSONObject>();
		final Set<String> clientsNames = new HashSet<String>();

		/**
		 * For each order with credit in the local DB
		 */
		CloseableIterator<DBEntryOrder> iterator = null;
		try
		{
			iterator = ordersDAO.queryBuilder().where().eq( "credit", 1 ).iterator();
			while ( iterator.hasNext() )
			{
				DBEntryOrder dbOrder = iterator.next();
				try
				{
					// The row's stored JSON text is parsed and given the row id and time, so
					// validate can look the row up again by "idCommande".
					JSONObject order = new JSONObject( dbOrder.order );
					order.put( "idCommande", dbOrder.id );
					order.put( "order_time", dbOrder.time );
					orders.add( order );

					/**
					 * Extract clients names
					 */
					JSONObject orderOrder = order.optJSONObject( "order" );
					JSONObject orderClientData = orderOrder.optJSONObject( "client_data" );
					if ( orderClientData != null )
					{
						String client = orderClientData.optString( "name" );
						// Names are trimmed before going into the set, so names that differ only
						// by surrounding spaces count as one client.
						clientsNames.add( client.trim() );
					}
				}
				catch ( JSONException e )
				{
					// do nothing, we can't do anything... skip the order
				}
			}
		}
		catch ( SQLException e )
		{
        	Crashlytics.logException( e );
    		Crittercism.logHandledException( e );
			e.printStackTrace();
		}
		finally
		{
			if ( iterator != null )
			{
				try
				{
					iterator.close();
				}
				catch ( SQLException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		// The array gets one extra slot, and toArray fills only the first n slots. The overlapping
		// arraycopy then shifts them right by one: {"A","B"} gives [A,B,null], then [A,A,B], then
		// the header fills slot 0. Name order follows HashSet iteration, which is not sorted.
		String[] uniqueClientsNames = clientsNames.toArray( new String[ clientsNames.size() + 1 ] );
		System.arraycopy( uniqueClientsNames, 0, uniqueClientsNames, 1, clientsNames.size() );
		uniqueClientsNames[ 0 ] = "Tous les clients";
		
		// Runs on a background thread while notifyBackgroundThread creates the spinner on the UI
		// thread. The while loop covers spurious wakeups, and it skips waiting entirely if the
		// notify already happened.
		synchronized ( lock )
		{
			while ( spinClients == null )
			{
				try
				{
					lock.wait();
				}
				catch ( InterruptedException e )
				{
					// do nothing
				}
			}
		}

		// A final copy so the anonymous Runnable can capture it.
		final String[] clientsNames_ = uniqueClientsNames;
		// The handler is created with the fragment, so this Runnable runs on that thread's looper,
		// 500 ms later.
		handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				init( orders, clientsNames_ );
			}
		}, 500 );
	}
	
	private final Object lock = new Object();
	/**
	 * Kept so that a second call to init can unregister the previous observer before registering a
	 * new one.
	 */
	private DataSetObserver ordersObserver;
	private final Handler handler = new Handler();
	
	@AfterViews
	protected void notifyBackgroundThread()
	{
		// This spinner is the one handed to the action bar in onActivityCreated.
		spinClients = new Spinner( app );
		spinClients.setOnItemSelectedListener( filterByClient );
		
		synchronized ( lock )
		{
			// Wakes the loader if it is already waiting on the lock.
			lock.notify();
		}
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		
		// The basket child fragment is added only when none is present, so recreating the view
		// does not stack a second one.
		if ( getChildFragmentManager().findFragmentById( R.id.fragmentBasket ) == null )
			getChildFragmentManager().beginTransaction().add( R.id.fragmentBasket, new FragmentBasketCredit_() ).commit();
	}

	/**
	 * Sets up the clients filter, the orders and the payments lists once the orders are loaded
	 */
	private void init( List<JSONObject> orders, String[] clientsNames )
	{
		/**
		 * Clients filter
		 */
		ArrayAdapter<String> adapterDeliveryGuysFilter = new ArrayAdapter<String>( app, R.layout.simple_spinner_item2, clientsNames );
		adapterDeliveryGuysFilter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		
		spinClients.setAdapter( adapterDeliveryGuysFilter );

		/**
		 * Orders
		 */
		if ( ordersObserver != null )
			adapterOrders.unregisterDataSetObserver( ordersObserver );
		// On every change to the orders adapter, including filtering and validate, the total and
		// the toggle-all box are recomputed.
		ordersObserver = new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				updateTotal();
				checkIfAllSelected();
				super.onChanged();
			}
		};
		adapterOrders.registerDataSetObserver( ordersObserver );
		
		listCredits.setAdapter( adapterOrders );
		listCredits.setEmptyView( txtNoCredit );
		listCredits.setOnItemClickListener( loadOrderInBasket );
		viewAnimator.setDisplayedChild( ORDERS );
		adapterOrders.setOrders( orders );
		
		/**
		 * Payments
		 */
		adapterPayment.displaySuperShortNames();
		listPayments.setAdapter( adapterPayment );

		/**
		 * Toggle button
		 */
		int id = Resources.getSystem().getIdentifier( "btn_check_holo_dark", "drawable", "android" );
		cbToggleAll.setButtonDrawable( id );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// Passes the home button, the title and the client spinner to the action bar through the
		// event bus.
		Bus.post( new Actionbar.Events.SetAll( app.btnGoHome, txtTitle, spinClients ) );
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The onEvent handlers below receive bus events only between onStart and onStop.
		Bus.register( this );
	}
	
	@Override
	public void onStop()
	{
		Bus.unregister( this );
		super.onStop();
	}

	/**
	 * Updates the total text view
	 */
	private void updateTotal()
	{
		// Sums the "credit" of every order passing the client filter, whether or not it is
		// selected.
		long total = 0;
		for ( JSONObject jsonOrder  : adapterOrders.filteredOrders )
		{
			final JSONObject orderOrder = jsonOrder.optJSONObject( "order" );
			final JSONObject orderPayments = orderOrder.optJSONObject( "payments" );
			if ( orderPayments != null )
			{
				total += Price.get( orderPayments, "credit" );
			}
		}
		
		txtTotal.setText( Price.formatWithSymbol2( total ) );
	}

	/**
	 * We can't pay more than necessary, prevent that from happening
	 */
	public void onEvent( PayinKeypad.AddPayment event )
	{
		// Clamps the entry to what is still owed. With totalToPayin 1500 and an entry of 2000, the
		// stored payment is 1500, the remaining amount drops to 0 and the keypad is deactivated.
		long value = event.value;
		
		if ( value > totalToPayin )
			value = totalToPayin;
		
		adapterPayment.add( event.payment.code, value );
		
		offsetRemainingPrice( - value );
	}
	
	@Click(R.id.btnValidate)
	protected void validate()
	{
		/**
		 * If there's something in the payment list
		 */
		if ( !adapterPayment.isEmpty() )
		{
			/**
			 * Total from the entered payments
			 */
			long cbPaid = 0;
			// Payments are grouped by type, and each group is spent across the selected orders in
			// turn.
			long cashPaid = 0;
			long trPaid = 0;
			long checkPaid = 0;
			
			for ( AdapterPayment.PaymentEntry paymentEntry : adapterPayment.payments )
			{
				switch ( Payment.get( paymentEntry.type ) )
				{
					case CREDIT_CARD:
						cbPaid += paymentEntry.value;
						break;

					case CASH:
						cashPaid += paymentEntry.value;
						break;

					case RESTO_TICKET:
						trPaid += paymentEntry.value;
						break;

					case CHEQUE:
						checkPaid += paymentEntry.value;
						break;
						
					// Other payment types are not distributed to any order.
					default:
						/**
						 * Other payment types are ignored
						 */
						break;
				}
			}
			
			/**
			 * The database entry that needs to be updated
			 */
			DBEntryOrder dbEntryOrder;

			// Walks every order, not just the filtered ones, in list order, so earlier orders are
			// settled first.
			for ( Iterator<JSONObject> iterator = adapterOrders.allOrders.iterator(); iterator.hasNext(); )
			{
				JSONObject jsonOrder = iterator.next();
				boolean isSelected = jsonOrder.optBoolean( "isSelected" );
				
				if ( ! isSelected )
					continue;
				
				try
				{
					// Fetches the row by the id added at load time.
					dbEntryOrder = ordersDAO.queryForId( jsonOrder.optInt( "idCommande" ) );
				
					try
					{
						final JSONObject orderOrder = jsonOrder.getJSONObject( "order" );
						final JSONObject orderPayments = orderOrder.getJSONObject( "payments" );
						if ( orderPayments != null )
						{
							long cb = Price.get( orderPayments, "cb" );
							long cash = Price.get( orderPayments, "cash" );
							long tr = Price.get( orderPayments, "tr" );
							long check = Price.get( orderPayments, "check" );
							// Payment types are applied in a fixed order: card, cash, ticket, then
							// cheque. Example: selected credits of 10 and 8 with card 12 and cash
							// 6. The first order takes 10 by card, leaving 2 of card. The second
							// order takes 2 by card and 6 by cash, so both reach zero.
							long credit = Price.get( orderPayments, "credit" );
							
							/**
							 * CB
							 */
							if ( credit > 0 && cbPaid > 0 )
							{
								if ( cbPaid <= credit )
								{
									cb += cbPaid;
									credit -= cbPaid;
									cbPaid = 0;
								}
								else
								{
									cb += credit;
									cbPaid -= credit;
									credit = 0;
								}
								orderPayments.put( "cb", Price.format( cb ) );
							}
							
							/**
							 * Cash
							 */
							if ( credit > 0 && cashPaid > 0 )
							{
								if ( cashPaid <= credit )
								{
									cash += cashPaid;
									credit -= cashPaid;
									cashPaid = 0;
								}
								else
								{
									cash += credit;
									cashPaid -= credit;
									credit = 0;
								}
								orderPayments.put( "cash", Price.format( cash ) );
							}
							
							/**
							 * TR
							 */
							if ( credit > 0 && trPaid > 0 )
							{
								if ( trPaid <= credit )
								{
									tr += trPaid;
									credit -= trPaid;
									trPaid = 0;
								}
								else
								{
									tr += credit;
									trPaid -= credit;
									credit = 0;
								}
								orderPayments.put( "tr", Price.format( tr ) );
							}
							
							
							/**
							 * Check
							 */
							if ( credit > 0 && checkPaid > 0 )
							{
								if ( checkPaid <= credit )
								{
									check += checkPaid;
									credit -= checkPaid;
									checkPaid = 0;
								}
								else
								{
									check += credit;
									checkPaid -= credit;
									credit = 0;
								}
								orderPayments.put( "check", Price.format( check ) );
							}
							
							/**
							 * Store the remaining credit
							 */
							orderPayments.put( "credit", Price.format( credit ) );
							
							/**
							 * If the order was totally paid
							 */
							if ( credit == 0 )
							{
								// Clearing the flag keeps the row out of the next load's credit
								// query. The order is then removed from allOrders through the
								// iterator, so it leaves the list.
								dbEntryOrder.credit = 0;
								
								/**
								 * Remove the order from the adapter
								 * so that it is not displayed
								 */
								jsonOrder.remove( "idCommande" );
								iterator.remove();
							}
							else
								jsonOrder.put( "isSelected", false );
							
							/**
							 * Update the database entry
							 */
							dbEntryOrder.order = jsonOrder.toString();
							ordersDAO.update( dbEntryOrder );
						}
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
					}
				}
				catch ( SQLException e )
				{
					e.printStackTrace();
				}
			}
			
			adapterOrders.notifyDataSetChanged();
			// Payment entries are cleared and the remaining amount reset, whatever was left
			// undistributed.
			adapterPayment.clear();
			totalToPayin = 0;
			txtLeftToPayin.setText( Price.ZERO );
			cbToggleAll.setChecked( false );
			
			// Hides the basket after validation.
			Bus.post( new FragmentBasket.HideEvent() );
		}
	}
	
	@ItemClick(R.id.listPayments)
	protected void removePayment( int position )
	{
		AdapterPayment.PaymentEntry payment = adapterPayment.remove( position );
		// The removed amount goes back to what is left to pay, which reactivates the keypad if it
		// was at zero.
		offsetRemainingPrice( payment.value );
	}

	/**
	 * valueOffset > 0 if remaining amount has been increased
	 * 
	 * valueOffset < 0 if remaining amount has been decreased
	 */
	private void offsetRemainingPrice( long valueOffset )
	{
		// The keypad is activated only when the amount rises from zero, and deactivated whenever
		// it lands exactly on zero.
		if ( totalToPayin == 0 && valueOffset > 0 )
			Bus.post( new PayinKeypad.Activate() );
		
		totalToPayin += valueOffset;
		txtLeftToPayin.setText( Price.formatWithSymbol2( totalToPayin ) );
		
		if ( totalToPayin == 0 )
			Bus.post( new PayinKeypad.Deactivate() );
	}

	@Click(R.id.cbToggleAll)
	protected void toggleAll()
	{
		// The click has already flipped the checkbox, so its state is the target state for every
		// visible order.
		final boolean shouldSelect = cbToggleAll.isChecked();
		
		for ( JSONObject jsonOrder : adapterOrders.filteredOrders )
		{
			boolean isSelected = jsonOrder.optBoolean( "isSelected" );
			if ( isSelected != shouldSelect )
			{
				try {
					jsonOrder.put( "isSelected", shouldSelect );
				} catch ( JSONException e ) {}

				final JSONObject orderOrder = jsonOrder.optJSONObject( "order" );
				final JSONObject orderPayments = orderOrder.optJSONObject( "payments" );
				if ( orderPayments != null )
				{
					long credit = Price.get( orderPayments, "credit" );
					// Only orders whose flag actually changes shift the remaining amount, so the
					// credit of an order already in the target state is never added twice.
					offsetRemainingPrice( shouldSelect ? credit : -credit );
				}
			}
		}
		
		// After deselecting, payments may exceed the credits still selected, so the surplus is
		// trimmed.
		if ( ! shouldSelect )
			removeExcessPayments();
		
		adapterOrders.notifyDataSetChanged();
	}
	
	/**
	 * OnItemClickListener
	 */
	private final AdapterView.OnItemClickListener loadOrderInBasket = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View v, int position, long id )
		{
			// forward the click to the row's checkbox
			final View cbSelected = v.findViewById( R.id.cbSelected );
			// Forwards the click so that tapping a row behaves like tapping its checkbox.
			cbSelected.performClick();
		}
	};
	
	public static class ToggleOrderEvent
	{
		public final JSONObject order;
		public ToggleOrderEvent( JSONObject order )
		{
			this.order = order;
		}
	}
	
	/**
	 * Treats the "isSelected" value in the event's JSON as the order's new state.
	 */
	public void onEvent( ToggleOrderEvent event )
	{
		Order order = Order.fromJSON( event.order );
		// Posted sticky, so subscribers that register later still receive the latest order.
		Bus.postSticky( new MrepEvents.SetOrder( order ) );
		
		boolean isSelected = event.order.optBoolean( "isSelected" );
		
		if ( order != null )
		{
			// A null order skips the offset and the trimming, but the toggle-all box is still
			// refreshed.
			offsetRemainingPrice( isSelected ? order.credit : - order.credit );
			
			/**
			 * If the order has been unselected
			 * we need to remove some payments
			 */
			if ( ! isSelected )
				removeExcessPayments();
		}
		
		checkIfAllSelected();
	}
	
	/**
	 * Runs when orders are unselected: payments above the selected orders' credits are removed.
	 */
	private void removeExcessPayments()
	{
		// Unlike the toggle, this total covers every selected order, including orders hidden by
		// the client filter.
		long totalToPayin_ = 0;
		
		/**
		 * Calculate total to payin
		 */
		for ( JSONObject jsonOrder : adapterOrders.allOrders )
		{
			boolean isOrderSelected = jsonOrder.optBoolean( "isSelected" );
			if ( isOrderSelected )
			{
				final JSONObject orderOrder = jsonOrder.optJSONObject( "order" );
				final JSONObject orderPayments = orderOrder.optJSONObject( "payments" );
				if ( orderPayments != null )
					totalToPayin_ += Price.get( orderPayments, "credit" );
			}
		}
		
		/**
		 * Calculate paid
		 */
		long paid = 0;
		for ( AdapterPayment.PaymentEntry payment : adapterPayment.payments )
			paid += payment.value;
		
		/**
		 * If we've already paid too much
		 * 
		 * we need to reduce the payments
		 */
		if ( paid > totalToPayin_ )
		{
			/**
			 * Remove payments in a last in, first out order
			 */
			for ( ListIterator<AdapterPayment.PaymentEntry> it = adapterPayment.payments.listIterator( adapterPayment.payments.size() ) ; it.hasPrevious() ; )
			{
				// Removes the newest payments first until the paid sum no longer exceeds the
				// target. With a target of 10 and payments [6,5,4], paid is 15: removing 4 leaves
				// 11, removing 5 leaves 6, then it stops. Each removed amount is added back to the
				// remaining amount.
				if ( paid <= totalToPayin_ )
					break;
				else
				{
					AdapterPayment.PaymentEntry payment = it.previous();
				
					paid -= payment.value;
					
					it.remove();
					
					offsetRemainingPrice( payment.value );
				}
			}
			
			adapterPayment.notifyDataSetChanged();
		}
		
		/**
		 * If the payments don't match the selected orders, re-enable the keypad
		 */
		if ( paid != totalToPayin_ )
			Bus.post( new PayinKeypad.Activate() );
	}
	
	private void checkIfAllSelected()
	{
		// Starts true, so an empty filtered list checks the toggle-all box.
		boolean isAllSelected = true;
		for ( JSONObject order : adapterOrders.filteredOrders )
		{
			if ( ! order.optBoolean( "isSelected" ) )
			{
				isAllSelected = false;
				break;
			}
		}
		
		cbToggleAll.setChecked( isAllSelected );
	}
	
	/**
	 * OnItemSelectedListener
	 */
	private final AdapterView.OnItemSelectedListener filterByClient = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
		{
			// Position 0 is the "Tous les clients" entry inserted at load time; filtering with
			// null clears the filter.
			if ( position == 0 )
				adapterOrders.getFilter().filter( null );
			else
			{
				// Filters by the exact trimmed client name and hides the basket.
				adapterOrders.getFilter().filter( (String) spinClients.getSelectedItem() );
				Bus.post( new FragmentBasket.HideEvent() );
			}
		}
		
		@Override
		public void onNothingSelected( AdapterView<?> parent )
		{
			// do nothing
		}
	};
}
