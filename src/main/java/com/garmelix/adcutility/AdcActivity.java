/*
 * Gives every screen the three process-wide singletons, its own Hayes command list with an adapter
 * slot, a fixed setup order and an alert that closes the screen. A subclass's onCreate calls
 * onCreate(Bundle, int) with its layout id. That sets the content view first and only then calls
 * connectViews, so view lookups there find the inflated layout.
 */
package com.garmelix.adcutility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.garmelix.adcio.AdcManager;

import java.util.ArrayList;

/**
 * Base of the screens: the singletons they share, the layout and its views, and the error alert.
 */
public abstract class AdcActivity extends Activity {
    protected AdcController mController = AdcController.getInstance();
    protected AdcLogger mLogger = AdcLogger.getInstance();
    protected AdcManager mAdc = AdcManager.getInstance();
    /**
     * Each screen gets a fresh, empty list; only the controller, logger and manager are shared
     * between screens.
     */
    protected ArrayList<ConfigureActivity.HayesCommand> mHayesLog = new ArrayList<ConfigureActivity.HayesCommand>();
    protected ArrayAdapter<ConfigureActivity.HayesCommand> mLogAdapter;

    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        connectViews();
    }

    protected abstract void connectViews();

    /**
     * Shows the message; its OK closes the screen. Callable from a non-UI thread.
     */
    protected void showErrorAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so Back cannot dismiss it; the only way out is OK, which
                // finishes the activity that showed it.
                new AlertDialog.Builder(AdcActivity.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }
}
