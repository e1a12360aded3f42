package com.gallavik.seventeen2.Base;

/**
 * App-wide settings. The server addresses are system properties so that a run points them at
 * this machine, where the server stand-ins listen.
 */
public class Constants {

    // Root server: answers the front server URL for PRODUCT_INDEX. Ends with "/".
    public static final String ROOT_SERVER = System.getProperty("seventeen2.root", "http://localhost:8180/");

    // Path parts appended to a server URL. Both end with "/".
    public static final String API_PREFIX = "api/";
    public static final String DOWNLOAD = "download/";

    // Group name: the key of this app's entry in the light stick settings.
    public static final String KPOP_GROUP_NAME = "seventeen2";

    // Product index sent to the root server.
    public static final int PRODUCT_INDEX = 1;

    // Battery percentage below which the light stick counts as low.
    public static final Integer BATTERY_LOW_VALUE = 10;

    // MQTT broker for the concert commands.
    public static final String MQTT_SERVER_URI = System.getProperty("seventeen2.mqtt", "tcp://localhost:18830");
}
