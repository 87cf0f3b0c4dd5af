/*
 * Empty common base for the nested Clicked event classes that the buttons in this package post to
 * Bus.
 */
package com.fenrelia.digicaisse.models;

public abstract class ButtonClicked {
}
