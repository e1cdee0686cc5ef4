/*
 * Holds one Paho MQTT v5 async client and forwards its connection events, messages and errors to a
 * Listener. connectAndSubscribe and reconnect first cache the topic list, all at QoS 1, then build
 * a client with automatic reconnect and a persistent session. The cached topics are subscribed on
 * connect success and again in every connectComplete, so subscriptions come back after each
 * automatic reconnect. publishCommand sends UTF-8 payloads with optional correlation data and
 * records each request id with its send time; checkRequestComplete and cleanupTimeoutRequests
 * remove those entries. Connection methods synchronize on the manager, while the topic arrays use
 * a separate lock because Paho threads also read them.
 */
package com.example.devicecmd.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttActionListener;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

/**
 * 默认 MQTT 管理器，实现长连接与请求管理。
 */
public class MqttManager {

    private final String serverUri;
    private final String username;
    private final String password;
    /**
     * Null before the first connect and after disconnect; each connect builds a new client instead
     * of reusing the old one.
     */
    private MqttAsyncClient client;
    private final Listener listener;
    /**
     * Maps request id to publish time in epoch milliseconds. Only messages sent with correlation
     * data add entries.
     */
    private final ConcurrentHashMap<String, Long> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole rather than edited in place, and kept the same length as subscribedQos
     * under subscriptionLock.
     */
    private volatile String[] subscribedTopics = new String[0];
    private volatile int[] subscribedQos = new int[0];
    private final Object subscriptionLock = new Object();

    /**
     * Connection events and messages arrive on Paho's callback threads, while errors from
     * publishCommand or from client creation arrive on the caller's thread. A null listener
     * silences all of them.
     */
    public interface Listener {
        void onConnected();
        void onMessage(String topic, String payload, byte[] correlationData);
        void onDisconnected();
        void onError(Throwable error);
    }

