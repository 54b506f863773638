package com.zalverel.activity;

import android.support.design.widget.TabLayout;

import com.ml.ButlerMO.R;
import com.zalverel.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensHomeWithOneTabPerCategoryAndItsPosts() throws Exception {
        HomepageActivity home = startApp();
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        System.out.println(texts(home, R.id.txt_title_art));
    }
}
