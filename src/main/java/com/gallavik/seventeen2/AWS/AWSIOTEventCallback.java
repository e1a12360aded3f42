package com.gallavik.seventeen2.AWS;

/**
 * Receives each concert command text that AWSIOTHandler gets from the broker, on the UI thread.
 */
public interface AWSIOTEventCallback {
    void onEvent(String msg);
}
