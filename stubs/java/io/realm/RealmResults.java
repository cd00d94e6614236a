// Stand-in for Realm's results (see Realm.java): a plain list of the stored objects.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {}
