package io.github.fensalio.ninja.event;

import io.github.fensalio.ninja.model.Record;

/**
 * Loads a history record in the page with the given id, keeping its history.
 */
public class LoadUrlEvent {

    private int pageId;
    private Record target;

    public LoadUrlEvent(int pageId, Record target) {
        this.pageId = pageId;
        this.target = target;
    }

    public int getPageId() {
        return pageId;
    }

    public Record getTarget() {
        return target;
    }
}
