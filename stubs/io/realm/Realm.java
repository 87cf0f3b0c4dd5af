// Stand-in for io.realm.Realm from the Realm Java runtime (realm-android-library), which is an
// AAR with a native core that cannot run on a JVM and is served in no other form: only the members
// this project calls. All instances share one in-memory store, kept for the life of the process;
// a stored object is the Java instance itself, so field writes show at once.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Stored objects of each class, keyed by primary key, in insertion order.
     */
    private static final Map<Class<?>, LinkedHashMap<Object, RealmModel>> STORE = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final List<Runnable> CHANGE_LISTENERS = new CopyOnWriteArrayList<>();

    private volatile boolean closed;

    private Realm() {
    }

    /**
     * The store needs no set-up, so this does nothing; getDefaultInstance works without it.
     */
    public static void init(Context context) {
    }

    /**
     * There is only the one in-memory store, so the configuration changes nothing.
     */
    public static void setDefaultConfiguration(SyncConfiguration configuration) {
    }

    /**
     * Needs no initialisation: every instance works on the same store.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction under the write lock. If it throws, the store and the fields of the
     * stored objects get back the values they had before, and the exception goes on.
     */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE_LOCK.lock();
        try {
            Snapshot snapshot = new Snapshot();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                snapshot.restore();
                throw e;
            }
        } finally {
            WRITE_LOCK.unlock();
        }
        for (Runnable listener : CHANGE_LISTENERS) {
            listener.run();
        }
    }

    /**
     * Creates and stores an object with the given primary key. RealmList fields left null by the
     * constructor get an empty list.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        checkInTransaction();
        Field primaryKey = primaryKey(clazz);
        synchronized (STORE) {
            LinkedHashMap<Object, RealmModel> table = table(clazz);
            if (table.containsKey(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = newInstance(clazz);
            set(primaryKey, object, primaryKeyValue);
            for (Field field : fields(clazz)) {
                if (field.getType() == RealmList.class && get(field, object) == null) {
                    set(field, object, new RealmList<>());
                }
            }
            table.put(primaryKeyValue, object);
            return object;
        }
    }

    /**
     * Stores a copy of the object, or copies its fields into the stored object with the same
     * primary key, and returns the stored one. The copy is shallow: linked objects and lists are
     * shared, not copied.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class<E> clazz = (Class<E>) object.getClass();
        Object key = get(primaryKey(clazz), object);
        synchronized (STORE) {
            LinkedHashMap<Object, RealmModel> table = table(clazz);
            E stored = (E) table.get(key);
            if (stored == object) {
                return object;
            }
            if (stored == null) {
                stored = newInstance(clazz);
                table.put(key, stored);
            }
            for (Field field : fields(clazz)) {
                set(field, stored, get(field, object));
            }
            return stored;
        }
    }

    //--------------------------------------------------------------------
    // Used by the other classes of the package

    /**
     * Objects of the class in insertion order, or ascending by sortField (nulls first).
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> List<E> find(Class<E> clazz, String sortField) {
        List<E> objects;
        synchronized (STORE) {
            LinkedHashMap<Object, RealmModel> table = STORE.get(clazz);
            objects = table == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<E>) table.values());
        }
        if (sortField != null) {
            Field field = field(clazz, sortField);
            Collections.sort(objects, (o1, o2) -> {
                Comparable<Object> v1 = (Comparable<Object>) get(field, o1);
                Object v2 = get(field, o2);
                if (v1 == null || v2 == null) {
                    return v1 == null ? (v2 == null ? 0 : -1) : 1;
                }
                return v1.compareTo(v2);
            });
        }
        return objects;
    }

    /**
     * Removes the object from the store and unlinks it from the stored objects.
     *
     * @return false when the object was not stored
     */
    static boolean remove(RealmModel object) {
        checkInTransaction();
        synchronized (STORE) {
            LinkedHashMap<Object, RealmModel> table = STORE.get(object.getClass());
            boolean removed = false;
            if (table != null) {
                Iterator<RealmModel> it = table.values().iterator();
                while (it.hasNext()) {
                    if (it.next() == object) {
                        it.remove();
                        removed = true;
                        break;
                    }
                }
            }
            if (removed) {
                for (LinkedHashMap<Object, RealmModel> objects : STORE.values()) {
                    for (RealmModel stored : objects.values()) {
                        for (Field field : fields(stored.getClass())) {
                            Object value = get(field, stored);
                            if (value == object) {
                                set(field, stored, null);
                            } else if (value instanceof RealmList) {
                                ((RealmList<?>) value).removeIf(element -> element == object);
                            }
                        }
                    }
                }
            }
            return removed;
        }
    }

    /**
     * The listener runs after each committed transaction, on the committing thread.
     */
    static void addChangeListener(Runnable listener) {
        CHANGE_LISTENERS.add(listener);
    }

    static void removeChangeListener(Runnable listener) {
        CHANGE_LISTENERS.remove(listener);
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    //--------------------------------------------------------------------

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private static void checkInTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static LinkedHashMap<Object, RealmModel> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmModel> table = STORE.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            STORE.put(clazz, table);
        }
        return table;
    }

    /**
     * The persisted fields: every non-static, non-transient field declared below RealmObject.
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field.");
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " needs a constructor without arguments.", e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store and the field values of every stored object, taken when a transaction starts.
     */
    private static class Snapshot {
        private final Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new HashMap<>();
        private final Map<RealmModel, Object[]> values = new IdentityHashMap<>();
        private final Map<RealmList<?>, List<Object>> lists = new IdentityHashMap<>();

        Snapshot() {
            synchronized (STORE) {
                for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> entry : STORE.entrySet()) {
                    tables.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
                    for (RealmModel object : entry.getValue().values()) {
                        List<Field> fields = fields(object.getClass());
                        Object[] objectValues = new Object[fields.size()];
                        for (int i = 0; i < objectValues.length; i++) {
                            objectValues[i] = get(fields.get(i), object);
                            if (objectValues[i] instanceof RealmList && !lists.containsKey(objectValues[i])) {
                                lists.put((RealmList<?>) objectValues[i], new ArrayList<>((RealmList<?>) objectValues[i]));
                            }
                        }
                        values.put(object, objectValues);
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        void restore() {
            synchronized (STORE) {
                STORE.clear();
                STORE.putAll(tables);
                for (Map.Entry<RealmModel, Object[]> entry : values.entrySet()) {
                    List<Field> fields = fields(entry.getKey().getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        set(fields.get(i), entry.getKey(), entry.getValue()[i]);
                    }
                }
                for (Map.Entry<RealmList<?>, List<Object>> entry : lists.entrySet()) {
                    RealmList<RealmModel> list = (RealmList<RealmModel>) entry.getKey();
                    list.clear();
                    for (Object element : entry.getValue()) {
                        list.add((RealmModel) element);
                    }
                }
            }
        }
    }
}
