package com.taltalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import org.junit.Test;

/** The start: the launcher intent, as a guest, reaches MainActivity showing its tabs. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesMainActivityWithTabs() throws Exception {
        Activity shown = Start.reachMain();
        assertTrue(shown instanceof MainActivity);
        TabLayout tabs = (TabLayout) shown.findViewById(R.id.tabs);
        assertEquals(8, tabs.getTabCount());
    }
}
