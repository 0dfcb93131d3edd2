package com.garmelix.adcutility;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide log of what the user did and what the board answered, shown by LogActivity.
 */
public class AdcLogger {
    private static AdcLogger sInstance;
    private final ArrayList<String> mLines = new ArrayList<String>();

    public static synchronized AdcLogger getInstance() {
        if (sInstance == null) {
            sInstance = new AdcLogger();
        }
        return sInstance;
    }

    public synchronized void add(String line) {
        mLines.add(line);
    }

    /** A copy of the lines, oldest first. */
    public synchronized List<String> getLines() {
        return new ArrayList<String>(mLines);
    }
}
