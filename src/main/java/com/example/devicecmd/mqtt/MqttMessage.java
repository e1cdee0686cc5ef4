/*
 * Wraps one received MQTT payload and its correlation data and sorts it into a message type. The
 * constructor tries to parse the text as a JSON object and takes the type from its "action" value
 * ("response", "event" or "status"), otherwise UNKNOWN. Plain text "online" or "offline" counts as
 * STATUS with no JSON. The getters read fields from the parsed JSON and return "", null or false
 * when the type does not match or there is no JSON, so callers can test string results without
 * null checks.
 */
package com.example.devicecmd.mqtt;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析后的 MQTT 消息。
 */
public class MqttMessage {

    public enum Type {
        RESPONSE,
        EVENT,
        STATUS,
        UNKNOWN
    }

    private final Type type;
    private final String rawJson;
    private final JSONObject json;
    private final String requestId;
    private final byte[] correlationData;

    public MqttMessage(String rawJson, byte[] correlationData) {
        this.rawJson = rawJson;
        this.correlationData = correlationData;
        // Turns the correlation bytes back into text, the reverse of
        // MqttCommand.getCorrelationData; null when the message had no correlation data.
        this.requestId = correlationData != null ? new String(correlationData, StandardCharsets.UTF_8) : null;

        JSONObject jsonObj = null;
        Type parsedType = Type.UNKNOWN;
        try {
            jsonObj = new JSONObject(rawJson);
            // Received messages use the same "action" key that commands use for their names, but
            // here it holds the message kind; any other value leaves the type UNKNOWN.
            String action = jsonObj.optString("action", "");
            if ("response".equals(action)) {
                parsedType = Type.RESPONSE;
            } else if ("event".equals(action)) {
                parsedType = Type.EVENT;
            } else if ("status".equals(action)) {
                parsedType = Type.STATUS;
            }
        } catch (JSONException e) {
            // The text is trimmed and lower-cased before comparing, so " Online\n" becomes
            // "online" and gives STATUS.
            String normalized = rawJson == null ? "" : rawJson.trim().toLowerCase();
            if ("online".equals(normalized) || "offline".equals(normalized)) {
                parsedType = Type.STATUS;
            }
        }
        this.json = jsonObj;
        this.type = parsedType;
    }

    public Type getType() {
        return type;
    }

    public String getRawJson() {
        return rawJson;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getRequestId() {
        return requestId;
    }

    public byte[] getCorrelationData() {
        return correlationData;
    }

    public boolean isStatusMessage() {
        return type == Type.STATUS;
    }

    public boolean isSuccess() {
        // True only for a RESPONSE whose "status" is exactly "success"; every other type gives
        // false.
        if (type == Type.RESPONSE && json != null) {
            return "success".equals(json.optString("status", ""));
        }
        return false;
    }

    public JSONObject getPayload() {
        if (json == null) {
            return null;
        }
        // Reads "payload" for any type, and returns null when that key holds no JSON object.
        return json.optJSONObject("payload");
    }

    public JSONObject getError() {
        if (type == Type.RESPONSE && json != null) {
            return json.optJSONObject("error");
        }
        return null;
    }

    public String getErrorCode() {
        JSONObject error = getError();
        // Gives "" when there is no error object or it has no code; getErrorMessage follows the
        // same rule.
        return error != null ? error.optString("code", "") : "";
    }

    public String getErrorMessage() {
        JSONObject error = getError();
        return error != null ? error.optString("message", "") : "";
    }

    public String getEventType() {
        if (type == Type.EVENT && json != null) {
            return json.optString("eventType", "");
        }
        return "";
    }

    public String getStatusState() {
        if (type != Type.STATUS) {
            return "";
        }
        // A JSON status reads its "state" field, giving "" if the field is absent. A plain-text
        // status returns the normalized text, so "OFFLINE " gives "offline".
        if (json != null) {
            return json.optString("state", "");
        }
        return rawJson == null ? "" : rawJson.trim().toLowerCase();
    }

    public boolean isOnlineStatus() {
        // Compares ignoring case, so a JSON state of "Online" also counts.
        return type == Type.STATUS && "online".equalsIgnoreCase(getStatusState());
    }

    public boolean isOfflineStatus() {
        return type == Type.STATUS && "offline".equalsIgnoreCase(getStatusState());
    }

    public boolean isHelloEvent() {
        // Event names are compared exactly, including case.
        return type == Type.EVENT && "hello".equals(getEventType());
    }

    public boolean isFsSpaceUpdateEvent() {
        return type == Type.EVENT && "fsSpaceUpdate".equals(getEventType());
    }

    public boolean isFsListUpdateEvent() {
        return type == Type.EVENT && "fsListUpdate".equals(getEventType());
    }

    public boolean isBattUpdateEvent() {
        return type == Type.EVENT && "battUpdate".equals(getEventType());
    }

    public boolean isImgProgressEvent() {
        return type == Type.EVENT && "imgProgress".equals(getEventType());
    }

    public boolean isDownloadStatusEvent() {
        return type == Type.EVENT && "downloadStatus".equals(getEventType());
    }

    @Override
    public String toString() {
        // rawJson is left out, so a plain-text status prints json=null.
        return "MqttMessage{" +
                "type=" + type +
                ", requestId='" + requestId + '\'' +
                ", json=" + (json != null ? json.toString() : "null") +
                '}';
    }
}
