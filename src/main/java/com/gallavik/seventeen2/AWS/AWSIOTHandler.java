/*
 * Connects one MQTT client to the broker, subscribes to the command topic once the connection
 * succeeds, and passes each message payload, decoded as UTF-8, to the callback on the given
 * activity's UI thread. Connecting, subscribing and disconnecting are asynchronous. mDisconnected
 * is the state shared between disconnectMqtt and those callbacks. Because of it, a disconnect
 * asked for before the connection completes closes the client when the connection completes, and
 * messages already queued for the UI thread are not delivered after it.
 */
package com.gallavik.seventeen2.AWS;

import android.app.Activity;
import android.util.Log;

import com.gallavik.seventeen2.Base.Constants;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * Concert commands over MQTT (Eclipse Paho). startIoT connects to Constants.MQTT_SERVER_URI and
 * subscribes to TOPIC = "seventeen2/" + Constants.KPOP_GROUP_NAME + "/command"; every message text
 * (e.g. "turn on", "party:10") goes to the callback on the activity's UI thread.
 * disconnectMqtt ends the session.
 */
public class AWSIOTHandler {
    private static final String TAG = "AWSIOTHandler";

    public static final String TOPIC = "seventeen2/" + Constants.KPOP_GROUP_NAME + "/command";

    private final AWSIOTEventCallback mCallback;
    private MqttAsyncClient mClient;
    /**
     * Written by disconnectMqtt and read on Paho's threads and on the UI thread, hence volatile.
     * Nothing in this class resets it, so once set, a later startIoT connects and then closes
     * again in onSuccess.
     */
    private volatile boolean mDisconnected = false;

    public AWSIOTHandler(AWSIOTEventCallback callback) {
        mCallback = callback;
    }

    public void startIoT(final Activity activity) {
        try {
            // Each call makes a new client with a generated id and in-memory persistence, so
            // nothing is kept on disk between runs.
            mClient = new MqttAsyncClient(Constants.MQTT_SERVER_URI, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            mClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    // The loss is only logged; nothing here reconnects, so messages stop arriving
                    // until startIoT runs again.
                    Log.d(TAG, "connection lost");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The bytes are decoded as UTF-8. The topic is not looked at, since TOPIC is
                    // the only subscription.
                    final String msg = new String(message.getPayload(), StandardCharsets.UTF_8);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, so a message queued before
                            // disconnectMqtt is dropped rather than delivered.
                            if (!mDisconnected) mCallback.onEvent(msg);
                        }
                    });
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscription from earlier sessions, which
            // is why onSuccess subscribes on every connect.
            options.setCleanSession(true);
            mClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // disconnectMqtt may have been called while the connection was made.
                        if (mDisconnected) {
                            closeClient();
                            return;
                        }
                        // QoS 1 gives at-least-once delivery, so the same command can reach the
                        // callback more than once.
                        mClient.subscribe(TOPIC, 1);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // A failed connect is only logged; the handler then has no connection and does
                    // not retry.
                    Log.d(TAG, "connect failed: " + exception);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void disconnectMqtt() {
        mDisconnected = true;
        // While the connect is still in progress only the flag is set here, and onSuccess closes
        // the client once it connects.
        if (mClient != null && mClient.isConnected()) {
            closeClient();
        }
    }

    private void closeClient() {
        try {
            mClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "disconnected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "disconnect failed: " + exception);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
