package com.oblato.mytruck;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.oblato.mytruck.customViews.AboutListAdapter;
import com.oblato.mytruck.customViews.AboutMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * About screen: a list with the app name and its version. No row has more, so no row is
 * clickable.
 */
public class AboutActivity extends Activity {

    /**
     * The only row shows the app name over the version text; false gives it nothing more to open,
     * so tapping it does nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        List<AboutMenuItem> items = new ArrayList<>();
        // aboutVersion takes two format arguments: the version name first, then the version code.
        items.add(new AboutMenuItem(getString(R.string.app_name),
                getString(R.string.aboutVersion, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), false));
        ((ListView) findViewById(R.id.about_list)).setAdapter(
                new AboutListAdapter(this, R.layout.view_about_list_item_more, android.R.id.text1, items));
    }
}
