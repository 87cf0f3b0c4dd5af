/*
 * Login screen that restores the saved login and password and then starts a manifest sync by one
 * of three paths. If the typed credentials equal the stored ones, it syncs straight away, with no
 * network check of the password. Otherwise it posts the login and a SHA-1 hex hash of the password
 * to the host, and on success stores the app id and credentials, wipes local data and syncs. A
 * demo account path picks an app id and a raw preferences file by spinner position, replaces all
 * settings, clears stored orders and syncs. Event handlers either restore the login button or,
 * once sync completes, open Application_ and close this screen.
 */
package com.fenrelia.digicaisse;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.table.TableUtils;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.manifest2.ManifestManager;
import com.fenrelia.digicaisse.network.Network;
import com.fenrelia.digicaisse.network.NetworkActivity;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntArrayRes;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class ActivityLogin extends NetworkActivity
{
   /**
    * Delay of 5000 ms before checkTooLong runs; it is scheduled only on the local-credential path,
    * and only when critical files are already present.
    */
   private final static long MAX_WAITING_TIME = 5 * 1000;
   public final static int NOT_LOGGED_IN = -1;
   /**
    * Child indices of vaContactProgress: 0 shows the contact/login form and 1 shows the progress
    * view.
    */
   private final static int CONTACT = 0;
   private static final int PROGRESS = 1;

   @Pref
   protected Settings_ prefs;

   @ViewById
   protected TextView btnLogin;

   @ViewById
   protected EditText editLogin;
   @ViewById
   protected EditText editPassword;

   @ViewById
   public ViewAnimator vaContactProgress;

   /**
    * Indexed by the demo spinner position together with demoAccountsIds, so both arrays must
    * follow the order of R.array.demoAccounts or the wrong file or id is used.
    */
   @StringArrayRes
   protected String prefsFiles[];

   @IntArrayRes
   protected int demoAccountsIds[];

   @ViewById
   protected Spinner spinDemoAccounts;

   @Bean
   public ManifestManager manifestManager;

   NetworkHelper networkHelper;

   /**
    * Handle to the scheduled timeout; it stays null until a local-credential login with critical
    * files, and onEvent(SyncCompleted) cancels it.
    */
   private Future future;

   public ActivityLogin()
   {
      super(R.layout.activity_login);
   }

   /**
    * Each digest byte becomes two lowercase hex digits: adding 0x100 forces three digits and
    * substring(1) drops the leading 1, e.g. 0x0a gives 266, then "10a", then "0a", so a full hash
    * is 40 characters. On any exception the error is logged and whatever was built so far is
    * returned, possibly an empty string.
    */
   private static String hashSHA1(String password)
   {
      StringBuilder sb = new StringBuilder();
      try
      {
         MessageDigest md = MessageDigest.getInstance("SHA-1");
         byte[] result = md.digest(password.getBytes());
         for (byte b : result)
         {
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
         }
      }
      catch (Exception e)
      {
         Crashlytics.logException(e);
         Crittercism.logHandledException(e);
         e.printStackTrace();
      }
      return sb.toString();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Changes the default time zone for the whole process, not just this screen.
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
      Popup.init(this);
      networkHelper = new NetworkHelper(this);

      // Runs on every creation, so host, connexionType and useLocalWebservice are reset each time;
      // the offline check in login only applies when connexionType is 1, which holds only after
      // something later, such as an imported preferences file, changes it.
      prefs.edit().host().put(getString(R.string.host)).connexionType().put(2).useLocalWebservice().put(true).apply();

      String savedLogin = prefs.login().get();
      editLogin.setText(savedLogin);
      String savedLoginPassword = prefs.loginPassword().get();
      editPassword.setText(savedLoginPassword);

      // Quand on presse sur Enter
      editPassword.setOnEditorActionListener(( v, actionId, event) ->
      {
         // Any editor action on the password field, Enter included, triggers login, and returning
         // true consumes the event.
         btnLogin.performClick();
         return true;
      });

      vaContactProgress.setInAnimation(this, R.anim.slide_in_bottom);
      vaContactProgress.setOutAnimation(this, R.anim.slide_out_bottom);

      ArrayAdapter<CharSequence> adapterDemoAccounts = ArrayAdapter.createFromResource(this,
                                                                                       R.array.demoAccounts,
                                                                                       android.R.layout.simple_spinner_item);
      adapterDemoAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinDemoAccounts.setAdapter(adapterDemoAccounts);
      spinDemoAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {

         }

         @Override
         public void onNothingSelected(AdapterView<?> parent)
         {

         }
      });
   }

   private void importPrefs(String filename)
   {
      // The raw resource is looked up by name; an id of 0 means no such file, and then the current
      // settings are left untouched.
      int idPrefs = getResources().getIdentifier(filename, "raw", getPackageName());
      Log.msg("id du fichier prefs:", idPrefs);

      if (idPrefs != 0)
      {
         ObjectInputStream input = null;
         try
         {
            input = new ObjectInputStream(this.getResources().openRawResource(idPrefs));
            SharedPreferences.Editor prefEdit = prefs.getSharedPreferences().edit();
            // Existing settings are cleared in the same editor, so the clear and the copied values
            // only take effect together at apply; if reading fails first, nothing changes.
            prefEdit.clear();
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet())
            {
               Object v = entry.getValue();
               String key = entry.getKey();

               // Only Boolean, Float, Integer, Long and String values are copied; entries of any
               // other type are dropped without notice.
               if (v instanceof Boolean)
                  prefEdit.putBoolean(key, ((Boolean)v));
               else if (v instanceof Float)
                  prefEdit.putFloat(key, ((Float)v));
               else if (v instanceof Integer)
                  prefEdit.putInt(key, ((Integer)v));
               else if (v instanceof Long)
                  prefEdit.putLong(key, ((Long)v));
               else if (v instanceof String)
                  prefEdit.putString(key, ((String)v));
            }
            prefEdit.apply();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         finally
         {
            if (input != null)
            {
               try
               {
                  input.close();
               }
               catch (IOException e)
               {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   /**
    * Runs on a background thread, which is why the view switch below goes through runOnUiThread.
    */
   @Background
   @Click({ R.id.btnLoginDemoAccount })
   protected void loginDemoAccount()
   {
      int positionSelected = spinDemoAccounts.getSelectedItemPosition();
      prefs.appId().put(demoAccountsIds[positionSelected]);

      importPrefs(prefsFiles[positionSelected]);
      try
      {
         // Removes every stored DBEntryOrder row; an SQLException is only printed and the demo
         // setup continues.
         TableUtils.clearTable(DBHelper.getHelper(ActivityLogin.this).getConnectionSource(), DBEntryOrder.class);
      }
      catch (SQLException e)
      {
         e.printStackTrace();
      }
      runOnUiThread(() -> vaContactProgress.setDisplayedChild(PROGRESS));
      // Local application data and orders are wiped before sync, so the demo account starts from
      // nothing.
      manifestManager.deleteApplicationData();
      OrdersManager.clear(ActivityLogin.this);
      manifestManager.sync(networkHelper);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      manifestManager.register();

      Bus.registerSticky(this, 1);

      networkHelper.resume();
   }

   @Override
   public void onStop()
   {
      networkHelper.pause();

      Bus.unregister(this);

      manifestManager.unregister();
      super.onStop();
   }

   @Click({ R.id.btnLogin })
   protected void login()
   {
      Utils.hideKeyboard(this);
      if (verify())
      {
         // Blocks login only when connexionType is 1, the device is offline and no critical files
         // exist locally, because then neither sync nor local data can proceed.
         if (prefs.connexionType().get() == 1 && !Network.isOnline && !manifestManager.hasCriticalFiles())
         {
            Popup.toast("Veuillez vérifier votre connexion à Internet");
         }
         else
         {
            // Disable the button while logging in
            btnLogin.setAlpha(0.5f);
            // Disabled until DownloadsCompleted arrives or the server rejects the credentials.
            btnLogin.setClickable(false);
            String login = editLogin.getText().toString().trim();
            String password = editPassword.getText().toString().trim();

            // Compared with the trimmed values stored after the last successful server login, so a
            // match skips authentication and syncs directly.
            if (login.equals(prefs.login().get()) && password.equals(prefs.loginPassword().get()))
            {
               runOnUiThread(() -> vaContactProgress.setDisplayedChild(PROGRESS));

               if (manifestManager.hasCriticalFiles())
               {
                  // Calling shutdown right after scheduling still lets the pending delayed task
                  // run, because by default a ScheduledThreadPoolExecutor runs existing delayed
                  // tasks after shutdown; it only ends the thread once that task is done.
                  ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                  future = executor.schedule(checkTooLong, MAX_WAITING_TIME, TimeUnit.MILLISECONDS);
                  executor.shutdown();
               }

               manifestManager.sync(networkHelper);
            }
            else
            {
               JSONObject data = new JSONObject();
               // A JSONException is ignored, so the request is still sent with whatever fields
               // were added.
               try
               {
                  data.put("login", login);
                  data.put("pass", hashSHA1(password));
               }
               catch (JSONException e)
               {
               }
               String url = prefs.host().get() + getString(R.string.path_authentification);
               networkHelper.addNetworkRequest("POST", url, data.toString(), 1500, onLogedIn);
            }
         }
      }

   }

   /**
    * On success it stores idApp and the trimmed credentials, so the next login with the same pair
    * takes the local path. It then wipes local data and orders before syncing because the account
    * may differ. If idApp is missing, the remaining steps are skipped but true is still returned.
    */
   private final NetworkHelper.Callback onLogedIn = new NetworkHelper.Callback()
   {
      @Override
      public boolean onSuccess(JSONObject data)
      {
         try
         {
            prefs.appId().put(data.getInt("idApp"));
            String login = editLogin.getText().toString().trim();
            String password = editPassword.getText().toString().trim();
            prefs.login().put(login);
            prefs.loginPassword().put(password);

            runOnUiThread(() -> vaContactProgress.setDisplayedChild(PROGRESS));

            manifestManager.deleteApplicationData();
            OrdersManager.clear(ActivityLogin.this);
            manifestManager.sync(networkHelper);
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
         return true;
      }

      @Override
      public String onGetErrorMessage(int responseCode)
      {
         // The button is re-enabled on the UI thread because this callback may be called on
         // another thread.
         runOnUiThread(() ->
         {
            // We re-set the normal states
            btnLogin.setAlpha(1f);
            btnLogin.setClickable(true);
         });
         return "Le couple login/mot de passe est incorrect.";
      }
   };

   private boolean verify()
   {
      return Utils.checkIsFilled(editLogin) && Utils.checkIsFilled(editPassword);
   }

   @Background
   protected void checkReachability(String hostName)
   {
      boolean reachable = Network.checkReachability(hostName);
      if (!reachable)
      {
         Popup.dialog("Serveur",
                      "Attention, la tentative de connexion au serveur a échoué. Veuillez vérifier que l'adresse IP est correcte et que le serveur est accessible.");
      }
   }

   private final Runnable checkTooLong = () ->
   {
      // Critical files are checked again when the delay expires. The dialog's action drops pending
      // network requests and popups and opens Application_ with local data, without waiting for
      // the sync.
      if (manifestManager.hasCriticalFiles())
      {
         Popup.dialog("Temps d'attente",
                      "Le serveur met trop de temps à répondre, voulez-vous continuer avec les données locales?",
                      "Oui", "Attendre", () ->
         {
            networkHelper.clear();
            Popup.clear();
            Application_.intent(this).start();
            finish();
         });
      }
   };

   /**
    * Restores the button and switches back to the form (child 0) so the user can try again.
    */
   public void onEventMainThread(Events.DownloadsCompleted event)
   {
      // We re-set the normal states
      btnLogin.setAlpha(1f);
      btnLogin.setClickable(true);
      vaContactProgress.setDisplayedChild(CONTACT);
   }

   public void onEvent(Events.SyncCompleted event)
   {
      // Cancelling the timeout keeps the local-data dialog from appearing after this screen has
      // closed; future is null when no timeout was scheduled.
      if (future != null)
      {
         future.cancel(true);
      }
      Popup.clear();
      Application_.intent(this).start();
      finish();
   }
}
