package io.github.fensalio.ninja.app;

import android.app.Application;
import android.os.Message;

import com.orm.SugarContext;

/**
 * Sets up storage, counts the open pages and hands a popup's message from the page that opened it
 * to the page created for it.
 */
public class NinjaApplication extends Application {

    private int pageCount;
    private Message pendingMessage;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
    }

    public void onPageCreated() {
        pageCount++;
    }

    public void onPageDestroyed() {
        pageCount--;
    }

    public void setPendingMessage(Message message) {
        pendingMessage = message;
    }

    /**
     * The message is taken once: the next call returns null.
     */
    public Message getPendingMessage() {
        Message message = pendingMessage;
        pendingMessage = null;
        return message;
    }
}
