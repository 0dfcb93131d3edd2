/*
 * Shows the connected device's analog value and eight digital pins. The user can read them, switch
 * notifications, toggle outputs, and open configure, log or disconnect. Pin setup comes from two
 * controller masks with two bits per pin: bits 2n and 2n+1 of the input and output masks describe
 * pin n, and DigitalCell decodes them into type, value and whether the toggle is allowed.
 * Controller callbacks post updateViews to the UI thread, and the list is rebuilt only when the
 * masks differ from mGpioInMask and mGpioOutMask cached at the last redraw. mDisconnectPending and
 * mConfigureActivityPending carry the user's requests across callbacks and onResume.
 */
package com.garmelix.adcutility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceActivity extends AdcActivity implements AdcControllerNotification {
    private static final String TAG = "DeviceActivity";

    private Switch  mSwitchEnableAnalogNotification;
    private Switch  mSwitchEnableDigitalNotification;
    private TextView mAnalog;
    private TextView mReadAnalog;
    /**
     * Set by onActionDisconnect so that onDisconnected treats the drop as requested: it finishes
     * the screen instead of alerting, then clears the flag.
     */
    private boolean mDisconnectPending;
    /**
     * Set when the configure screen opens. The next onResume clears it and asks the controller for
     * all GPIOs instead of redrawing from its current values.
     */
    private boolean mConfigureActivityPending;
    private Button mButtonAnalogRead;
    private Button mButtonGpioRead;
    private Button mButtonDisconnect;
    private Button mButtonLog;
    private Button mButtonConfigure;

    /**
     * Holds exactly eight cells, one for each pin index 0 to 7, refilled by
     * initializeDigitalListView.
     */
    ArrayList<DigitalCell> mCellList = new ArrayList<DigitalCell>();
    private ListView    mDigitalListView;
    private ArrayAdapter<DigitalCell> mCellAdapter;

    /**
     * Masks seen at the last redraw. onUpdateUI compares them with the controller's masks to
     * decide whether the pin list must be rebuilt.
     */
    private int mGpioInMask;
    private int mGpioOutMask;
    private long    mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState, R.layout.activity_device);
    }

    @Override
    protected void onResume() {
        // we can go back from configure activity
        if (mController.isConnected()) {
            if (mConfigureActivityPending) {
                Log.d(TAG, "onResume from configure");
                // we are back from configure activity
                mConfigureActivityPending = false;
                mController.addListener(this);
                // The read result is not drawn here; redrawing is left to the next controller
                // update.
                mLogger.add("Update all GPIO's");
                mController.readGPIOs();
            } else {
                Log.d(TAG, "onResume");
                // The pin list is rebuilt from the controller's masks, then the listener is
                // registered for later changes.
                updateViews(true);
                mController.addListener(this);
            }
        } else {
            finish();
        }
        super.onResume();
    }

    // menu
    boolean onActionDisconnect() {
        mLogger.add("Device activity, disconnect");
        Log.d(TAG, "onActionDisconnect");
        // The flag is set before disconnect so that the matching onDisconnected callback closes
        // the screen.
        mDisconnectPending = true;
        mController.disconnect();
        return true;
    }

    boolean onActionConfigure() {
        Log.d(TAG, "onActionConfigure");
        mLogger.add("Action, select configure activity");
        if (mController.isScisSupported()) {
            // Set before starting the screen, so onResume on return takes the re-read path.
            mConfigureActivityPending = true;
            startActivity(new Intent(this, ConfigureActivity.class));
        } else {
            Log.e(TAG, "onActionConfigure, SCIS not supported on remote");
        }
        return true;
    }

    boolean onActionLog() {
        mLogger.add("Action, select log activity");
        startActivity(new Intent(this, LogActivity.class));
        return true;
    }

    // buttons actions
    /*
     * called when analog read button is pressed
     */
    void onActionAnalogRead() {
        Log.d(TAG, "onReadAnalogClicked");
        mLogger.add("Read analog");
        mController.readAnalog();
    }

    /*
     * called when gpio read button is pressed
     */
    void onActionGpioRead() {
        Log.d(TAG, "onReadGpioClicked");
        mLogger.add("Read GPIO in");
        mController.readGPIOInput();
    }
    /*
     * called when analog notification switch is turned on
     */
    void onEnableAnalogNotification() {
        Log.d(TAG, "onEnableAnalogNotification");
        mLogger.add("Enable analog notification");
        mController.setAnalogNotification(true);
    }

    /*
     * called when analog notification switch is turned off
     */
    void onDisableAnalogNotification() {
        Log.d(TAG, "onDisableAnalogNotification");
        mLogger.add("Disable analog notification");
        mController.setAnalogNotification(false);
    }
    /*
     * called when digital notification switch is turned on
     */
    void onEnableDigitalNotification() {
        Log.d(TAG, "onEnableDigitalNotification");
        mLogger.add("Enable GPIO notification");
        mController.setDigitalNotification(true);
    }
    /*
     * called when digital notification switch is turned off
     */
    void onDisableDigitalNotification() {
        Log.d(TAG, "onDisableDigitalNotification");
        mLogger.add("Disable GPIO notification");
        mController.setDigitalNotification(false);
    }

    // ControllerNotification
    @Override
    public void onConnected(AdcController controller, int status) {
        Log.d(TAG, "onConnected");
        mLogger.add("Connection established ");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Rebuilds the pin list so it reflects the masks the controller holds after
                // connecting.
                updateViews(true);
            }
        };
        runOnUiThread(runnable);
        // Caches the masks here as well; updateViews writes the same fields when the posted
        // runnable runs.
        mGpioInMask = mController.getGpioInMask();
        mGpioOutMask = mController.getGpioOutMask();
    }

    @Override
    public void onDisconnected(AdcController controller, String error) {
        Log.d(TAG, "onDisconnected " + error);
        // A drop the user did not request shows an alert and keeps the screen. A requested one
        // logs completion and closes it.
        if (!mDisconnectPending) {
            mLogger.add("Disconnect from remote");
            showErrorAlert("ADC device is disconnected");
        } else {
            mDisconnectPending = false;
            mLogger.add("Disconnect completed");
            finish();
        }
    }

    @Override
    public void onUpdateUI(AdcController controller, UIUpdateEvent event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // check is pin's were switched to/from input/output
                boolean update = false;
                // Example: switching pin 1 from input to output changes bits 2 and 3 of both
                // masks, so the list is rebuilt. An update that changes only the analog value
                // leaves both masks equal and just refreshes the analog text.
                if (    (mGpioInMask != mController.getGpioInMask()) ||
                        (mGpioOutMask != mController.getGpioOutMask()) ) {
                    update = true;
                }
                updateViews(update);
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Always refreshes the analog text, caches the masks and resets both read buttons to "Read".
     * The pin list is recreated only when updateGpio is true.
     */
    private void updateViews(boolean updateGpio) {
        int aValue = mController.getAnalogValue();
        int iValue = mController.getGpioInMask();
        int oValue = mController.getGpioOutMask();
        Log.d(TAG, "updateViews (" + aValue + " " + hexValue(iValue) + " " + hexValue(oValue) + ")");
        mAnalog.setText(String.format("%d", aValue));
        if (updateGpio) {
            initializeDigitalListView();
        }
        mGpioInMask = iValue;
        mGpioOutMask = oValue;
        mButtonAnalogRead.setText("Read");
        mButtonGpioRead.setText("Read");
    }

    @Override
    protected void connectViews() {
        mSwitchEnableAnalogNotification = findViewById(R.id.switchEnableAnalog);
        mSwitchEnableDigitalNotification = findViewById(R.id.switchEnableDigital);
        // Both switches are unchecked before their listeners are attached, so this reset sends no
        // notification commands.
        mSwitchEnableAnalogNotification.setChecked(false);
        mSwitchEnableDigitalNotification.setChecked(false);

        mAnalog = findViewById(R.id.mValueAnalog);

        mSwitchEnableAnalogNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onEnableAnalogNotification();
                } else {
                    onDisableAnalogNotification();
                }
            }
        });
        mSwitchEnableDigitalNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onEnableDigitalNotification();
                } else {
                    onDisableDigitalNotification();
                }
            }
        });

        mButtonAnalogRead = findViewById(R.id.mAnalogRead);
        mButtonGpioRead = findViewById(R.id.mGpioRead);

        mButtonAnalogRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionAnalogRead();
            }
        });

        mButtonGpioRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionGpioRead();
            }
        });

        // The first list is built from whatever masks the controller holds at creation.
        initializeDigitalListView();

        mButtonDisconnect = findViewById(R.id.mButtonDisconnect);
        mButtonLog = findViewById(R.id.mButtonLog);
        mButtonConfigure = findViewById(R.id.mButtonConfigure);

        mButtonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionDisconnect();
            }
        });

        mButtonLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionLog();
            }
        });

        // Without SCIS support, the configure button is grayed and disabled and gets no click
        // handler.
        if (mController.isScisSupported()) {
            mButtonConfigure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionConfigure();
                }
            });
        } else {
            // set button in gray
            mButtonConfigure.setTextColor(Color.LTGRAY);
            mButtonConfigure.setEnabled(false);
        }
    }

    private void initializeDigitalListView() {
        int setInput = mController.getGpioInMask();
        int setOutput = mController.getGpioOutMask();
        Log.d(TAG, "initializeDigitalListView IN " + hexValue(setInput) + " OUT " + hexValue(setOutput));
        mDigitalListView = findViewById(R.id.mListView);
        // Clearing first keeps the list at eight cells however often it is rebuilt. A new adapter
        // is made on each call.
        mCellList.clear();
        for (int i = 0; i < 8; i++) {
            mCellList.add(new DigitalCell(i, setInput, setOutput));
        }

        mCellAdapter = new ArrayAdapter<DigitalCell>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createDigitalCell(position);
            }
            @Override
            public int getCount() {
                // Fixed at eight to match mCellList; the adapter's own empty item store is never
                // used.
                return 8;
            }
        };
        mDigitalListView.setAdapter(mCellAdapter);
        mCellAdapter.setNotifyOnChange(true);
    }

    /**
     * Each bind decodes the cell again from the controller's current masks, so a row can show new
     * values even when the list was not rebuilt. A new view is inflated every time.
     */
    private View createDigitalCell(int position) {
        DigitalCell cell = mCellList.get(position);
        int in = mController.getGpioInMask();
        int out = mController.getGpioOutMask();
        cell.update(in, out);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cellView = inflater.inflate(R.layout.digital_cell, mDigitalListView, false);
        cellView.setTag(cell);
        TextView view = cellView.findViewById(R.id.mLabel);
        view.setText(cell.getName());
        view = cellView.findViewById(R.id.mType);
        view.setText(cell.getType());
        view = cellView.findViewById(R.id.mValue);
        view.setText(cell.getValue());
        Button button = cellView.findViewById(R.id.mToggle);
        // The cell is tagged on the button so that onGpioToggleButton knows which pin to flip.
        button.setTag(cell);
        // Only output pins may be toggled; input and unset pins get a disabled button.
        if (!cell.isToggleEnabled()) {
            button.setEnabled(false);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGpioToggleButton(v);
            }
        });

        return cellView;
    }
    /*
     * toggle button pushed
     * write new output mask with the pin inverted
     */
    void onGpioToggleButton(View view) {
        // The view is the toggle button, tagged with its cell in createDigitalCell.
        DigitalCell cell = (DigitalCell)view.getTag();
        if (cell != null) {
            int mask = mController.getGpioOutMask();
            int number = cell.getIndex();
            Log.d(TAG, "onGpioToggleButton for output " + number + " current mask " + String.format("%04X", mask));
            // reset current output pin mode
            mask &= ~(3 << (number * 2));
            // The new level is the opposite of the shown value. A pin showing "1" gets bits 00,
            // and any other pin gets 01, which DigitalCell reads back as "1".
            if (cell.getValue() == "1") {
                mask |= (0 << (number * 2));
                mLogger.add("Toggle digital " + number + " to 0");
            } else {
                mask |= (1 << (number * 2));
                mLogger.add("Toggle digital " + number + " to 1");
            }
            // The whole output mask is written, so every other pin's bits go back as the
            // controller last reported them.
            mController.writeDigital(mask);
        }
    }

    /**
     * Four uppercase hex digits with leading zeros, for example 63 becomes "003F". Wider values
     * print more digits.
     */
    private String hexValue(int value) {
        return String.format("%04X", value);
    }

     /**
      * Milliseconds since startRunTime. Before that is called, mStartTime is 0, so the result is
      * the current epoch time.
      */
     long getRunTime() {
        return  System.currentTimeMillis() - mStartTime;
    }
    // stores start time
    long startRunTime() {
        mStartTime = System.currentTimeMillis();
        return mStartTime;
    }

    /*
    * class to display information about digital
    * IO state in ListView
    */
    class DigitalCell {
        /**
         * The state of one pin's row. It starts as type "---" and value "0" with the toggle off,
         * and update replaces these only for the three valid bit patterns.
         */
        String      mName;
        String      mType = "---";
        String      mValue = "0";
        int         mIndex;
        boolean     mEnabled = false;

        public DigitalCell(int index, int inMask, int outMask) {
            mName = "Digital IO " + index + ":";
            mIndex = index;
            update(inMask, outMask);
        }

        public void update(int inMask, int outMask) {
            // Shifts pin n's two bits down to positions 0 and 1; for example, pin 3 shifts by 6.
            int iv = inMask >> (mIndex * 2);
            int ov = outMask >> (mIndex * 2);
            // The value 3 in a mask means the pin is not used in that direction, so 3 in both
            // masks marks an unset pin.
            if (   ((iv & 3) == 3) && ((ov & 3) == 3)) {
                // reset state
                mType = "---";
                mValue = "-";
                mEnabled = false;
            } else if ( ((iv & 3) != 3) && ((ov & 3) == 3)) {
                // can read input
                mEnabled = false;
                // Input pin: the value comes from the input bits, where 1 reads as "1" and 0 or 2
                // as "0". Example: inMask 0xFFFD with outMask 0xFFFF gives pin 0 type "IN " and
                // value "1".
                mType = "IN ";
                mValue = ((iv & 3) == 1) ? "1" : "0";
            } else if (((iv & 3) == 3) && ((ov & 3) != 3)) {
                // can write output
                mEnabled = true;
                // Output pin, the only kind whose toggle is enabled. Its value comes from the
                // output bits the same way.
                mType = "OUT";
                mValue = ((ov & 3) == 1) ? "1" : "0";
            } // other states invalid or mixed, keep previous state
        }

        public String getName() {return mName;}
        public String getType() {return mType;}
        public String getValue() {return mValue;}
        public boolean isToggleEnabled() {return mEnabled;}
        public int getIndex() {return mIndex;}
    }
}
