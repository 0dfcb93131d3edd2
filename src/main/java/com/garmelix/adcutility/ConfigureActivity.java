/*
 * Lets the user type AT-style commands, sends each one to the shared controller, and lists every
 * command with its cleaned reply and status. onButtonSend stores the command in mCommand, logs it
 * and disables input. When the controller reports an update, onUpdateUI posts updateViews to the
 * UI thread. updateViews pairs mCommand with the controller's response in a HayesCommand, appends
 * it to mHayesLog and re-enables input, so only one command is in flight at a time. If the command
 * interface is not yet in use at creation, an "ATI" is sent first and its reply is left out of the
 * log. The list adapter reads mHayesLog directly and builds each row with createLogCell.
 */
package com.garmelix.adcutility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/*
 *    hayes logical layer
 */
public class ConfigureActivity extends AdcActivity implements AdcControllerNotification {
    private static final String TAG = "ConfigureActivity";
    private EditText    mInputCommand;
    private ListView    mList;
    private Button      mButtonSend;
    private Button      mButtonBack;
    private Button      mButtonLog;

    /**
     * Command last sent by the user. updateViews pairs it with the next response, and input stays
     * disabled from the send until that update, so a second command cannot overwrite it first.
     */
    private String      mCommand;
    /**
     * True from the claiming "ATI" in onCreate until the first updateViews, which then skips
     * logging that reply and clears the flag. onResume reads it to keep input off in the meantime.
     */
    private boolean     mFirstAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields used just below are set in connectViews, so the views must already be bound
        // once this call returns.
        super.onCreate(savedInstanceState, R.layout.activity_configure);
        // Registering here, before the ATI is sent, lets its reply reach onUpdateUI.
        mController.addListener(this);
        if (!mController.isCommandInterfaceUsed()) {
            // may be application was killed during usage, so really grab interface
            mFirstAccess = true;
            mInputCommand.setEnabled(false);
            mButtonSend.setEnabled(false);
            // No mCommand is set for this request, which is why updateViews must not build a log
            // entry for its reply.
            mController.sendCommand("ATI");
        }
    }

    @Override
    protected void onResume() {
        if (mAdc.isTraceEnabled()) {
            Log.d(TAG, "onResume");
        }
        // While the claiming "ATI" is unanswered, input stays off; updateViews turns it on.
        if (!mFirstAccess) {
            mInputCommand.setEnabled(true);
            mButtonSend.setEnabled(true);
        }
        // The listener is added again on every resume, so updates that arrive after returning to
        // this screen still reach updateViews.
        mController.addListener(this);
        super.onResume();
    }

    // AdcControllerNotification
    @Override
    public void onConnected(AdcController controller, int status) {
        // nope
    }

    @Override
    public void onDisconnected(AdcController controller, String error) {
        if (mAdc.isTraceEnabled()) {
            Log.d(TAG, "onDisconnected " + error);
        }
        // Only an alert is shown; the screen stays open and the log is not changed.
        showErrorAlert("ADC device is disconnected");
    }

    @Override
    public void onUpdateUI(AdcController controller, UIUpdateEvent event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        };
        // updateViews changes widgets, which Android allows only on the UI thread, so it is posted
        // there whatever thread the controller calls back on. The event itself is not examined.
        runOnUiThread(runnable);
    }

    @Override
    protected void connectViews() {
        mInputCommand = findViewById(R.id.mInputCommand);
        mList = findViewById(R.id.mList);
        mButtonSend = findViewById(R.id.mButtonSend);
        mButtonBack = findViewById(R.id.mButtonBack);
        mButtonLog = findViewById(R.id.mButtonLog);

        // Binding the list here shows the entries already in mHayesLog when the screen opens
        // again.
        initializeLogListView();

        // Input starts disabled. onResume turns it on unless the claiming ATI is pending, and
        // updateViews always turns it on.
        mInputCommand.setEnabled(false);
        mButtonSend.setEnabled(false);

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonSend();
            }
        });
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigureActivity.this.finish();
            }
        });
        mButtonLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigureActivity.this.startActivity(new Intent(ConfigureActivity.this, LogActivity.class));
            }
        });
    }

    /**
     * Opens the log screen the same way the log button does, and returns true to report the action
     * as handled.
     */
    boolean onActionLog() {
        startActivity(new Intent(this, LogActivity.class));
        return true;
    }

    /*
     * called when response from controller received
     */
    void updateViews() {
        // An empty response means there is nothing to log, but the steps after the if still run
        // and re-enable input.
        String response = mController.getResponse();
        if (mAdc.isTraceEnabled()) {
            Log.d(TAG, "updateViews");
        }
        // Example: command "AT+X" with response "AT+X\r\nERROR\r\n" parses to an empty answer and
        // result "ERROR". The log gets only the line "ERROR", while the list gains a row for
        // "AT+X". The result is added even when parse found no status, in which case it is an
        // empty string.
        if (!mFirstAccess && response.length() != 0) {
            HayesCommand hayes = new HayesCommand(mCommand, response);
            mHayesLog.add(hayes);
            response = hayes.getResponse();
            // add AT command response
            if (response.length() != 0) {
                mLogger.add(response);
            }
            // add command exection status
            mLogger.add(hayes.getResult());
            // The adapter counts mHayesLog itself, so this notification is what makes the new row
            // appear.
            mLogAdapter.notifyDataSetChanged();
        }
        scrollListViewToBottom();
        // The flag is cleared on every update, so only the first update after the claiming ATI is
        // skipped.
        mFirstAccess = false;
        mInputCommand.setEnabled(true);
        mButtonSend.setEnabled(true);
    }

    /**
     * Posting delays the selection until the list has processed the data change, so the new last
     * row exists when it is selected.
     */
    private void scrollListViewToBottom() {
        if (mAdc.isTraceEnabled()) {
            Log.d(TAG, "scroll list view to bottom");
        }
        mList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last index so the list scrolls to the bottom
                mList.setSelection(mLogAdapter.getCount() - 1);
            }
        });
    }

    /*
     * called when send button pressed
     */
    void onButtonSend() {
        mCommand = mInputCommand.getText().toString();
        // The check ignores case, so "ati" and "AT+BNDLIST" are sent. Text such as "help" is
        // dropped with no feedback, and the controls stay enabled.
        if (mCommand.toLowerCase().startsWith("at")) {
            mButtonSend.setEnabled(false);
            mInputCommand.setEnabled(false);
            // The send is logged before the controller call, so it comes before anything the reply
            // adds.
            mLogger.add("Send command '" + mCommand + "'");
            mController.sendCommand(mCommand);
        }
    }

    void initializeLogListView() {
        if (mAdc.isTraceEnabled()) {
            Log.d(TAG, "initializeLogListView");
        }
        // The adapter is created only while mLogAdapter is null and is reused otherwise. It keeps
        // no items of its own: getCount reads mHayesLog and getView builds each row with
        // createLogCell, so the resource id 0 passed here is never used.
        if (mLogAdapter == null) {
            Log.d(TAG, "create data adapter for log list view");
            mLogAdapter = new ArrayAdapter<HayesCommand>(this, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return createLogCell(position);
                }
                @Override
                public int getCount() {
                    return mHayesLog.size();
                }
            };
        }
        mList.setAdapter(mLogAdapter);
        if (mAdc.isTraceEnabled()) {
            Log.d(TAG, "scroll list view to bottom");
        }
        // Jumps straight to the last entry when the screen opens. Unlike scrollListViewToBottom,
        // this runs without posting.
        mList.setSelection(mLogAdapter.getCount() - 1);
    }

    /**
     * A new row is inflated on every call, with no reuse of convertView.
     */
    private View createLogCell(int position) {
        HayesCommand cmd = mHayesLog.get(position);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against mList without attaching gives the row layout params from the list,
        // which the tall-cell branch below edits.
        View cell = inflater.inflate(R.layout.hayes_cell, mList, false);
        TextView mainTitle = cell.findViewById(R.id.mMainLine);
        mainTitle.setText(">> " + cmd.getCommand());

        // Matching ignores case. Heights are in pixels and chosen by screen density: 560 dpi or
        // xxxhigh gives 550, while 400, 420 or xxhigh gives 450, and any other density gives 300.
        // So a 480 dpi phone gets 450-pixel rows for these two commands.
        boolean tallCell = (cmd.getCommand().equalsIgnoreCase("at+bndlist")) || (cmd.getCommand().equalsIgnoreCase("ati88"));
        if (tallCell) {
            ViewGroup.LayoutParams params = cell.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_560 :
                case DisplayMetrics.DENSITY_XXXHIGH :
                    params.height = 550;
                    break;

                case DisplayMetrics.DENSITY_400 :
                case DisplayMetrics.DENSITY_420 :
                case DisplayMetrics.DENSITY_XXHIGH :
                    params.height = 450;
                    break;


                default:
                    params.height = 300;
                    break;
            }

            cell.setLayoutParams(params);
        }

        TextView subTitle = cell.findViewById(R.id.mSubLine);
        subTitle.setText(cmd.getResponse());
        // The sub line is held at 50 pixels, except in a tall cell, where the answer takes its room.
        if (!tallCell) {
            subTitle.setHeight(50);
        }
        TextView responseTitle = cell.findViewById(R.id.mResult);
        responseTitle.setText(cmd.getResult());

        return cell;
    }

    /**
     * One list row: the command, its reply text and a status word. All three are filled by parse
     * from the constructor, so the getters return parsed values.
     */
    class HayesCommand {
        private String mCommand;
        private String mResponse;
        private String mResult;

        public HayesCommand(String command, String response) {
            // Stays empty when parse finds no status word after some text.
            mResult = "";
            mCommand = command;
            mResponse = response;
            Log.d(TAG, "HAYES cmd      '" + mCommand +  "'");
            parse();
            Log.d(TAG, "HAYES response '" + mResponse + "'");
            Log.d(TAG, "HAYES result   '" + mResult + "'");
        }

        public String getCommand() {
            return mCommand;
        }
        public String getResult() {
            return mResult;
        }
        public String getResponse() {
            return mResponse;
        }

        /*
        *   response can be in form
        *   <execution result>
        *   <answer>\r
        *   <execution result>\r
        *   \r
        *   <answer>\r
        *   \r
        *   <execution result> where execution result is
        *   OK, ERROR, NO CARRIER
        *
        *   remove from response echo of command and execution result
        *
        */
        void parse() {
            // remove all \r chars
            mResponse = mResponse.replace("\r", "");
            // response can have 2 forms - with result in last line and without
            int index = mResponse.indexOf("OK");
            // A status must follow some text, so a reply that begins with it is not matched.
            // Example: "ATI" and "ATI\nGarmelix\n\nOK\n" keep "ATI\nGarmelix\n\n"; the echo is then cut
            // to "\nGarmelix\n\n".
            if (index  > 0) {
                mResponse = mResponse.substring(0, index);
                // remove command echo line
                if (mResponse.indexOf(mCommand) != -1) {
                    mResponse = mResponse.substring(mCommand.length());
                }
                mResult = "OK";
            } else if (mResponse.indexOf("ERROR") > 0) {
                mResult = "ERROR";
                mResponse = "";
            } else if (mResponse.indexOf("NO CARRIER") > 0) {
                mResponse = "";
                mResult = "NO CARRIER";
            }
        }
    }
}
