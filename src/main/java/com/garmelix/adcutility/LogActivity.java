/*
 * Shows the logger's lines as a copy taken when the views are connected, so lines added while the
 * screen is open appear only when it is created again.
 */
package com.garmelix.adcutility;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the lines of AdcLogger, oldest first.
 */
public class LogActivity extends AdcActivity {
    private ListView    mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_log);
    }

    @Override
    protected void connectViews() {
        mList = findViewById(R.id.mLogList);
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mLogger.getLines()));
    }
}
