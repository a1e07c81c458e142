/*
 * A visited page stored by Sugar: its title, its URL and the visit time, which RecordRepository
 * sets in milliseconds.
 */
package io.github.fensalio.ninja.model;

import com.orm.SugarRecord;

public class Record extends SugarRecord {

    public String title;
    public String url;
    public long time;

    public Record() {}

    public Record(String title, String url, long time) {
        this.title = title;
        this.url = url;
        this.time = time;
    }
}
