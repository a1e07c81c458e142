/*
 * Binds five option views found after inflation to one click handler, which maps the clicked
 * view's id to the matching listener method and then calls onOptionClicked. The caller can hide
 * two of the options, image download and URL sharing, between uses. Clicks made before a listener
 * is set do nothing.
 */
package io.github.fensalio.ninja.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import io.github.fensalio.Ninja.R;

/**
 * The options shown for a long-pressed link or image. Each click is reported, then followed by
 * onOptionClicked.
 */
public class OptionsLayout extends LinearLayout implements View.OnClickListener {

    public interface OptionsLayoutListener {
        void onOptionNewTab();
        void onOptionPrivate();
        void onDownloadImage();
        void onCopyUrl();
        void onOptionShareUrl();
        void onOptionClicked();
    }

    private OptionsLayoutListener listener;

    private View downloadImageOption;
    private View shareUrlOption;

    public OptionsLayout(Context context) {
        super(context);
    }

    public OptionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These two are kept in fields because the visibility setters need them later; the other
        // three options are only wired for clicks.
        downloadImageOption = findViewById(R.id.option_download_image);
        shareUrlOption = findViewById(R.id.option_share_url);

        findViewById(R.id.option_new_tab).setOnClickListener(this);
        findViewById(R.id.option_private).setOnClickListener(this);
        downloadImageOption.setOnClickListener(this);
        findViewById(R.id.option_copy_url).setOnClickListener(this);
        shareUrlOption.setOnClickListener(this);
    }

    public void setOptionsLayoutListener(OptionsLayoutListener listener) {
        this.listener = listener;
    }

    public void setOptionDownloadImageVisible(boolean visible) {
        // GONE rather than INVISIBLE removes the row from the layout, so no blank space is left.
        downloadImageOption.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOptionShareUrlVisible(boolean visible) {
        shareUrlOption.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Returning early also skips onOptionClicked.
        if (listener == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.option_new_tab) {
            listener.onOptionNewTab();
        } else if (id == R.id.option_private) {
            listener.onOptionPrivate();
        } else if (id == R.id.option_download_image) {
            listener.onDownloadImage();
        } else if (id == R.id.option_copy_url) {
            listener.onCopyUrl();
        } else if (id == R.id.option_share_url) {
            listener.onOptionShareUrl();
        }

        // Runs after every branch, including an id matched by none, so the listener hears about
        // each click after its specific action.
        listener.onOptionClicked();
    }
}
