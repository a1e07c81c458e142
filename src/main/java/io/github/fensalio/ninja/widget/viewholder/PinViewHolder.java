package io.github.fensalio.ninja.widget.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.model.Pin;

/**
 * A pin row on the homepage. It keeps the bound pin for taps and title edits.
 */
public class PinViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private Pin pin;

    public PinViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.pin_title);
    }

    public Pin getPin() {
        return pin;
    }

    public void bind(Pin pin) {
        this.pin = pin;
        titleView.setText(pin.title);
    }
}
