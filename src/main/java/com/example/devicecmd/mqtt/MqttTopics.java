/*
 * Builds topic strings of the form e-paper/<deviceId>/command and e-paper/<deviceId>/status, so
 * "abc" gives "e-paper/abc/status". A null or empty id puts the "+" single-level wildcard in its
 * place. buildTopics returns a one-element array holding only the status topic.
 */
package com.example.devicecmd.mqtt;

/**
 * MQTT 主题工具。
 */
public final class MqttTopics {

    private MqttTopics() {
    }

    public static String commandTopic(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return "e-paper/+/command";
        }
        return "e-paper/" + deviceId + "/command";
    }

    public static String statusTopic(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return "e-paper/+/status";
        }
        return "e-paper/" + deviceId + "/status";
    }

    public static String statusTopicWildcard() {
        return "e-paper/+/status";
    }

    public static String[] buildTopics(String deviceId) {
        return new String[]{
                statusTopic(deviceId),
        };
    }
}
