/*
 * Passes each board callback to a single listener and caches the board's latest analog value and
 * GPIO masks, so a screen shown later can read them without asking the board. connect stores the
 * listener and starts the link. The link-up callback then issues an analog read and a GPIO read.
 * The first GPIO answer marks the controller connected and fires onConnected, and later answers
 * fire onUpdateUI. A link-down clears the link state and fires onDisconnected. addListener
 * replaces the one listener rather than adding another.
 */
package com.garmelix.adcutility;

import com.garmelix.adcio.AdcPeripheral;

/**
 * Process-wide link to one ADC board. It keeps the last values the board reported and passes each
 * report on to one listener, the screen in front.
 */
public class AdcController implements AdcPeripheral.Callback {
    private static AdcController sInstance;

    private AdcPeripheral mPeripheral;
    private AdcControllerNotification mListener;
    private boolean mConnected;
    private boolean mCommandInterfaceUsed;
    private int mAnalogValue;
    /**
     * All ones puts 3 in every pin's 2-bit field, which the board's masks use for a pin not in
     * that mode. So until the first GPIO answer, no pin counts as an input or an output.
     */
    private int mGpioInMask = 0xFFFF;
    private int mGpioOutMask = 0xFFFF;
    private String mResponse = "";

    public static synchronized AdcController getInstance() {
        if (sInstance == null) {
            sInstance = new AdcController();
        }
        return sInstance;
    }

    public void connect(AdcPeripheral peripheral, AdcControllerNotification listener) {
        mPeripheral = peripheral;
        mListener = listener;
        peripheral.connect(this);
    }

    public void addListener(AdcControllerNotification listener) {
        mListener = listener;
    }

    /** Ends the link, or a connect still pending; onDisconnected follows. */
    public void disconnect() {
        if (mPeripheral != null) {
            mPeripheral.disconnect();
        }
    }

    public boolean isConnected() {return mConnected;}
    public boolean isScisSupported() {return mPeripheral != null && mPeripheral.isScisSupported();}
    public boolean isCommandInterfaceUsed() {return mCommandInterfaceUsed;}
    public int getAnalogValue() {return mAnalogValue;}
    public int getGpioInMask() {return mGpioInMask;}
    public int getGpioOutMask() {return mGpioOutMask;}

    /** Hands the last reply over once; "" while none is waiting. */
    public String getResponse() {
        String response = mResponse;
        mResponse = "";
        return response;
    }

    public void readAnalog() {
        mPeripheral.readAnalog();
    }

    public void readGPIOInput() {
        mPeripheral.readGpio();
    }

    public void readGPIOs() {
        mPeripheral.readGpio();
    }

    public void writeDigital(int outMask) {
        mPeripheral.writeOutputs(outMask);
    }

    public void setAnalogNotification(boolean on) {
        mPeripheral.setAnalogNotification(on);
    }

    public void setDigitalNotification(boolean on) {
        mPeripheral.setGpioNotification(on);
    }

    public void sendCommand(String command) {
        mCommandInterfaceUsed = true;
        mPeripheral.sendCommand(command);
    }

    // AdcPeripheral.Callback
    @Override
    public void onLinkChanged(boolean up, String reason) {
        if (up) {
            // The connection is reported once the GPIO answer to these reads arrives.
            mPeripheral.readAnalog();
            mPeripheral.readGpio();
        } else {
            // Cleared so a later connect starts with no stale reply and the command-interface flag
            // off; the cached masks and analog value are kept.
            mConnected = false;
            mCommandInterfaceUsed = false;
            mResponse = "";
            mListener.onDisconnected(this, reason);
        }
    }

    @Override
    public void onAnalog(int value) {
        mAnalogValue = value;
        // The analog answer to the link-up read arrives before the GPIO one and is only stored,
        // since the listener has not yet been told the link is up.
        if (mConnected) {
            mListener.onUpdateUI(this, UIUpdateEvent.ANALOG);
        }
    }

    @Override
    public void onGpio(int inMask, int outMask) {
        mGpioInMask = inMask;
        mGpioOutMask = outMask;
        if (mConnected) {
            mListener.onUpdateUI(this, UIUpdateEvent.GPIO);
        } else {
            // Set before the listener call, so isConnected is already true inside onConnected; the
            // status passed is always 0.
            mConnected = true;
            mListener.onConnected(this, 0);
        }
    }

    @Override
    public void onResponse(String response) {
        mResponse = response;
        mListener.onUpdateUI(this, UIUpdateEvent.RESPONSE);
    }
}
