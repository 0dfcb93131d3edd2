package com.garmelix.adcutility;

/**
 * Implemented by the screens: what the controller reports to its listener.
 */
public interface AdcControllerNotification {
    void onConnected(AdcController controller, int status);
    void onDisconnected(AdcController controller, String error);
    void onUpdateUI(AdcController controller, UIUpdateEvent event);
}
