package io.github.fensalio.ninja.event;

import io.github.fensalio.ninja.model.Pin;

/**
 * Opens a pin in the page with the given id, starting fresh.
 */
public class OpenUrlEvent {

    private int pageId;
    private Pin target;

    public OpenUrlEvent(int pageId, Pin target) {
        this.pageId = pageId;
        this.target = target;
    }

    public int getPageId() {
        return pageId;
    }

    public Pin getTarget() {
        return target;
    }
}
