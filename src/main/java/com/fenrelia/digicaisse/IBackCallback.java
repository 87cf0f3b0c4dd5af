/*
 * Contract for receiving a back press and answering with a boolean.
 */
package com.fenrelia.digicaisse;

public interface IBackCallback {

	boolean onBackPressed();
}