    public MqttManager(String host, int port, boolean useTls, String username, String password, Listener listener) {
        String protocol = useTls ? "ssl" : "tcp";
        this.serverUri = protocol + "://" + host + ":" + port;
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    public synchronized void connectAndSubscribe(String[] topics) {
        // The topics are cached before the connection check, so an already connected client
        // subscribes to the new list at once. Topics dropped from the list stay subscribed on the
        // broker.
        cacheSubscriptions(topics);
        if (client != null && client.isConnected()) {
            subscribeCachedTopics();
            return;
        }
        // A client that is still connecting or reconnecting is torn down before it is replaced.
        disconnect();

        try {
            // The id is "e-paper-app-" plus the first 8 characters of a random UUID, so each new
            // client gets a different id.
            String clientId = "e-paper-app-" + UUID.randomUUID().toString().substring(0, 8);
            client = new MqttAsyncClient(serverUri, clientId, null);
            client.setCallback(new MqttCallback() {
                @Override
                public void disconnected(MqttDisconnectResponse disconnectResponse) {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }

                @Override
                public void mqttErrorOccurred(MqttException exception) {
                    if (listener != null) {
                        listener.onError(exception);
                    }
                }

                @Override
                public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage message) {
                    // The payload is always decoded as UTF-8. Correlation data is passed on only
                    // when the message carries the property, and is null otherwise.
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    byte[] correlation = null;
                    MqttProperties properties = message.getProperties();
                    if (properties != null && properties.getCorrelationData() != null) {
                        correlation = properties.getCorrelationData();
                    }
                    if (listener != null) {
                        listener.onMessage(topic, payload, correlation);
                    }
                }

                @Override
                public void deliveryComplete(IMqttToken token) {
                }

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // This runs after the first connect and after each automatic reconnect. The
                    // first connect also subscribes in onSuccess, so both paths may subscribe.
                    subscribeCachedTopics();
                    if (listener != null) {
                        listener.onConnected();
                    }
                }

                @Override
                public void authPacketArrived(int reasonCode, MqttProperties properties) {
                }
            });

            MqttConnectionOptions options = new MqttConnectionOptions();
            // Settings: automatic reconnect on, session kept across connects (cleanStart false),
            // 60-second keep-alive, and at most 5 topic aliases.
            options.setAutomaticReconnect(true);
            options.setCleanStart(false);
            options.setKeepAliveInterval(60);
            options.setTopicAliasMaximum(5);
            // Credentials are sent only with a non-empty username, and a null password becomes an
            // empty byte array. A password given without a username is not sent.
            if (username != null && !username.isEmpty()) {
                options.setUserName(username);
                options.setPassword(password != null ? password.getBytes(StandardCharsets.UTF_8) : new byte[0]);
            }

            client.connect(options, null, new MqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    subscribeCachedTopics();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (listener != null) {
                        listener.onError(exception);
                    }
                }
            });
        } catch (MqttException e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * The callback is detached first so that tearing down the client does not send onDisconnected
     * or onError to the listener. Each step has its own try, so a failure in one still lets close
     * run and client be cleared. With no client it returns at once.
     */
    public synchronized void disconnect() {
        if (client == null) {
            return;
        }
        try {
            client.setCallback(null);
        } catch (Exception ignored) {
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            } else {
                // A connect or automatic reconnect still in progress is stopped, so close can
                // release the client.
                client.disconnectForcibly(0, 0, false);
            }
        } catch (Exception ignored) {
        }
        try {
            client.close();
        } catch (Exception ignored) {
        }
        // Clearing the field makes isConnected and publishCommand report "not connected", and the
        // next connect builds a new client.
        client = null;
    }

    public synchronized void reconnect(String[] topics) {
        cacheSubscriptions(topics);
        if (client != null && client.isConnected()) {
            subscribeCachedTopics();
            return;
        }
        // connectAndSubscribe caches the same topics again and then finds no client to tear down.
        disconnect();
        connectAndSubscribe(topics);
    }

    /**
     * Re-sends the cached subscriptions. It does nothing without a client, without a connection or
     * with an empty cache.
     */
    public synchronized void ensureSubscriptions() {
        if (client == null) {
            return;
        }
        subscribeCachedTopics();
    }

    public void publishCommand(String topic, String payload, byte[] correlationData, int qos) {
        try {
            // Nothing is queued while offline: the command is dropped and an IllegalStateException
            // goes to onError.
            if (client == null || !client.isConnected()) {
                if (listener != null) {
                    listener.onError(new IllegalStateException("MQTT not connected"));
                }
                return;
            }
            org.eclipse.paho.mqttv5.common.MqttMessage message = new org.eclipse.paho.mqttv5.common.MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(qos);
            if (correlationData != null) {
                MqttProperties properties = new MqttProperties();
                properties.setCorrelationData(correlationData);
                message.setProperties(properties);
                // The request id is the correlation bytes decoded as text, which equals
                // MqttCommand.getRequestId when the bytes came from getCorrelationData. The entry
                // is recorded before publish, so a failed publish still leaves it until it is
                // removed or times out.
                String requestId = new String(correlationData, StandardCharsets.UTF_8);
                pendingRequests.put(requestId, System.currentTimeMillis());
            }
            client.publish(topic, message);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public void checkRequestComplete(String requestId) {
        // Removing an id that isn't present has no effect.
        pendingRequests.remove(requestId);
    }

    public void cleanupTimeoutRequests() {
        long now = System.currentTimeMillis();
        // Must be called by the owner from time to time; nothing here schedules it. An entry sent
        // at t=1000 is removed when now=31001 (30001 > 30000) but kept when now=31000.
        pendingRequests.entrySet().removeIf(entry -> now - entry.getValue() > 30_000);
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    private void cacheSubscriptions(String[] topics) {
        // Null or empty clears the cache. Later subscribe calls then do nothing, and earlier
        // broker subscriptions are not removed. The lock keeps both arrays the same length for
        // subscribeCachedTopics, which also runs on paho's threads.
        synchronized (subscriptionLock) {
            if (topics == null || topics.length == 0) {
                subscribedTopics = new String[0];
                subscribedQos = new int[0];
                return;
            }
            // The caller's array is copied, so later changes to it don't alter the cache.
            subscribedTopics = Arrays.copyOf(topics, topics.length);
            subscribedQos = new int[topics.length];
            // Every cached topic is subscribed at QoS 1.
            Arrays.fill(subscribedQos, 1);
        }
    }

    private void subscribeCachedTopics() {
        try {
            // Returns quietly when not connected; connectComplete subscribes once the connection
            // is up.
            if (client == null || !client.isConnected()) {
                return;
            }
            synchronized (subscriptionLock) {
                if (subscribedTopics == null || subscribedTopics.length == 0) {
                    return;
                }
                // Subscribes while holding the lock, so the topic and QoS arrays it reads are the
                // same length.
                client.subscribe(subscribedTopics, subscribedQos);
            }
        } catch (MqttException e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }
}
