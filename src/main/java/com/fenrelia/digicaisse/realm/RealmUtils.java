package com.fenrelia.digicaisse.realm;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.UUID;

/**
 * Realm utils.
 */
public abstract class RealmUtils {

	/**
	 * Create an object.
	 *
	 * @param realm the realm
	 * @param clazz the class
	 * @param <E> the realm object type
	 *
	 * @return the object
	 */
	public static <E extends RealmObject> E createObject(Realm realm, Class<E> clazz) {
		// A random UUID string serves as the primary key, so no counter is needed. The call must
		// run inside a write transaction.
		String id = UUID.randomUUID().toString();
		return realm.createObject(clazz, id);
	}
}
