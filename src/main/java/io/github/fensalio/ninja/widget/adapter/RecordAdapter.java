/*
 * Shows history records as RecyclerView rows and turns a tap on a row into a LoadUrlEvent posted
 * on the app's event bus. onCreateViewHolder inflates a row and gives its view one click listener.
 * onBindViewHolder later puts a record into that holder. The constructor keeps the caller's list
 * as it is, without a copy, so the caller must notify the adapter after changing that list.
 */
package io.github.fensalio.ninja.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.event.LoadUrlEvent;
import io.github.fensalio.ninja.model.Record;
import io.github.fensalio.ninja.util.EventBus;
import io.github.fensalio.ninja.widget.viewholder.RecordViewHolder;

import java.util.List;

/**
 * Shows the history records that match the input. A tap loads the record in the page that holds
 * the list: the event carries that page's id, which is its context's hashCode.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

    private Context context;
    private List<Record> records;

    public RecordAdapter(Context context, List<Record> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_record, parent, false);
        final RecordViewHolder holder = new RecordViewHolder(view);

        // The listener is set once per created view, not on each bind, so it reads the record from
        // the holder when the tap happens. A recycled row therefore posts whichever record it was
        // last bound to.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new LoadUrlEvent(context.hashCode(), holder.getRecord()));
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        holder.bind(records.get(position));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }
}
