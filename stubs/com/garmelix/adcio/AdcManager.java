// Stand-in for the board maker's I/O library com.garmelix.adcio, which can't be had here: it knows two
// simulated boards (see AdcPeripheral), one with the SCIS command interface and one without.
package com.garmelix.adcio;

import java.util.ArrayList;
import java.util.List;

public class AdcManager {
    private static AdcManager sInstance;
    private final List<AdcPeripheral> mPeripherals = new ArrayList<AdcPeripheral>();

    public static synchronized AdcManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdcManager();
        }
        return sInstance;
    }

    private AdcManager() {
        mPeripherals.add(new AdcPeripheral("00:00:00:00:00:01", "ADC board SCIS", true));
        mPeripherals.add(new AdcPeripheral("00:00:00:00:00:02", "ADC board", false));
    }

    public List<AdcPeripheral> getPeripherals() {
        return mPeripherals;
    }

    /** Returns the board with this id, or null when none has it. */
    public AdcPeripheral findPeripheral(String id) {
        for (AdcPeripheral peripheral : mPeripherals) {
            if (peripheral.getId().equals(id)) {
                return peripheral;
            }
        }
        return null;
    }

    public boolean isTraceEnabled() {
        return false;
    }
}
