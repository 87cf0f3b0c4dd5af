// Stand-in for com.google.firebase.database.FirebaseDatabase from Firebase Realtime Database,
// which no registry serves: only the members this project calls. The data tree lives in memory
// for the life of the process and starts empty; nothing is sent anywhere.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Firebase, which needs an initialized FirebaseApp and delivers events on the main thread,
 * this singleton needs no setup, and write calls value listeners synchronously on the writing
 * thread, after the lock is released.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * The tree: each node is a Map of children or a leaf value.
     */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Map.Entry<String, ValueEventListener>> listeners = new CopyOnWriteArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    //--------------------------------------------------------------------
    // Used by DatabaseReference. Paths are normalized: no leading, trailing or double "/".

    static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        // Any segment is accepted here, while Firebase rejects paths containing ".", "#", "$", "["
        // or "]".
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        return normalized.toString();
    }

    /**
     * A copy of the value at the path, null when nothing is stored there.
     */
    synchronized Object read(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            }
        }
        return copy(node);
    }

    /**
     * Replaces the value at each path (a null value deletes it), then calls the listeners whose
     * path is above or below one of them.
     */
    void write(Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                put(entry.getKey(), toStored(entry.getValue()));
            }
        }
        // Each listener at, above or below a written path is called after every write, even when
        // the stored value did not change, whereas Firebase raises value events only when the data
        // changes.
        for (Map.Entry<String, ValueEventListener> listener : listeners) {
            for (String path : values.keySet()) {
                if (contains(path, listener.getKey()) || contains(listener.getKey(), path)) {
                    listener.getValue().onDataChange(new DataSnapshot(read(listener.getKey())));
                    break;
                }
            }
        }
    }

    void addListener(String path, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleImmutableEntry<>(path, listener));
    }

    //--------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            // Setting the root to a leaf value just empties the tree here, while Firebase would
            // store that value at the root.
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        String[] segments = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < segments.length - 1; i++) {
            Object child = node.get(segments[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(segments[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(segments[segments.length - 1]);
        } else {
            node.put(segments[segments.length - 1], value);
        }
    }

    private static boolean contains(String parent, String path) {
        return parent.isEmpty() || path.equals(parent) || path.startsWith(parent + "/");
    }

    /**
     * A deep copy; an empty node reads as null.
     */
    private static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                Object value = copy(entry.getValue());
                if (value != null) {
                    copy.put((String) entry.getKey(), value);
                }
            }
            return copy.isEmpty() ? null : copy;
        } else if (node instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) node) {
                copy.add(copy(element));
            }
            return copy;
        }
        return node;
    }

    /**
     * Converts a value the way Firebase stores it: whole numbers as Long, other numbers as Double,
     * maps and collections element by element, other objects as a map of their public fields and
     * getters.
     */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object stored = toStored(entry.getValue());
                if (stored != null) {
                    map.put(String.valueOf(entry.getKey()), stored);
                }
            }
            return map;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(toStored(element));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    putStored(map, field.getName(), field.get(value));
                }
            }
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                boolean getter = name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2;
                if (getter && method.getParameterTypes().length == 0 && !Modifier.isStatic(method.getModifiers())
                        && method.getDeclaringClass() != Object.class) {
                    String property = name.substring(name.startsWith("get") ? 3 : 2);
                    property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                    method.setAccessible(true);
                    putStored(map, property, method.invoke(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + value.getClass().getName(), e);
        }
        return map;
    }

    private static void putStored(Map<String, Object> map, String name, Object value) {
        Object stored = toStored(value);
        if (stored != null) {
            map.put(name, stored);
        }
    }
}
