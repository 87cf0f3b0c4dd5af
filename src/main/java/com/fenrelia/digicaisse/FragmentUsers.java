/*
 * Edits employee accounts through a list of stored employees and a form holding a name, a user
 * type, an access code typed on a child keypad fragment, and six permission checkboxes. Loading
 * runs on a background thread right after injection and blocks on lock until the views exist; init
 * then fills the list and spinner on the UI thread. Tapping a user loads it into the form for
 * update, and btnNewUser clears the form for creation. save and delete write through userDAO and
 * mirror changes into the adapter and, for the user named in State, into State. The access code
 * arrives through Keypad2.ValueChanged events on Bus.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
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
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EFragment(R.layout.fragment_users)
public class FragmentUsers extends Fragment
{
	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Employee, Integer> userDAO;

	@ViewById
	protected ListView listUsers;
	@ViewById
	protected View txtNoUsers;
	@ViewById
	protected ViewAnimator viewAnimator;
	@ViewById
	protected ScrollView scroller;
	@ViewById
	protected TextView editName;
	@ViewById
	protected TextView btnSave;
	@ViewById
	protected View btnDelete;
	@ViewById
	protected View llTruc;
	@ViewById
	protected Spinner spinUserType;

	@ViewById
	protected CheckBox cbCanOpenCashDrawer;
	@ViewById
	protected CheckBox cbCanCancelOrder;
	@ViewById
	protected CheckBox cbCanPrintAgain;
	@ViewById
	protected CheckBox cbCanAddDiscount;
	@ViewById
	protected CheckBox cbCanUnlockAccess;
	@ViewById
	protected CheckBox cbCanRemoveItems;

	@Bean
	protected AdapterEmployees adapterUsers;

	@StringArrayRes
	protected String[] userTypes;

	/**
	 * Monitor shared by loadUsersFromDatabase, which waits on it, and notifyListClientsInjected,
	 * which wakes it once the views are injected.
	 */
	private final Object lock = new Object();

	private FragmentKeypad2 fragmentKeypad2;

	private List<Employee> employees;

	private TextView txtTitle;

	private Application app;

	/**
	 * Latest keypad value, updated by Keypad2.ValueChanged; save reads this field, not the keypad.
	 * Empty until the keypad reports a value.
	 */
	private String code = "";

	/**
	 * Employee open in the form; null means save creates a new user.
	 */
	private Employee employee;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();
		txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Utilisateurs");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Bus.register(this);
	}

	@Override
	public void onStop()
	{
		Bus.unregister(this);
		super.onStop();
	}

	@Background
	@AfterInject
	protected void loadUsersFromDatabase()
	{
		try
		{
			employees = userDAO.queryForAll();
		}
		catch (final SQLException e)
		{
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
			// A failed query leaves an empty list, which the spinner listener then treats as
			// having no manager yet.
			employees = new ArrayList<>();
		}

		// Wait until the views have been injected before filling the list
		synchronized (lock)
		{
			// Testing listUsers in a loop covers both orders: if the views were injected before
			// this thread arrives, it never waits, so a notify sent earlier is not needed. An
			// interrupt only repeats the test.
			while (listUsers == null)
			{
				try
				{
					lock.wait();
				}
				catch (final InterruptedException ignored)
				{
				}
			}
		}
		init();
	}

	@AfterViews
	protected void notifyListClientsInjected()
	{
		synchronized (lock)
		{
			// Wakes the loading thread; if that thread is not waiting yet, its null check lets it
			// pass without this notify.
			lock.notify();
		}
	}

	@UiThread
	protected void init()
	{
		adapterUsers.setClients(employees);

		listUsers.setEmptyView(txtNoUsers);
		listUsers.setAdapter(adapterUsers);
		listUsers.setOnItemClickListener(selectUser);

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item2, userTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinUserType.setAdapter(adapter);
		spinUserType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// With no employees stored, only position 0 may be picked, so the first account is
				// always created with that type.
				if (employees.isEmpty())
				{
					if (position != 0)
					{
						spinUserType.setSelection(0);
						Popup.dialog("Manager", "Vous devez d'abord créer un manager avant de pouvoir créer d'autres utilisateurs.");
					}
				}
				else
				{
					// Position 2 hides the code keypad, matching save, which skips the code checks
					// for that type; 0 is View.VISIBLE.
					app.findViewById(R.id.fragmentKeypad2).setVisibility(position == 2 ? View.GONE : 0);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}
		});
	}

	private final AdapterView.OnItemClickListener selectUser = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			// Loads the tapped user, read from the R.id.data tag, into the form in update mode;
			// the spinner index is the stored type.
			employee =  (Employee) view.getTag(R.id.data);
			llTruc.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.VISIBLE);
			btnSave.setText("Mettre à jour");
			spinUserType.setSelection(employee.type);
			editName.setText(employee.name);
			fragmentKeypad2.setText(employee.code);
			cbCanOpenCashDrawer.setChecked(employee.canOpenCashDrawer);
			cbCanUnlockAccess.setChecked(employee.canUnlockAccess);
			cbCanCancelOrder.setChecked(employee.canCancelOrder);
			cbCanAddDiscount.setChecked(employee.canAddDiscount);
			cbCanPrintAgain.setChecked(employee.canPrintAgain);
			cbCanRemoveItems.setChecked(employee.canRemoveItems);
			scroller.smoothScrollTo(0, 0);
		}
	};

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Reuses a keypad the child fragment manager already holds, such as one restored after
		// recreation, so a second keypad is not added to the same container.
		fragmentKeypad2 = (FragmentKeypad2) getChildFragmentManager().findFragmentById(R.id.fragmentKeypad2);
		if (fragmentKeypad2 == null) {
			fragmentKeypad2 = (FragmentKeypad2) FragmentKeypad2.newInstance("CODE D'ACCÈS", 6, app.prefs.miniPC().get());
			getChildFragmentManager().beginTransaction().add(R.id.fragmentKeypad2, fragmentKeypad2).commit();
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
	}

	@Click(R.id.btnNewUser)
	protected void newUser()
	{
		// A null employee puts save into create mode; delete is hidden because nothing stored is
		// selected.
		employee = null;
		llTruc.setVisibility(View.VISIBLE);
		btnDelete.setVisibility(View.GONE);
		btnSave.setText("Enregistrer le nouvel utilisateur");
		spinUserType.setSelection(0);
		editName.setText("");
		fragmentKeypad2.clear();
		scroller.smoothScrollTo(0, 0);
	}

	@Click(R.id.btnSave)
	protected void save()
	{
		final int type = spinUserType.getSelectedItemPosition();
		boolean success;

		// Type 2 needs no code, so both the length check and the uniqueness check are skipped.
		if (type != 2)
		{
			if (code.length() < 6)
			{
				Popup.toast("Veuillez entrer un code à 6 caractères.");
				return;
			}

			// The uniqueness query runs for new users and for edits that change the code, so
			// keeping one's own code never counts as a clash. Here success means the code is
			// already taken, and a failed count is treated as free.
			if (employee == null  ||   (!code.equals(employee.code)))
			{
				try
				{
					success = userDAO.queryBuilder().where().eq("code", code).countOf() != 0;
				}
				catch (final SQLException e)
				{
					Crashlytics.logException(e);
					Crittercism.logHandledException(e);
					success = false;
					e.printStackTrace();
				}

				if (success)
				{
					Popup.toast("Ce code est déjà pris.");
					return;
				}
			}
		}

		final String name = editName.getText().toString();

		try
		{
			if (employee == null)
			{
				// This local shadows the field, which stays null, so a failed create shows the
				// creation message below and a successful one leaves the form in create mode.
				final Employee employee = new Employee(name,
						code,
						type,
						cbCanOpenCashDrawer.isChecked(),
						cbCanUnlockAccess.isChecked(),
						cbCanCancelOrder.isChecked(),
						cbCanAddDiscount.isChecked(),
						cbCanPrintAgain.isChecked(),
						cbCanRemoveItems.isChecked());

				// create and update return the number of rows written, and anything but 1 counts
				// as failure.
				success = userDAO.create(employee) == 1;

				if (success)
				{
					// An empty list means this is the first account, so it becomes the current
					// user as admin, with its permissions.
					if (employees.isEmpty())
					{
						State.currentUserIsAdmin = true;
						State.currentUserName = name;
						State.currentUserCanOpenCashDrawer = employee.canOpenCashDrawer;
						State.currentUserCanUnlockAccess = employee.canUnlockAccess;
						State.currentUserCanCancelOrder = employee.canCancelOrder;
						State.currentUserCanAddDiscount = employee.canAddDiscount;
						State.currentUserCanPrintAgain = employee.canPrintAgain;
						State.currentUserCanRemoveItems = employee.canRemoveItems;
					}

					adapterUsers.add(employee);
				}
			}
			else
			{
				// Compared with the stored name before it is overwritten below, so editing the
				// user named in State, even with a rename, applies the new permissions to State at
				// once.
				if (State.currentUserName.equals(employee.name))
				{
					State.currentUserCanOpenCashDrawer = cbCanOpenCashDrawer.isChecked();
					State.currentUserCanUnlockAccess = cbCanUnlockAccess.isChecked();
					State.currentUserCanCancelOrder = cbCanCancelOrder.isChecked();
					State.currentUserCanAddDiscount = cbCanAddDiscount.isChecked();
					State.currentUserCanPrintAgain = cbCanPrintAgain.isChecked();
					State.currentUserCanRemoveItems = cbCanRemoveItems.isChecked();
				}

				employee.name = name;
				employee.code = code;
				employee.type = type;
				employee.canOpenCashDrawer = cbCanOpenCashDrawer.isChecked();
				employee.canUnlockAccess = cbCanUnlockAccess.isChecked();
				employee.canCancelOrder = cbCanCancelOrder.isChecked();
				employee.canAddDiscount = cbCanAddDiscount.isChecked();
				employee.canPrintAgain = cbCanPrintAgain.isChecked();
				employee.canRemoveItems = cbCanRemoveItems.isChecked();

				Log.msg("canRemoveItems", employee.canRemoveItems);

				success = userDAO.update(employee) == 1;
				if (success)
				{
					adapterUsers.notifyDataSetChanged();
				}
			}
		}
		catch (final SQLException e)
		{
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			success = false;
			e.printStackTrace();
		}

		if (success)
		{
			// On success the form is hidden; on failure it stays open with its values for another
			// try.
			llTruc.setVisibility(View.GONE);
		}
		else
		{
			if (employee == null)
			{
				Popup.toast("Erreur lors de la création de l'utilisateur");
			}
			else
			{
				Popup.toast("Erreur lors de la mise à jour de l'utilisateur");
			}
		}
	}

	@Click(R.id.btnDelete)
	protected void delete()
	{
		// Runs only after confirmation, on the employee last loaded by selectUser, since the
		// delete button is hidden in create mode.
		Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer cet utilisateur?", "Valider", "Annuler", new Runnable()
		{
			@Override
			public void run()
			{
				boolean success = false;
				try
				{
					success  = userDAO.delete(employee) == 1;
					if (success)
					{
						adapterUsers.remove(employee);
					}
				}
				catch (final SQLException e)
				{
					Crashlytics.logException(e);
					Crittercism.logHandledException(e);
					e.printStackTrace();
				}

				// The selection is cleared only when the row was actually deleted; on failure the
				// form stays open.
				if (success)
				{
					llTruc.setVisibility(View.GONE);
					employee = null;
				}
				else
				{
					Popup.toast("Erreur lors de la suppression de l'utilisateur");
				}
			}
		});
	}

	public void onEvent(final Keypad2.ValueChanged event)
	{
		code = event.newValue;
	}
}
