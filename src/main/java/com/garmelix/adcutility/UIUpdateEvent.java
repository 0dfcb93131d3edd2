package com.garmelix.adcutility;

/**
 * What the board has reported: a new analog value, new GPIO masks or a command reply.
 */
public enum UIUpdateEvent {
    ANALOG,
    GPIO,
    RESPONSE
}
