/*
 * Feeds a list of pins to a RecyclerView, inflating one row per holder and binding the pin at each
 * position. The list is held by reference, so the count and the bound items are read from it live
 * each time.
 */
package io.github.fensalio.ninja.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.event.OpenUrlEvent;
import io.github.fensalio.ninja.model.Pin;
import io.github.fensalio.ninja.util.EventBus;
import io.github.fensalio.ninja.widget.viewholder.PinViewHolder;

import java.util.List;

/**
 * Shows the pins of the homepage. A tap opens the pin in the page that holds the list: the event
 * carries that page's id, which is its context's hashCode.
 */
public class PinAdapter extends RecyclerView.Adapter<PinViewHolder> {

    private Context context;
    private List<Pin> pins;

    public PinAdapter(Context context, List<Pin> pins) {
        this.context = context;
        this.pins = pins;
    }

    @Override
    public PinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pin, parent, false);
        final PinViewHolder holder = new PinViewHolder(view);

        // The listener is set once per created view and reads the holder's pin at tap time, so it
        // stays correct after the holder is rebound to another position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new OpenUrlEvent(context.hashCode(), holder.getPin()));
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(PinViewHolder holder, int position) {
        holder.bind(pins.get(position));
    }

    @Override
    public int getItemCount() {
        // Read live from the list, so changes to it need a notify call before the view shows them.
        return pins.size();
    }
}
