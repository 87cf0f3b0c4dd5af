/*
 * Base activity that inflates the layout passed to its constructor, finds the status bar fragment,
 * and ties connectivity state to its lifecycle. onStart refreshes Network.isOnline and, unless the
 * useLocalWebservice preference is set, registers on Bus so that an online StatusChanged event
 * hides the status bar; onStop removes that registration under the same condition.
 */
package com.fenrelia.digicaisse.network;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.FragmentStatusbar;
import com.fenrelia.digicaisse.IStatusBar;
import com.fenrelia.digicaisse.R;

/**
 * Provides a way for doing network utilities in an activity.
 */
public class NetworkActivity
    extends Activity
    implements IStatusBar
{
    private final int layoutID;
    private FragmentStatusbar statusBar;
    private boolean useLocalWebservice;

    /**
     * Android creates activities through a no-argument constructor, so each subclass supplies one
     * that passes its layout here.
     */
    public NetworkActivity(int layoutID)
    {
        this.layoutID = layoutID;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(layoutID);
        
        statusBar = (FragmentStatusbar)getFragmentManager().findFragmentById(R.id.statusbar);

        // Check if app uses local or distant webservice.
        useLocalWebservice =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useLocalWebservice", false);

    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Refreshed on every start, so requests made from this screen see current connectivity.
        Network.isOnline = Network.isOnline(this);
        
        // useLocalWebservice is read once in onCreate, so onStart and onStop see the same value
        // and registration stays paired.
        if (!useLocalWebservice)
        {
            Bus.register(this);
        }
    }
    
    @Override
    protected void onStop()
    {
        if (!useLocalWebservice)
        {
            Bus.unregister(this);
        }

        super.onStop();
    }

    public void onEventMainThread(Network.StatusChanged event)
    {
        // Going offline changes nothing here; only a return online hides the bar.
        if (event.isOnline)
        {
            statusBar.hide();
        }
    }
    
    @Override
    public FragmentStatusbar getStatusBar() 
    {
        return statusBar;
    }
}
