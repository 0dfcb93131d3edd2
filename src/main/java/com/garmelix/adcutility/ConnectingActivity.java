/*
 * Opens a connection to the peripheral named by an intent extra, shows its name while waiting, and
 * offers a button to cancel. onCreate binds the views, then attachPeripheral looks the peripheral
 * up through AdcManager and starts the controller's connect with this activity as listener.
 * onConnected closes the screen on the UI thread, and onDisconnected shows an error alert.
 */
package com.garmelix.adcutility;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmelix.adcio.AdcManager;
import com.garmelix.adcio.AdcPeripheral;

public class ConnectingActivity extends AdcActivity implements AdcControllerNotification {
    private Button              mButtonDisconnect;
    private TextView            mLabelAddress;
    private ProgressBar         mProgress;
    private AdcPeripheral       mPeripheral;
    /**
     * References to the controller and logger singletons, taken in the constructor so they are set
     * before onCreate runs.
     */
    private AdcController       mController;
    private AdcLogger           mLogger;            // singleton

    public ConnectingActivity() {
        mController = AdcController.getInstance();
        mLogger = AdcLogger.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_connecting);
        // Views must be bound before attachPeripheral, which writes the name label.
        connectViews();
        attachPeripheral();
    }

    @Override
    public void onConnected(AdcController controller, int status) {
        // finish is posted to the UI thread, since the callback's thread is not known here.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConnectingActivity.this.finish();
            }
        };
        runOnUiThread(runnable);
    }

    @Override
    public void onDisconnected(AdcController controller, String error) {
        showErrorAlert("Connect to ADC device failed, " + error);
    }

    @Override
    public void onUpdateUI(AdcController controller, UIUpdateEvent event) {
        // nope
    }

    private void attachPeripheral() {
        String address = getIntent().getStringExtra("com.garmelix.adcutility.peripheralId");
        mPeripheral = AdcManager.getInstance().findPeripheral(address);
        // An unknown address starts no connection, and the screen stays until the user cancels.
        if (mPeripheral != null) {
           mLabelAddress.setText(mPeripheral.getName());
           mController.connect(mPeripheral, this);
        }
    }

    @Override
    protected void connectViews() {
        mLabelAddress = findViewById(R.id.mAddress);
        mButtonDisconnect = findViewById(R.id.mButtonDisconnect);
        mButtonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionDisconnect();
            }
        });
    }

    boolean onActionDisconnect() {
        mLogger.add("Cancel pending connection");
        Log.d("ConnectingActivity", "Cancel pending connection");
        mController.disconnect();
        return true;
    }
}
