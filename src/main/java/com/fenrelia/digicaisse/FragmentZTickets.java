/*
 * Lists the Z tickets of the current app closed within a one-day window and opens the tapped one
 * in a dialog. onCreate sets the window from today at 2:00 to tomorrow at 2:00, and
 * onActivityCreated installs the date selector and runs the first fetch. While the fragment is
 * started, each DateChangedEvent from the Bus moves both bounds to the chosen day and fetches
 * again.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterZTickets;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ZTicket;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.joda.time.MutableDateTime;

@EFragment(R.layout.fragment_ztickets)
public class FragmentZTickets extends Fragment {
    @ViewById
    protected ListView listZTickets;

    @ViewById
    protected View txtNoZTickets;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<ZTicket, Integer> zticketsDAO;

    @Bean
    protected AdapterZTickets adapterZTickets;

    private Application app;

    /**
     * Bounds of the query window, changed in place by onCreate and onEvent and read by fetch.
     */
    private final MutableDateTime from = new MutableDateTime();
    private final MutableDateTime to = new MutableDateTime();
    private View dateSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Application) getActivity();
        dateSelector = new DateSelector(app);

        from.setMinuteOfHour(0);
        from.setSecondOfMinute(0);
        from.setMillisOfSecond(0);
        // Joda throws IllegalArgumentException when 2:00 does not exist on that day, so the error
        // is reported and 3:00 is used instead. Only the hour is set, so at 01:30 on day D, from
        // becomes D 02:00.
        try{
            from.setHourOfDay(2);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            from.setHourOfDay(3);
        }
        to.setMinuteOfHour(0);
        to.setSecondOfMinute(0);
        to.setMillisOfSecond(0);
        // The day moves before the hour is set, so at any time on day D the window runs from D
        // 02:00 to D+1 02:00.
        to.addDays(1);
        try{
            to.setHourOfDay(2);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            to.setHourOfDay(3);
        }
    }

    @AfterViews
    protected void init() {
        listZTickets.setAdapter(adapterZTickets);
        listZTickets.setEmptyView(txtNoZTickets);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, Actionbar.EMPTY));
        fetch();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so date changes posted while stopped are not
        // received; the first fetch runs from onActivityCreated instead.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    @ItemClick(R.id.listZTickets)
    protected void showContent(ZTicket zticket) {
        Fragments.dialog(DialogZTicket_.builder().zticket(zticket).build(), "ZTicket");
    }

    private void fetch() {

        try {
            // Both bounds are inclusive, as in SQL BETWEEN, and are compared as epoch
            // milliseconds.
            List<ZTicket> ztickets = zticketsDAO.queryBuilder().where().eq("app", app.prefs.appId().get()).and()
                    .between("closed_at", from.getMillis(), to.getMillis()).query();
            adapterZTickets.setContent(ztickets);
        } catch (SQLException e) {
            adapterZTickets.setContent(null);
            e.printStackTrace();
        }
    }

    /**
     * The year and day change, and the hour is set again to 2:00, or 3:00 on a daylight-saving gap.
     */
    public void onEvent(DateSelector.DateChangedEvent event) {
        int year = event.time.getYear();
        int dayOfYear = event.time.getDayOfYear();
        // The year is set before the day of year so that day 366 is valid when the chosen year is
        // a leap year.
        from.setYear(year);
        from.setDayOfYear(dayOfYear);
        Utils.setStartHour(from);
        to.setYear(year);
        to.setDayOfYear(dayOfYear);
        // Adding a day after setting the day of year rolls over the year, e.g. day 365 of 2023
        // gives 2024-01-01.
        to.addDays(1);
        Utils.setStartHour(to);
        fetch();
    }
}
