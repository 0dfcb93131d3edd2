/*
 * Maps launcher rows to boards by position. Row i is named from board i of the same list, and a
 * tap sends only that board's id, under a package-qualified extra key, to the connecting screen.
 */
package com.garmelix.adcutility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmelix.adcio.AdcPeripheral;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the boards that AdcManager knows. A tap opens the device screen with the
 * connecting screen on top of it.
 */
public class MainActivity extends AdcActivity {
    private ListView    mList;
    private List<AdcPeripheral> mPeripherals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main);
    }

    @Override
    protected void connectViews() {
        // The names below must come from this same list in the same order, or a tapped position
        // would pick the wrong board.
        mPeripherals = mAdc.getPeripherals();
        ArrayList<String> names = new ArrayList<String>();
        for (AdcPeripheral peripheral : mPeripherals) {
            names.add(peripheral.getName());
        }
        mList = findViewById(R.id.mList);
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPeripheralSelected(mPeripherals.get(position));
            }
        });
    }

    void onPeripheralSelected(AdcPeripheral peripheral) {
        Intent connecting = new Intent(this, ConnectingActivity.class);
        connecting.putExtra("com.garmelix.adcutility.peripheralId", peripheral.getId());
        // The last intent in the array is the one shown; the device screen waits behind it and
        // appears once the connecting screen finishes.
        startActivities(new Intent[] {new Intent(this, DeviceActivity.class), connecting});
    }
}
