/*
 * Contract for an object that hands out its Actionbar instance.
 */
package com.fenrelia.digicaisse;

public interface IActionbar {

	Actionbar getActionbar();
}
