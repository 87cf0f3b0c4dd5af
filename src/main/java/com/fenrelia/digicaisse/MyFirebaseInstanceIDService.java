/*
 * Subclasses Firebase's instance ID service without overriding anything, so inherited behaviour
 * runs unchanged.
 */
package com.fenrelia.digicaisse;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
