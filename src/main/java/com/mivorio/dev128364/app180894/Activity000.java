/*
 * Builds the home list from R.array.activity_000_classes. Each entry gets a label from
 * ContentHelper by its index, and a tap starts the screen whose class name is that entry under the
 * app's package.
 */
package com.mivorio.dev128364.app180894;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the screens of R.array.activity_000_classes under their titles and starts
 * the tapped one.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Labels are looked up by position, so the label at i and the class at i always
            // describe the same row.
            labels[i] = ContentHelper.getLabel(this, i);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is taken relative to the package name, e.g. an entry Activity001
                // starts <package>.Activity001; a class missing under that name makes the start
                // fail.
                startActivity(new Intent().setComponent(new ComponentName(Activity000.this, getPackageName() + "." + classes[position])));
            }
        });
    }
}
