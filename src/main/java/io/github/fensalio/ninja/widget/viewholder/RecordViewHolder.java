/*
 * Holds the title and URL views of one history row, looked up once in the constructor, and keeps
 * the record last passed to bind so a click listener can fetch it through getRecord; before the
 * first bind that getter returns null.
 */
package io.github.fensalio.ninja.widget.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.model.Record;

/**
 * A history row under the input: title and URL of a visited page.
 */
public class RecordViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView urlView;
    private Record record;

    public RecordViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.record_title);
        urlView = itemView.findViewById(R.id.record_url);
    }

    public Record getRecord() {
        return record;
    }

    public void bind(Record record) {
        this.record = record;
        titleView.setText(record.title);
        urlView.setText(record.url);
    }
}
