/*
 * Shows the restaurant tickets recorded for one selected day: a list of single tickets, a summary
 * of four per-type rows, the ticket count and total amount, and whether the day's batch is
 * archived. fetch clears the selection and shows the loading views, then fetchRunnable queries
 * tickets and batches keyed by the day's start in epoch seconds and passes the results to
 * updateData on the UI thread. Date changes and Refresh events from Bus run fetch again. A tapped
 * row sets tr, which edit and delete then act on.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterTR;
import com.fenrelia.digicaisse.adapters.AdapterTR2;
import com.fenrelia.digicaisse.adapters.AdapterTR2.Entry;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketResto;
import com.fenrelia.digicaisse.database.TicketRestoBatch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EFragment(R.layout.fragment_ticket_resto)
public class FragmentTicketResto extends Fragment
{
	/**
	 * Child indices in vaLoadingTr and vaLoadingTr2: the loading view and the data view.
	 */
	public static final int	LOADING	= 0;
	public static final int	DATA	= 1;
	
	@OrmLiteDao(helper=DBHelper.class)
	protected Dao<TicketResto, Integer> trDAO;
	@OrmLiteDao(helper=DBHelper.class)
	protected Dao<TicketRestoBatch, Integer> batchDAO;
	
	/**
	 * Column indices into each row of the summary table that calculateTR2 builds.
	 */
	private static final int		QUANTITY	= 0;
	private static final int		AMOUNT		= 1;
	
	/**
	 * Selected day, always truncated to local midnight; its epoch seconds, cast to int, are the
	 * key matched against date_created and the batch date column.
	 */
	private          DateTime		date;
	private          Application	app;
	private          View			dateSelector;
	/**
	 * Ticket tapped in listTr; null means nothing is selected, and edit and delete then do
	 * nothing.
	 */
	private          TicketResto	tr;
	/**
	 * Filled by fetchRunnable and changed in place by delete, so the header labels stay current
	 * without a refetch.
	 */
	private          int			numTr;
	private          long			totalPrice;
	private          List<TicketResto> trList;
	
	@ViewById protected ListView		listTr;
	@ViewById protected ListView		listTr2;
	@ViewById protected View			txtNoTr;
	@ViewById protected View			txtNoTr2;
	@ViewById protected View			btnEdit;
	@ViewById protected View			btnDelete;
	@ViewById protected TextView		txtNumTr;
	@ViewById protected TextView		txtTotalPrice;
	@ViewById protected ViewAnimator	vaLoadingTr;
	@ViewById protected ViewAnimator	vaLoadingTr2;
	@ViewById protected View			txtIsArchived;
	
	@Bean protected AdapterTR			adapterTr;
	@Bean protected AdapterTR2			adapterTr2;
	
	
	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();
		dateSelector = new DateSelector(app);
		// Start of today in the default time zone, so the first fetch shows today's tickets.
		date = new DateTime().toLocalDate().toDateTimeAtStartOfDay();
	}
	
	@AfterViews protected void init()
	{
		listTr.setAdapter(adapterTr);
		listTr.setOnItemClickListener(pickTicketResto);
		listTr2.setAdapter(adapterTr2);
	}
	
	@Override public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, Actionbar.EMPTY));
		fetch();
	}
	
	@Override public void onStart()
	{
		super.onStart();
		// The onEvent handlers receive Bus events only between onStart and onStop.
		Bus.register(this);
	}
	
	@Override public void onStop()
	{
		Bus.unregister(this);
		super.onStop();
	}
	
	private void fetch()
	{
		// Drops the selection and dims edit and delete to 0.6 alpha, since the list is about to be
		// replaced.
		tr = null;
		btnEdit.setAlpha(0.6f);
		btnDelete.setAlpha(0.6f);
		if (vaLoadingTr.getDisplayedChild() != LOADING)
		{
			vaLoadingTr.setDisplayedChild(LOADING);
		}
		if (vaLoadingTr2.getDisplayedChild() != LOADING)
		{
			vaLoadingTr2.setDisplayedChild(LOADING);
		}
		// updateData is @UiThread, so the views are switched back on the UI thread whatever thread
		// BackgroundTask runs the query on.
		BackgroundTask.execute(fetchRunnable);
	}
	
	private final Runnable fetchRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Milliseconds are divided by 1000 to match how rows are keyed, e.g.
					// 86,400,000 ms gives 86,400.
					trList = trDAO.queryForEq("date_created", (int) (date.getMillis()/1000));
					numTr = trList.size();
					totalPrice = 0;
					
					final List<Entry> trList2;
					
					if (!trList.isEmpty())
					{
						for (final TicketResto tr : trList)
						{
							totalPrice += tr.amount;
						}
						trList2 = calculateTR2(trList);
					}
					else
					{
						// No tickets gives an empty summary, so listTr2 falls back to its empty
						// view.
						trList2 = new ArrayList<Entry>(4);
					}
					
					boolean isArchived = false;
					
					final List<TicketRestoBatch> ticketRestoBatches = batchDAO.queryForEq("date", (int) (date.getMillis()/1000)); 
					if (!ticketRestoBatches.isEmpty())
					{
						// Only the first batch found for the day sets the archived flag; no batch
						// means not archived.
						isArchived = ticketRestoBatches.get(0).isArchived;
					}
					
					updateData(trList, trList2, isArchived);
				}
				catch (final SQLException e)
				{
					Crashlytics.logException(e);
					Crittercism.logHandledException(e);
					e.printStackTrace();
					// On a query failure both lists are shown empty with zero totals, so the
					// loading views still switch to the data views.
					trList = new ArrayList<TicketResto>();
					numTr = 0;
					totalPrice = 0;
					updateData(trList, new ArrayList<Entry>(4), false);
					Popup.toast("Erreur lors du chargement des tickets resto depuis la base de données");
				}
			}
		};
	
	
	/**
	 * Builds one Entry for each ticket type 1 to 4 with its count and formatted amount, including
	 * types with no tickets, so a non-empty input always gives four rows. Each tr.type must lie
	 * between 0 and 4 to index summary; type 0 is counted but never emitted. Example: type 1
	 * tickets for 800 and 900 and a type 3 ticket for 1000 give (1, 2, 1700), (2, 0, 0), (3, 1,
	 * 1000), (4, 0, 0), with amounts formatted by Price.
	 */
	private List<Entry> calculateTR2(final List<TicketResto> trList)
	{
		final List<Entry> trList2 = new ArrayList<Entry>(4);
		
		if (!trList.isEmpty())
		{
			// One row per ticket type: quantity and total amount
			final long[][] summary = new long[5][2];
			
			for (final TicketResto tr : trList)
			{
				summary[tr.type][QUANTITY]++;
				summary[tr.type][AMOUNT] += tr.amount;
			}
			
			for (int type=1; type<summary.length; type++)
			{
				final long[] row = summary[type];
				final String strType = TicketResto.getType(type);
				final String quantity = String.valueOf(row[QUANTITY]);
				final String amount = Price.formatWithSymbol2(row[AMOUNT]);
				
				trList2.add(new Entry(strType, quantity, amount));
			}
		}
		
		return trList2;
	}
	
	@UiThread protected void updateData(final List<TicketResto> trList, final List<Entry> trList2, final boolean isArchived)
	{
		adapterTr.setContent(trList);
		adapterTr2.setContent(trList2);
		txtNumTr.setText(String.valueOf(numTr));
		txtTotalPrice.setText(Price.formatWithSymbol2(totalPrice));
		if (vaLoadingTr.getDisplayedChild() != DATA)
		{
			vaLoadingTr.setDisplayedChild(DATA);
		}
		if (vaLoadingTr2.getDisplayedChild() != DATA)
		{
			vaLoadingTr2.setDisplayedChild(DATA);
		}
		
		// Empty views are attached only once data has arrived, after the animators have left the
		// loading child.
		listTr.setEmptyView(txtNoTr);
		listTr2.setEmptyView(txtNoTr2);
		
		// INVISIBLE rather than GONE keeps the label's layout space.
		txtIsArchived.setVisibility(isArchived ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void onEvent(final DateSelector.DateChangedEvent event)
	{
		final int year = event.time.getYear();
		final int dayOfYear = event.time.getDayOfYear();
		
		// Takes only the year and the day of year from the event and rebuilds local midnight, so
		// date stays aligned with the stored keys.
		date = new DateTime().withYear(year).withDayOfYear(dayOfYear).toLocalDate().toDateTimeAtStartOfDay();

		fetch();
	}
	
	private final AdapterView.OnItemClickListener pickTicketResto = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
			{
				// The row view carries its ticket under the R.id.data tag; full alpha marks edit
				// and delete as usable.
				tr = (TicketResto) view.getTag(R.id.data);
				btnEdit.setAlpha(1f);
				btnDelete.setAlpha(1f);
			}
		};
	
	@Click(R.id.btnEdit) protected void edit()
	{
		if (tr != null)
		{
			Fragments.dialog(DialogUpdateTr_.builder().tr(tr).date(date).build(), "UpdateTr");
		}
	}
	
	public void onEvent(final Events.Refresh event)
	{
		fetch();
	}
	
	@Click(R.id.btnDelete) protected void delete()
	{
		if (tr != null)
		{
			Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer ce ticket resto?", "Confirmer",
					"Annuler", new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// After the ticket row is removed, the day's batch found by the same
							// seconds key has its quantity and amount reduced by this ticket; if
							// no batch exists, only the ticket row is deleted.
							trDAO.delete(tr);
							
							final int timestamp = (int) (date.getMillis() / 1000);
							final TicketRestoBatch batch = batchDAO.queryBuilder().where().eq("date", timestamp).queryForFirst();
							if (batch != null) {
								batch.quantity--;
								batch.amount -= tr.amount;
								batchDAO.update(batch);
							}
							
							// Local counters and labels are adjusted in place instead of calling
							// fetch, and the selection is cleared at the end.
							adapterTr.remove(tr);
							numTr--;
							totalPrice -= tr.amount;
							
							txtNumTr.setText(String.valueOf(numTr));
							txtTotalPrice.setText(Price.formatWithSymbol2(totalPrice));
							
							btnEdit.setAlpha(0.6f);
							btnDelete.setAlpha(0.6f);
							
							final List<Entry> trList2 = calculateTR2(trList);
							adapterTr2.setContent(trList2);
							
							tr = null;
						}
						catch (final SQLException e)
						{
							Crashlytics.logException(e);
							Crittercism.logHandledException(e);
							Popup.toast("Erreur lors de la suppression du ticket resto de la base de données");
							e.printStackTrace();
						}
					}
				});
		}
	}
	
	@Click(R.id.btnWhatToPrint) protected void showDialogPrintSummary()
	{
		Fragments.dialog(new DialogPrintBatchSummary_(), "Summary");
	}
	
	@Click(R.id.btnAddTr) protected void showDialogAddTicketResto()
	{
		Fragments.dialog(DialogAddTr_.builder().date(date).build(), "AddTr");
	}
}
