/*
 * Loads every employee from the database on a background thread, then hands the list to the
 * adapter and shows it in the master pane on the UI thread. The loader blocks on a shared lock
 * until notifyListClientsInjected reports that the views are bound, so init never runs before the
 * views exist, whichever of the two steps finishes first.
 */
package com.fenrelia.digicaisse.settings;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.MasterDetailFragment;
import com.fenrelia.digicaisse.adapters.AdapterEmployees;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;

@EFragment
public class FragmentEmployees extends MasterDetailFragment {

	private static final String TAG = "Employees";
	
	/**
	 * Written by the background loader and read by init on the UI thread.
	 */
	private List<Employee> employees;
	
	private final Object lock = new Object();
	
	/**
	 * Guarded by lock and set only once, when the views are bound.
	 */
	private boolean viewsCreated = false;
	
	@Bean protected AdapterEmployees adapterEmployees;

	@OrmLiteDao(helper = DBHelper.class) protected Dao<Employee, Integer> userDAO;

	@AfterInject
	@Background
	protected void loadUsersFromDatabase() {
		try {
			employees = userDAO.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed query falls back to an empty list, so the empty-list message is shown
			// instead.
			employees = new ArrayList<Employee>();
		}
		synchronized(lock) {
			while (!viewsCreated) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns without calling init, so the list is
					// not displayed.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		init();
	}

	@AfterViews
	protected void notifyListClientsInjected() {
		synchronized(lock) {
			viewsCreated = true;
			lock.notify();
		}
	}	
	
	@UiThread
	protected void init() {
		adapterEmployees.setClients(employees);
		loadListInMaster(TAG, adapterEmployees, "Pas d'utilisateurs");
	}
}
