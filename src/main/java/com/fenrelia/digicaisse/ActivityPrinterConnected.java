/*
 * Reacts to a USB device handed in the launch intent by building a "guid:vendor/product" key for
 * it. If that key is already saved as the kitchen or bar printer on a USB connection, it goes
 * straight on. Otherwise a dialog asks where the printer sits, and the key is stored in
 * preferences and in static fields of PrinterHelper and ItemSimple. Every path that goes on opens
 * Application_ when FragmentCRM.allClients is set, or SplashScreen_ when it is not, and then
 * finishes this activity.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenrelia.digicaisse.basket.ItemSimple;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

// Cette activité démarre suite à une connection d'imprimante USB à la tablette

@EActivity(R.layout.activity_printer_connected)
public class ActivityPrinterConnected extends Activity
{
	/**
	 * Settings preferences injected by AndroidAnnotations before init runs.
	 */
	@Pref
	public Settings_ prefs;

	@AfterViews protected void init()
	{
		Popup.init(this);
		// Null when the intent carries no device; then nothing is done and the activity stays open
		// on its layout.
		UsbDevice currentDevice = (UsbDevice) getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);

		if(currentDevice != null)
		{
			// For example vendor 1208 and product 514 give "guid:1208/514", the same string that
			// is saved below, so a later plug-in of that device matches.
			final String guid = "guid:"+currentDevice.getVendorId()+"/"+currentDevice.getProductId();
			String guidKitchen = prefs.defaultKitchenUsbDevice().get();
			String guidBar = prefs.barUsbDevice().get();
			
			// The connection type and the saved key must both match, so a device saved for the bar
			// while the bar is set to another connection type still brings up the dialog.
			if( (prefs.defaultKitchenConnexion().get().equals("USB") && guidKitchen.equals(guid)) || (prefs.barConnexion().get().equals("USB") && guidBar.equals(guid)) )
			{
				if(FragmentCRM.allClients != null)
					Application_.intent(this).start();
				else
					SplashScreen_.intent(this).start();
				
				// Finishing removes this screen from the back stack once the next screen is
				// launched.
				finish();
			}
			else
			{
				// Positive "Caisse" stores the device as the bar printer, negative "Cuisine" as
				// the default kitchen printer, and neutral stores it as both. Cancelling the
				// dialog saves nothing and leaves this activity open.
				AlertDialog ad = new AlertDialog.Builder(ActivityPrinterConnected.this).create();  
				ad.setTitle("Imprimante détectée");
				ad.setMessage("Merci d'indiquer l'emplacement de l'imprimante:");  
				ad.setButton(AlertDialog.BUTTON_POSITIVE,  "Caisse", new DialogInterface.OnClickListener() { 
					@Override public void onClick(DialogInterface dialog, int which) 
					{  
						prefs.barUsbDevice().put(guid);
		  				prefs.barConnexion().put("USB");
		  				// The bar IP field gets the USB key too, and the static copies are set
		  				// beside the stored preference.
		  				PrinterHelper.barIP = guid;
		  				PrinterHelper.barUsbDevice = guid;
		  				if(FragmentCRM.allClients != null)
		  					Application_.intent(ActivityPrinterConnected.this).start();
		  				else
		  					SplashScreen_.intent(ActivityPrinterConnected.this).start();

		  				finish();
						return;  
					} 
				});   
				ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cuisine", new DialogInterface.OnClickListener() { 
					@Override public void onClick(DialogInterface dialog, int which) 
					{  
						prefs.defaultKitchenUsbDevice().put(guid);
		  				prefs.defaultKitchenConnexion().put("USB");
		  				PrinterHelper.defaultKitchenUsbDevice = guid;
		  				ItemSimple.DEFAUKT_KITCHEN_IP = guid;
		  				if(FragmentCRM.allClients != null)
		  					Application_.intent(ActivityPrinterConnected.this).start();
		  				else
		  					SplashScreen_.intent(ActivityPrinterConnected.this).start();

		  				finish();
						return;  
					} 
				}); 
				ad.setButton(AlertDialog.BUTTON_NEUTRAL, "Caisse + Cuisine", new DialogInterface.OnClickListener() { 
					@Override public void onClick(DialogInterface dialog, int which) 
					{  
						prefs.barUsbDevice().put(guid);
		  				prefs.barConnexion().put("USB");
		  				PrinterHelper.barIP = guid;
		  				PrinterHelper.barUsbDevice = guid;
						prefs.defaultKitchenUsbDevice().put(guid);
						prefs.defaultKitchenConnexion().put("USB");
						PrinterHelper.defaultKitchenUsbDevice = guid;
						ItemSimple.DEFAUKT_KITCHEN_IP = guid;
		  				if(FragmentCRM.allClients != null)
		  					Application_.intent(ActivityPrinterConnected.this).start();
		  				else
		  					SplashScreen_.intent(ActivityPrinterConnected.this).start();

		  				finish();
						return;  
					} 
				}); 
				ad.show();
			}
		}
	}
}
