package io.github.fensalio.ninja.event;

/**
 * Tells the pages that the pins changed. Sender id 0 is a broadcast.
 */
public class PinsChangedEvent {

    private long senderId;

    public PinsChangedEvent(long senderId) {
        this.senderId = senderId;
    }

    public long getSenderId() {
        return senderId;
    }
}
