// Stand-in for an ADC board and its link in the board maker's I/O library com.garmelix.adcio, which can't be had
// here. A simulated board: an analog input, 8 GPIO pins, notifications and, where it has one, the SCIS (Hayes AT)
// command interface. Its answers are posted to the main looper, as a radio's would be. setAnalogInput, setInput
// and drop let a test or a try play the world outside the board.
package com.garmelix.adcio;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class AdcPeripheral {
    /** Receives the board's answers, on the main looper. */
    public interface Callback {
        void onLinkChanged(boolean up, String reason);
        void onAnalog(int value);
        void onGpio(int inMask, int outMask);
        void onResponse(String response);
    }

    private static final long CONNECT_TIME_MS = 500;
    private static final int UNSET = 0;
    private static final int INPUT = 1;
    private static final int OUTPUT = 2;

    private final String mId;
    private final String mName;
    private final boolean mScisSupported;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int[] mMode = {OUTPUT, OUTPUT, OUTPUT, OUTPUT, INPUT, INPUT, INPUT, UNSET};
    private final int[] mLevel = new int[8];
    private int mAnalog = 512;
    private boolean mAnalogNotification;
    private boolean mGpioNotification;
    private Callback mCallback;         // set while the link is up or pending
    private boolean mLinkUp;

    AdcPeripheral(String id, String name, boolean scisSupported) {
        mId = id;
        mName = name;
        mScisSupported = scisSupported;
    }

    public String getId() {return mId;}
    public String getName() {return mName;}
    public boolean isScisSupported() {return mScisSupported;}

    public void connect(final Callback callback) {
        mCallback = callback;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLinkUp = true;
                callback.onLinkChanged(true, null);
            }
        }, CONNECT_TIME_MS);
    }

    /** Ends the link, or cancels a connect still pending. */
    public void disconnect() {
        end(mLinkUp ? "disconnected" : "connection cancelled");
    }

    /** The board drops the link from its side. */
    public void drop() {
        end("link lost");
    }

    private void end(final String reason) {
        final Callback callback = mCallback;
        if (callback == null) {
            return;
        }
        // Answers not yet delivered, a pending connect among them, are lost with the link.
        mHandler.removeCallbacksAndMessages(null);
        mCallback = null;
        mLinkUp = false;
        mAnalogNotification = false;
        mGpioNotification = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkChanged(false, reason);
            }
        });
    }

    public void readAnalog() {
        postAnalog();
    }

    public void readGpio() {
        postGpio();
    }

    /** Sets the output pins to the levels in the mask; other pins keep theirs. */
    public void writeOutputs(int outMask) {
        for (int i = 0; i < 8; i++) {
            int value = (outMask >> (i * 2)) & 3;
            if (mMode[i] == OUTPUT && value != 3) {
                mLevel[i] = value & 1;
            }
        }
        postGpio();
    }

    public void setAnalogNotification(boolean on) {
        mAnalogNotification = on;
    }

    public void setGpioNotification(boolean on) {
        mGpioNotification = on;
    }

    /** Answers as a modem does: the echo, the answer text if any, then OK or ERROR. */
    public void sendCommand(String command) {
        if (!mLinkUp || !mScisSupported) {
            return;
        }
        String name = command.trim().toUpperCase(Locale.ROOT);
        String answer = null;
        boolean ok = true;
        if (name.equals("ATI")) {
            answer = mName;
        } else if (!name.equals("AT")) {
            ok = false;
        }
        final Callback callback = mCallback;
        final String reply = command + "\r\n" + (answer == null ? "" : answer + "\r\n\r\n") + (ok ? "OK" : "ERROR") + "\r\n";
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(reply);
            }
        });
    }

    // the world outside the board
    public void setAnalogInput(int value) {
        boolean changed = value != mAnalog;
        mAnalog = value;
        if (changed && mAnalogNotification) {
            postAnalog();
        }
    }

    public void setInput(int pin, int level) {
        if (mMode[pin] == INPUT && mLevel[pin] != level) {
            mLevel[pin] = level;
            if (mGpioNotification) {
                postGpio();
            }
        }
    }

    private void postAnalog() {
        final Callback callback = mCallback;
        final int value = mAnalog;
        if (mLinkUp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAnalog(value);
                }
            });
        }
    }

    private void postGpio() {
        final Callback callback = mCallback;
        final int inMask = mask(INPUT);
        final int outMask = mask(OUTPUT);
        if (mLinkUp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onGpio(inMask, outMask);
                }
            });
        }
    }

    /** 2 bits a pin: the level of a pin in this mode, else 3. */
    private int mask(int mode) {
        int mask = 0;
        for (int i = 0; i < 8; i++) {
            mask |= (mMode[i] == mode ? mLevel[i] : 3) << (i * 2);
        }
        return mask;
    }
}
