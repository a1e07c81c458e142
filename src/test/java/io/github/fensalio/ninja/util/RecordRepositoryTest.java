/*
 * Saves three history records and checks RecordRepository.searchRecords by keyword. A record is
 * expected to match on its title or its URL, and results come back with the highest third
 * constructor value first. A search that matches nothing still delivers its empty list.
 */
package io.github.fensalio.ninja.util;

import static org.junit.Assert.assertEquals;

import io.github.fensalio.ninja.TestUtils;
import io.github.fensalio.ninja.model.Record;
import io.reactivex.functions.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordRepositoryTest {

    /**
     * Runs one search and waits for its callback; done is set even for an empty list, so a keyword
     * with no match returns "[]" rather than timing out.
     */
    private String search(String keyword) throws Exception {
        final List<String> found = new ArrayList<>();
        final boolean[] done = { false };
        RecordRepository.searchRecords(keyword, new Consumer<List<Record>>() {
            @Override
            public void accept(List<Record> list) {
                for (Record record : list) {
                    found.add(record.title);
                }
                done[0] = true;
            }
        });
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return found.toString();
    }

    @Test
    public void searchMatchesTitleOrUrlNewestFirst() throws Exception {
        new Record("News", "https://news.example", 1).save();
        new Record("It's raining", "https://weather.example", 2).save();
        new Record("Mail", "https://mail.example/news", 3).save();

        // "News" matches by title and "Mail" only by its URL path; Mail comes first because its
        // third value, 3, is higher than News's 1.
        assertEquals("[Mail, News]", search("news"));
        // A keyword with an apostrophe should still find the one title that contains it.
        assertEquals("[It's raining]", search("it's"));
        assertEquals("[]", search("nothing"));
    }
}
