/*
 * Inflates the menu content into this ScrollView and routes each item to one listener method:
 * plain items go through onClick by view id, and the desktop mode switch goes through
 * onCheckedChanged. Five items apply to the open page and are shown or removed together by
 * setBrowseMode and setNormalMode, while new tab, private and settings stay visible. Events that
 * arrive before a listener is set are dropped.
 */
package io.github.fensalio.ninja.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import io.github.fensalio.Ninja.R;

/**
 * The menu in the bottom drawer. Items that act on the current page show only in browse mode.
 */
public class PageMenuLayout extends ScrollView implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public interface PageMenuListener {
        void onScreenshots();
        void onShareUrl();
        void onDesktopModeChanged(boolean isDesktopMode);
        void onNewTab();
        void onPrivate();
        void onPinToHomepage();
        void onAddToLauncher();
        void onSettings();
    }

    private PageMenuListener listener;

    private View screenshotItem;
    private View shareItem;
    private CompoundButton desktopModeItem;
    private View pinToHomepageItem;
    private View addToLauncherItem;

    public PageMenuLayout(Context context) {
        this(context, null);
    }

    public PageMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the inflated content its child; a ScrollView holds one
        // direct child, so the content is expected under a single root.
        LayoutInflater.from(context).inflate(R.layout.layout_page_menu_content, this, true);

        // The page items are kept in fields for the visibility switch; the other items are only
        // looked up to attach listeners.
        screenshotItem = findViewById(R.id.menu_screenshot);
        shareItem = findViewById(R.id.menu_share);
        desktopModeItem = findViewById(R.id.menu_desktop_mode);
        pinToHomepageItem = findViewById(R.id.menu_pin_to_homepage);
        addToLauncherItem = findViewById(R.id.menu_add_to_launcher);

        screenshotItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        // The switch reports through OnCheckedChangeListener rather than onClick, so its new
        // checked state can be passed on.
        desktopModeItem.setOnCheckedChangeListener(this);
        findViewById(R.id.menu_new_tab).setOnClickListener(this);
        findViewById(R.id.menu_private).setOnClickListener(this);
        pinToHomepageItem.setOnClickListener(this);
        addToLauncherItem.setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);
    }

    public void setPageMenuLayoutListener(PageMenuListener listener) {
        this.listener = listener;
    }

    public void setNormalMode() {
        // GONE removes the page items from the layout, so the remaining items close up without
        // gaps.
        setPageItemsVisibility(View.GONE);
    }

    public void setBrowseMode() {
        setPageItemsVisibility(View.VISIBLE);
    }

    private void setPageItemsVisibility(int visibility) {
        screenshotItem.setVisibility(visibility);
        shareItem.setVisibility(visibility);
        desktopModeItem.setVisibility(visibility);
        pinToHomepageItem.setVisibility(visibility);
        addToLauncherItem.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }

        int id = view.getId();
        // The desktop mode id has no branch because its changes arrive through onCheckedChanged;
        // an unmatched id does nothing.
        if (id == R.id.menu_screenshot) {
            listener.onScreenshots();
        } else if (id == R.id.menu_share) {
            listener.onShareUrl();
        } else if (id == R.id.menu_new_tab) {
            listener.onNewTab();
        } else if (id == R.id.menu_private) {
            listener.onPrivate();
        } else if (id == R.id.menu_pin_to_homepage) {
            listener.onPinToHomepage();
        } else if (id == R.id.menu_add_to_launcher) {
            listener.onAddToLauncher();
        } else if (id == R.id.menu_settings) {
            listener.onSettings();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // CompoundButton notifies on any change of checked state, including one made from code,
        // and each one is forwarded here.
        if (listener != null) {
            listener.onDesktopModeChanged(checked);
        }
    }
}
