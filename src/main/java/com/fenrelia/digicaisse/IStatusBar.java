/*
 * Activities implementing this get their status bar hidden by Fragments.add before each
 * transaction.
 */
package com.fenrelia.digicaisse;

public interface IStatusBar {

	FragmentStatusbar getStatusBar();
}
