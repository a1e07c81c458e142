/*
 * Wraps an inflated layout holding an icon image and an editable label, looking both child views
 * up in onFinishInflate. Every getter and setter here therefore works only after the layout's XML
 * has been inflated, and a caller can watch the label as the user edits it.
 */
package io.github.fensalio.ninja.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.github.fensalio.Ninja.R;

/**
 * Icon and label of a launcher shortcut for the current page.
 */
public class AddToLauncherLayout extends LinearLayout {

    private ImageView iconView;
    private EditText labelEdit;

    public AddToLauncherLayout(Context context) {
        super(context);
    }

    public AddToLauncherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both fields stay null until inflation finishes, so the accessors below need the layout
        // to come from XML with these two children.
        iconView = findViewById(R.id.add_to_launcher_icon);
        labelEdit = findViewById(R.id.add_to_launcher_label);
    }

    public String getLabel() {
        return labelEdit.getText().toString();
    }

    /**
     * The cursor is placed at the end of the label.
     */
    public void setLabel(String label) {
        labelEdit.setText(label);
        // Moving the selection to the text length puts the cursor after the last character, so a
        // 7-character label gets selection 7.
        labelEdit.setSelection(labelEdit.length());
    }

    public void setIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
    }

    public void addLabelTextWatcher(TextWatcher watcher) {
        labelEdit.addTextChangedListener(watcher);
    }
}
