/*
 * Runs fragment transactions in the R.id.main container of one activity, held weakly after init,
 * and shows and dismisses dialog fragments. Every push, replace and load variant funnels into one
 * of two add overloads: one uses the default open/close animators, the other takes four animator
 * ids. PUSH adds the new fragment and hides the current one so it stays underneath; REPLACE
 * removes it. All variants except load record the change on the back stack. The other methods read
 * wrActivity without a null check, so init must run before any of them except dismissOpenDialog.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.lang.ref.WeakReference;

public class Fragments {

	/**
	 * Set by init to the activity's package name followed by a dot.
	 */
	public static String PACKAGE;

	/**
	 * Weak so these statics do not keep a finished activity alive; once it is collected, calls
	 * skip their work.
	 */
	private static WeakReference<Activity> wrActivity;
	/**
	 * Last dialog actually shown by dialog, read only by dismissOpenDialog.
	 */
	private static WeakReference<DialogFragment> wrDialogFragment;

	/**
	 * Action codes for add: PUSH adds over the current fragment, REPLACE swaps it out.
	 */
	private static final int PUSH = 0;
	private static final int REPLACE = 1;

	private static final boolean ADD_TO_BACKSTACK = true;
	private static final boolean DONT_ADD_TO_BACKSTACK = false;

	/**
	 * Calling init again with another activity sends all later transactions to that activity.
	 */
	public static void init(Activity activity)	{
		PACKAGE = activity.getPackageName() + ".";
		wrActivity = new WeakReference<>(activity);
	}

	/**
	 * Builds the class name from the suffix, e.g. "ZTickets" gives
	 * com.fenrelia.digicaisse.FragmentZTickets; a suffix with no such class makes
	 * Fragment.instantiate throw. Returns null when the activity is gone, and add then does
	 * nothing.
	 */
	public static Fragment instantiate(String fragment) {
        Activity activity = wrActivity.get();
        if(activity == null)
            return null;
        else
        	return Fragment.instantiate(activity, "com.fenrelia.digicaisse.Fragment" + fragment);
	}

	/**
	 * Returns false only when popBackStack throws IllegalStateException; a missing or destroyed
	 * activity still yields true. The pop itself runs later, since popBackStack is asynchronous.
	 */
	public static boolean pop() {
		Activity activity = wrActivity.get();
        if(activity != null && !activity.isDestroyed())	{
            try {
                activity.getFragmentManager().popBackStack();
            } catch(IllegalStateException e) {
                return false;
            }
        }
        return true;
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE removes every back stack entry.
	 */
	public static void clear() {
        Activity activity = wrActivity.get();
        if(activity != null && !activity.isDestroyed())
            activity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private static void add(Fragment fragment, String tag, int action, boolean addToBackstack, int transition) {
        Activity activity = wrActivity.get();
        // A null fragment, e.g. from instantiate after the activity died, turns the call into a
        // no-op.
        if(activity == null || fragment == null || activity.isDestroyed())
            return;

        // The status bar is hidden and the keyboard closed before every navigation.
        if(activity instanceof IStatusBar)
            ((IStatusBar) activity).getStatusBar().hide();

        Utils.hideKeyboard(activity);

        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The four ids are enter and exit for this transaction, then pop enter and pop exit for
        // when the back stack reverses it.
        transaction.setCustomAnimations(R.animator.fragment_open_enter, R.animator.fragment_open_exit, R.animator.fragment_close_enter, R.animator.fragment_close_exit);

        if(action == PUSH) {
            transaction.add(R.id.main, fragment, tag);
            // The lookup runs before commit, so it finds the fragment now showing, not the one
            // being added; hiding rather than removing keeps it and its view for when the push is
            // popped.
            Fragment active = manager.findFragmentById(R.id.main);
            if(active != null)
                transaction.hide(active);
        }else {
            transaction.replace(R.id.main, fragment, tag);
        }

        // The tag also names the back stack entry; a null tag gives an unnamed entry.
        if(addToBackstack)
            transaction.addToBackStack(tag);
        // commit is asynchronous and throws IllegalStateException if the activity has already
        // saved its state.
        transaction.commit();
	}

    /**
     * Same steps as the private add, but with caller-supplied animators instead of the default
     * open/close set.
     */
    public static void add(Fragment fragment, String tag, int action, boolean addToBackstack, int inEntering, int inLeaving, int outEntering, int outLeaving) {
        Activity activity = wrActivity.get();
        if(activity == null || fragment == null || activity.isDestroyed())
            return;

        if(activity instanceof IStatusBar)
            ((IStatusBar) activity).getStatusBar().hide();

        Utils.hideKeyboard(activity);

        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.setCustomAnimations(inEntering, inLeaving, outEntering, outLeaving);

        if(action == PUSH) {
            transaction.add(R.id.main, fragment, tag);
            Fragment active = manager.findFragmentById(R.id.main);
            if(active != null)
                transaction.hide(active);
        }else {
            transaction.replace(R.id.main, fragment, tag);
        }

        if(addToBackstack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

	public static void load(String fragment) {
		// With no back stack entry, back cannot undo a load, and the hidden previous fragment
		// stays in the container.
		add(instantiate(fragment), null, PUSH, DONT_ADD_TO_BACKSTACK, 0);
	}


	public static void load(Fragment fragment, String tag) {
		add(fragment, tag, PUSH, DONT_ADD_TO_BACKSTACK, 0);
	}


	/**
	 * Fragment variants pass a null tag, so the fragment can only be found by container id.
	 */
	public static void push(Fragment fragment) {
		add(fragment, null, PUSH, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}


	public static void replace(Fragment fragment) {
		add(fragment, null, REPLACE, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}


	public static void pushWithoutTransition(Fragment fragment) {
		add(fragment, null, PUSH, ADD_TO_BACKSTACK, 0);
	}


	public static void replaceWithoutTransition(Fragment fragment) {
		add(fragment, null, REPLACE, ADD_TO_BACKSTACK, 0);
	}


	public static void pushWithFadeTransition(Fragment fragment) {
		add(fragment, null, PUSH, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}


	public static void replaceWithFadeTransition(Fragment fragment) {
		add(fragment, null, REPLACE, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}


	/**
	 * Only two ids are used: inEntering animates the new fragment in and inLeaving animates it out
	 * on back, while the hidden fragment gets 0, no animation, both ways.
	 */
	public static void pushWithCustomTransition(Fragment fragment, int inEntering, int inLeaving) {
		add(fragment, null, PUSH, ADD_TO_BACKSTACK, inEntering, 0, 0, inLeaving);
	}


	public static void replaceWithCustomTransition(Fragment fragment, int inEntering, int inLeaving, int outEntering, int outLeaving) {
		add(fragment, null, REPLACE, ADD_TO_BACKSTACK, inEntering, inLeaving, outEntering, outLeaving);
	}


	/**
	 * Forward uses slide_in_right and slide_out_left, and back uses slide_in_left and
	 * slide_out_right, so the motion reverses.
	 */
	public static void replaceWithLateralSlideTransition(Fragment fragment) {
		add(fragment, null, REPLACE, ADD_TO_BACKSTACK, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
	}


	public static void replaceWithVerticalSlideTransition(Fragment fragment) {
		add(fragment, null, REPLACE, ADD_TO_BACKSTACK, R.animator.slide_in_bottom, R.animator.slide_out_top, R.animator.slide_in_top, R.animator.slide_out_bottom);
	}


	/**
	 * Tagged variants let callers find the fragment later with findFragmentByTag and name its back
	 * stack entry.
	 */
	public static void push(Fragment fragment, String tag) {
		add(fragment, tag, PUSH, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}


	public static void replace(Fragment fragment, String tag) {
		add(fragment, tag, REPLACE, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}


	public static void pushWithoutTransition(Fragment fragment, String tag) {
		add(fragment, tag, PUSH, ADD_TO_BACKSTACK, 0);
	}


	public static void replaceWithoutTransition(Fragment fragment, String tag) {
		add(fragment, tag, REPLACE, ADD_TO_BACKSTACK, 0);
	}


	public static void pushWithFadeTransition(Fragment fragment, String tag) {
		add(fragment, tag, PUSH, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}


	public static void replaceWithFadeTransition(Fragment fragment, String tag) {
		add(fragment, tag, REPLACE, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}


	public static void pushWithCustomTransition(Fragment fragment, String tag, int inEntering, int inLeaving, int outEntering, int outLeaving) {
		add(fragment, tag, PUSH, ADD_TO_BACKSTACK, inEntering, inLeaving, outEntering, outLeaving);
	}


	public static void replaceWithCustomTransition(Fragment fragment, String tag, int inEntering, int inLeaving, int outEntering, int outLeaving) {
		add(fragment, tag, REPLACE, ADD_TO_BACKSTACK, inEntering, inLeaving, outEntering, outLeaving);
	}


	public static void replaceWithLateralSlideTransition(Fragment fragment, String tag) {
		add(fragment, tag, REPLACE, ADD_TO_BACKSTACK, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
	}


	public static void replaceWithVerticalSlideTransition(Fragment fragment, String tag) {
		add(fragment, tag, REPLACE, ADD_TO_BACKSTACK, R.animator.slide_in_bottom, R.animator.slide_out_top, R.animator.slide_in_top, R.animator.slide_out_bottom);
	}


	/**
	 * String variants use the suffix both to build the fragment and as its tag, e.g. "ZTickets" is
	 * tagged "ZTickets".
	 */
	public static void push(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, PUSH, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}


	public static void replace(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, REPLACE, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}


	public static void pushWithoutTransition(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, PUSH, ADD_TO_BACKSTACK, 0);
	}


	public static void replaceWithoutTransition(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, REPLACE, ADD_TO_BACKSTACK, 0);
	}


	public static void pushWithFadeTransition(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, PUSH, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}


	public static void replaceWithFadeTransition(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, REPLACE, ADD_TO_BACKSTACK, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}


	/**
	 * Same mapping as the Fragment variant: only the new fragment animates, in on push and out on
	 * back.
	 */
	public static void pushWithCustomTransition(String fragment, int inEntering, int inLeaving) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, PUSH, ADD_TO_BACKSTACK, inEntering, 0, 0, inLeaving);
	}


	public static void replaceWithCustomTransition(String fragment, int inEntering, int inLeaving, int outEntering, int outLeaving) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, REPLACE, ADD_TO_BACKSTACK, inEntering, inLeaving, outEntering, outLeaving);
	}


	public static void replaceWithLateralSlideTransition(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, REPLACE, ADD_TO_BACKSTACK, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
	}


	public static void replaceWithVerticalSlideTransition(String fragment) {
		Fragment instance = instantiate(fragment);
		add(instance, fragment, REPLACE, ADD_TO_BACKSTACK, R.animator.slide_in_bottom, R.animator.slide_out_top, R.animator.slide_in_top, R.animator.slide_out_bottom);
	}

	public static void dialog(DialogFragment fragment, String tag) {
        Activity activity = wrActivity.get();
		// When a fragment with this tag already exists, the new one is dropped and
		// wrDialogFragment keeps pointing at the earlier dialog.
		if(activity != null && !activity.isDestroyed())	{
            FragmentManager fragmentManager = activity.getFragmentManager();
            Fragment active = fragmentManager.findFragmentByTag(tag);

            // a dialog with this tag is already shown, e.g. after repeated clicks
            if(active == null){
                fragment.show(fragmentManager, tag);
                wrDialogFragment = new WeakReference<>(fragment);
            }
		}
	}
	
	/**
	 * Dismisses only the last dialog shown through dialog, and only while it is visible. Nothing
	 * happens if no dialog was shown or it was collected.
	 */
	public static void dismissOpenDialog() {
		
		if(wrDialogFragment == null)
			return;
		
		DialogFragment dialogFragment = wrDialogFragment.get();
		
		if(dialogFragment == null)
			return;

        if(dialogFragment.isVisible())
            dialogFragment.dismiss();
	}
}
