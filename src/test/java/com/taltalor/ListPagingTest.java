package com.taltalor;

import static com.taltalor.BrowseJobsTest.fragment;
import static com.taltalor.BrowseJobsTest.list;
import static com.taltalor.BrowseJobsTest.main;
import static com.taltalor.BrowseJobsTest.row;
import static com.taltalor.BrowseJobsTest.text;
import static com.taltalor.BrowseJobsTest.visible;
import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.taltalor.fragment.AbsEndlessRecyclerFragment;
import com.taltalor.model.AskData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The paging and refresh rules of AbsEndlessRecyclerFragment and EndlessRecyclerAdapter, seen in
 * the lists of MainActivity: append with the last cursor up to an empty page, is_up refresh with
 * the first cursor, needReset, the reload footer after a failure and the empty states.
 */
public class ListPagingTest extends AppTestBase {

    @Test
    public void pagesToTheEndThenPrependsAndResetsWhenTooFarBehind() throws Exception {
        String asker = signUp("13800000001", "secret1");
        asks(asker, 1, 12);
        MainActivity main = main(2);
        RecyclerView list = list(main, 2);
        waitFor("the first page", () -> list.getAdapter().getItemCount() > 1);
        settle(300);
        assertEquals(titles(12, 3), titles(list));

        toEnd(list, R.id.nomore);
        assertEquals(titles(12, 1), titles(list));

        asks(asker, 13, 13);
        fragment(main, 2).mAdapter.onRefresh();
        waitFor("the new question on top", () -> titles(list).size() == 13);
        assertEquals(titles(13, 1), titles(list));

        asks(asker, 14, 24);
        fragment(main, 2).mAdapter.onRefresh();
        waitFor("the list to be replaced", () -> titles(list).get(0).equals("问题24"));
        toEnd(list, R.id.nomore);
        assertEquals(titles(24, 1), titles(list));
    }

    @Test
    public void failedPageShowsReloadFooterWhichRetries() throws Exception {
        asks(signUp("13800000001", "secret1"), 1, 12);
        MainActivity main = main(2);
        RecyclerView list = list(main, 2);
        waitFor("the first page", () -> list.getAdapter().getItemCount() > 1);

        MyApp.getInstance().setHost("http://127.0.0.1:1");
        toEnd(list, R.id.reload);
        assertEquals("加载失败，点击重试", text(row(list, 10, R.id.reload)));
        assertEquals(titles(12, 3), titles(list));

        MyApp.getInstance().setHost(server.host());
        row(list, 10, R.id.reload).performClick();
        toEnd(list, R.id.nomore);
        assertEquals(titles(12, 1), titles(list));
    }

    @Test
    public void everyListShowsItsEmptyStateWhenTheServerHasNothing() throws Exception {
        logIn(signUp("13800000003", "secret3"));
        MainActivity main = main(0);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        for (int tab = 0; tab <= 4; tab++) {
            tabs.getTabAt(tab).select();
            RecyclerView list = list(main, tab);
            // The world and the square keep their header (an empty banner) above a no-more footer.
            toEnd(list, tab < 2 ? R.id.nomore : R.id.empty);
            assertEquals(tab < 2 ? 2 : 1, list.getAdapter().getItemCount());
        }
        RecyclerView square = list(main, 1);
        assertEquals(0, ((ViewPager) row(square, 0, R.id.view_pager)).getAdapter().getCount());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.daily));
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("可能运营小哥还没想出今日问题", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** Asks the open questions 问题from .. 问题to, oldest first, in category 0. */
    private void asks(String token, int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            call("POST", "/v1/ask/create", "token", token, "title", "问题" + i, "category", 0);
        }
    }

    /** 问题from down to 问题to, the order the list shows them (newest first). */
    private static List<String> titles(int from, int to) {
        List<String> titles = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            titles.add("问题" + i);
        }
        return titles;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Object ask : ((AbsEndlessRecyclerFragment.MyRecyclerAdapter<?>) list.getAdapter()).mData) {
            titles.add(((AskData) ask).title);
        }
        return titles;
    }

    /** Scrolls down, as the user would, until the footer shows the given view. */
    private static void toEnd(RecyclerView list, int footer) {
        waitFor("the footer", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return visible(row(list, list.getAdapter().getItemCount() - 1, footer));
        });
    }
}
