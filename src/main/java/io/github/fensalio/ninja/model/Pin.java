/*
 * Persisted record holding a page title, a URL and an integer serial, saved through the Sugar ORM
 * base class.
 */
package io.github.fensalio.ninja.model;

import com.orm.SugarRecord;

public class Pin extends SugarRecord {

    public String title;
    public String url;
    public int serial;

    public Pin() {}

    public Pin(String title, String url, int serial) {
        this.title = title;
        this.url = url;
        this.serial = serial;
    }
}
