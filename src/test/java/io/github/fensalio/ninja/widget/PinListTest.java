/*
 * Checks the pin list on the PageActivity home view. Dragging reorders pins and tapping one opens
 * it. Swiping toward the start deletes a pin, and swiping toward the end renames it through the
 * shared input field. setUp stores three pins with serials 0 to 2 and builds the activity. It then
 * waits until the database and the adapter agree. Last, it takes the ItemTouchHelper callback out
 * of the RecyclerView's decorations, so the tests call onMove and onSwiped directly instead of
 * making gestures.
 */
package io.github.fensalio.ninja.widget;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.github.fensalio.Ninja.R;
import io.github.fensalio.ninja.TestUtils;
import io.github.fensalio.ninja.app.PageActivity;
import io.github.fensalio.ninja.model.Pin;
import io.github.fensalio.ninja.util.AppSettings;
import io.github.fensalio.ninja.webkit.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinListTest {

    private PageActivity activity;
    private RecyclerView list;
    /**
     * Read from the private mCallback field of ItemTouchHelper; it stays null if no such
     * decoration is attached.
     */
    private ItemTouchHelper.Callback callback;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so it is created in its non-first-launch state.
        AppSettings.setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        // The third argument is the serial, which sets the starting order a, b, c.
        new Pin("a", "https://a.example/", 0).save();
        new Pin("b", "https://b.example/", 1).save();
        new Pin("c", "https://c.example/", 2).save();
        activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_pin);
        waitForTitles("[a, b, c]");
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // If more than one ItemTouchHelper is attached, the last one found wins.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                callback = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Lays the list out at 480 by 800 so that holders exist; findViewHolderForAdapterPosition
        // gives null for a position that is not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    private void waitForTitles(final String titles) throws Exception {
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loads all pins, with no where clause, sorted by the serial column.
                List<Pin> pins = Pin.find(Pin.class, null, null, null, "serial", null);
                StringBuilder shown = new StringBuilder();
                for (Pin pin : pins) {
                    // Builds "[a, b" for two pins, and the check below adds "]" to it.
                    shown.append(shown.length() == 0 ? "[" : ", ").append(pin.title);
                }
                // Also requires the adapter's count to match, so the screen has caught up with the
                // database.
                return titles.equals(shown + "]") && list.getAdapter().getItemCount() == pins.size();
            }
        });
    }

    private void confirm(String title) {
        EditText input = activity.findViewById(R.id.input);
        input.setText(title);
        // Acts as if the keyboard's Done key was pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dragReordersAndPersistsThenTapOpensPin() throws Exception {
        // Moving the holder at 1 onto 0 swaps a and b, and the new order must reach the database.
        callback.onMove(list, holder(1), holder(0));
        waitForTitles("[b, a, c]");

        holder(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        PageView page = activity.findViewById(R.id.page);
        // The tap is expected to load the pin's URL, which the shadow records.
        assertEquals("https://b.example/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void swipeStartDeletesAndSwipeEndEditsTitle() throws Exception {
        // Swiping "a" toward the start deletes it.
        callback.onSwiped(holder(0), ItemTouchHelper.START);
        waitForTitles("[b, c]");

        // After the delete the list is b, c, so position 1 is "c". Swiping it toward the end puts
        // its title in the input.
        callback.onSwiped(holder(1), ItemTouchHelper.END);
        EditText input = activity.findViewById(R.id.input);
        assertEquals("c", input.getText().toString());
        // Confirming empty text keeps the edit hint and leaves the title unchanged.
        confirm("");
        assertEquals(activity.getString(R.string.hint_input_edit), input.getHint());
        waitForTitles("[b, c]");

        confirm("renamed");
        waitForTitles("[b, renamed]");
        // After a valid rename the input goes back to its normal hint.
        assertEquals(activity.getString(R.string.hint_input_normal), input.getHint());
    }
}
