// Stand-in for Realm (io.realm): the real library is served only as an Android library with native
// code. This keeps one in-memory store per database file (files dir + name) for the life of the
// process, with just the members that the app calls.
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements java.io.Closeable {
    private static final Map<String, List<RealmObject>> stores = new HashMap<>();
    private static Context context;
    private final List<RealmObject> store;

    private Realm(List<RealmObject> store) { this.store = store; }

    public static synchronized void init(Context c) { context = c.getApplicationContext(); }

    public static synchronized Realm getInstance(RealmConfiguration config) {
        if (context == null) throw new IllegalStateException("Call Realm.init(Context) first.");
        String path = new File(context.getFilesDir(), config.name).getAbsolutePath();
        return new Realm(stores.computeIfAbsent(path, k -> new ArrayList<>()));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        RealmResults<E> results = new RealmResults<>();
        synchronized (store) { for (RealmObject o : store) if (type.isInstance(o)) results.add(type.cast(o)); }
        return new RealmQuery<>(results);
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        try {
            E object = type.getDeclaredConstructor().newInstance();
            synchronized (store) { store.add(object); }
            return object;
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
    }

    public void executeTransaction(Transaction transaction) { synchronized (store) { transaction.execute(this); } }

    public void close() {}

    public interface Transaction { void execute(Realm realm); }
}
