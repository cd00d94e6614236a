package com.milerix.ultra.models;

import io.realm.RealmObject;

/** EPG-Kanal in der Realm-Datenbank MTV.realm. */
public class EPGChannel extends RealmObject {
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
