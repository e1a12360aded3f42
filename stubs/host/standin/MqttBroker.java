// MQTT broker stand-in for AWS IoT: an embedded Moquette broker at Constants.MQTT_SERVER_URI (this machine).
package standin;

import com.gallavik.seventeen2.AWS.AWSIOTHandler;
import com.gallavik.seventeen2.Base.Constants;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

public class MqttBroker {
    private static Server server;
    private static final Object lock = new Object();
    private static int subscriptions;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("MQTT broker on " + Constants.MQTT_SERVER_URI + ", topic " + AWSIOTHandler.TOPIC);
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        URI uri = URI.create(Constants.MQTT_SERVER_URI);
        Properties p = new Properties();
        p.setProperty(IConfig.HOST_PROPERTY_NAME, uri.getHost());
        p.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(uri.getPort()));
        p.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        // Any client may connect without credentials here, unlike AWS IoT, which requires each
        // client to authenticate (for example with an X.509 certificate) before it can connect,
        // publish or subscribe.
        p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        synchronized (lock) {
            subscriptions = 0;
        }
        server = new Server();
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                if (!msg.getTopicFilter().equals(AWSIOTHandler.TOPIC)) return;
                synchronized (lock) {
                    subscriptions++;
                    lock.notifyAll();
                }
            }
        }));
    }

    /** Waits until the group's topic has had at least count subscriptions since start(). */
    public static boolean awaitSubscriptions(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (subscriptions < count && System.currentTimeMillis() < end) {
                lock.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return subscriptions >= count;
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stopServer();
        server = null;
    }

    /** Publishes a concert command on the group's topic (AWSIOTHandler.TOPIC). */
    public static synchronized void publish(String text) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(AWSIOTHandler.TOPIC)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8))
                .build(), "standin");
    }
}
