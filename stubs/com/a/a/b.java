/*
 * Stand-in for the permission helper's callback, which no registry serves: a small working
 * replacement written from the app's calls.
 */
package com.a.a;

public abstract class b {

    /** Every requested permission is granted. */
    public abstract void a();

    /** The given permission was denied. */
    public abstract void a(String permission);
}
