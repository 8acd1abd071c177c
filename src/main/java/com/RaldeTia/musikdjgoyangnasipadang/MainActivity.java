/*
 * Fills the launcher list from the launcher_entries array and maps a tapped position to the
 * activity class name at the same index in launcher_screens. Any position past the end of
 * launcher_screens goes to Market238729.runIntent instead.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: a header image above one entry per playlist screen and a last entry that opens
 * the app's store page.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_main);

        final ListView list = findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_entries)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // launcher_screens lists the screens in the order of launcher_entries; the store entry is last.
        final String[] screens = getResources().getStringArray(R.array.launcher_screens);

        // Example: with three screen names and four entries, positions 0 to 2 start screens and
        // position 3 takes the else branch. The names must be full class names in this app's
        // package, because setClassName pairs them with this context's package.
        if (position < screens.length) {
            startActivity(new Intent().setClassName(this, screens[position]));
        } else {
            new Market238729().runIntent(this);
        }
    }
}
