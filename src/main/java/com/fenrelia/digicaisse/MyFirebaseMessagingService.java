/*
 * Subclasses Firebase's messaging service without overriding anything, so inherited behaviour runs
 * unchanged.
 */
package com.fenrelia.digicaisse;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
