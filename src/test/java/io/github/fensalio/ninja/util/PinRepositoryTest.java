/*
 * Saves pins out of serial order and checks PinRepository's asynchronous calls. Loading should
 * return the pins by serial, swapping two neighbours should persist the new order, and inserting
 * at a position should shift the pins after it. Results arrive on the main looper, so the helpers
 * poll with TestUtils.waitFor until they land.
 */
package io.github.fensalio.ninja.util;

import static org.junit.Assert.assertEquals;

import io.github.fensalio.ninja.TestUtils;
import io.github.fensalio.ninja.model.Pin;
import io.reactivex.functions.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PinRepositoryTest {

    private final List<String> titles = new ArrayList<>();
    private final List<Pin> pins = new ArrayList<>();

    /**
     * Refills pins and titles from a new load; titles is cleared first so the wait ends only on
     * the new result, which means an empty store would make the wait time out.
     */
    private void load() throws Exception {
        titles.clear();
        PinRepository.loadPins(new Consumer<List<Pin>>() {
            @Override
            public void accept(List<Pin> list) {
                pins.clear();
                pins.addAll(list);
                for (Pin pin : list) {
                    titles.add(pin.title);
                }
            }
        });
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !titles.isEmpty();
            }
        });
    }

    private void waitDone(final boolean[] done) throws Exception {
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void loadSwapAndInsertKeepSerialOrder() throws Exception {
        new Pin("b", "https://b.example", 1).save();
        new Pin("c", "https://c.example", 2).save();
        new Pin("a", "https://a.example", 0).save();
        load();
        assertEquals("[a, b, c]", titles.toString());

        // done is an array so the anonymous consumer can set it; it takes the value that the swap
        // or the insert reports.
        final boolean[] done = { false };
        Consumer<Boolean> finish = new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                done[0] = value;
            }
        };
        // The list in memory is swapped first, so swapPins gets the list already in its new order
        // together with the two indices to persist.
        Collections.swap(pins, 0, 1);
        PinRepository.swapPins(pins, 0, 1, finish);
        waitDone(done);
        load();
        assertEquals("[b, a, c]", titles.toString());

        done[0] = false;
        // The pin's own serial is 0, yet the expected order [b, n, a, c] puts it at index 1, so
        // the index decides its place.
        PinRepository.insertPin(1, new Pin("n", "https://n.example", 0), finish);
        waitDone(done);
        load();
        assertEquals("[b, n, a, c]", titles.toString());
    }
}
