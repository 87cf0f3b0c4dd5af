/*
 * start subscribes this instance to Bus, sticky events included, and stop unsubscribes it.
 */
package com.fenrelia.digicaisse;

public class BaseController
{
	public void start()
	{
		Bus.registerSticky(this);
	}
	
	public void stop()
	{
		Bus.unregister(this);
	}
}
