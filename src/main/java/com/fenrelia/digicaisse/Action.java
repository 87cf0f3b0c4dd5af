/*
 * Base for a runnable action that carries an error title and message to report if it fails.
 */
package com.fenrelia.digicaisse;

public abstract class Action{

    public final String errorTitle,errorMessage;

    protected Action(final String errorTitle, final String errorMessage){
        this.errorTitle   =   errorTitle;
        this.errorMessage   =   errorMessage;
    }

    public abstract void execute();

}
