/*
 * Runnable that pops the given FragmentOrder off the back stack when run, used as the logout
 * confirmation action.
 */
package com.fenrelia.digicaisse;

final class FragmentOrderPopBackTask implements Runnable
{
	private final FragmentOrder fragment;

	private FragmentOrderPopBackTask(final FragmentOrder fragment)
	{
		this.fragment = fragment;
	}

	public static Runnable create(final FragmentOrder fragment)
	{
		return new FragmentOrderPopBackTask(fragment);
	}

	@Override
	public void run()
	{
		fragment.popBackStack();
	}
}
