/*
 * Builds JSON commands for the e-paper device protocol. Each static factory picks an action name
 * and an optional payload object and uses QoS 1, and the private constructor gives every instance
 * a fresh random UUID as its request id. toJson produces the text to publish, and
 * getCorrelationData turns the request id into the bytes that MqttManager.publishCommand attaches
 * as MQTT v5 correlation data and records as pending. MqttMessage later decodes those bytes back
 * into the same id string.
 */
package com.example.devicecmd.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT 命令构建器。
 */
public class MqttCommand {

    private final String action;
    private final JSONObject payload;
    private final String requestId;
    private final int qos;

    private MqttCommand(String action, JSONObject payload, int qos) {
        this.action = action;
        this.payload = payload;
        // Each instance gets its own id, so two commands built from the same arguments still match
        // different replies.
        this.requestId = UUID.randomUUID().toString();
        this.qos = qos;
    }

    public String getAction() {
        return action;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns a new array on each call, holding the UTF-8 bytes of the 36-character UUID text, so
     * decoding them gives back getRequestId.
     */
    public byte[] getCorrelationData() {
        return requestId.getBytes(StandardCharsets.UTF_8);
    }

    public int getQos() {
        return qos;
    }

    /**
     * imgShow("a.png") gives {"action":"imgShow","payload":{"name":"a.png"}}, while battGet()
     * gives {"action":"battGet"} because a null payload is left out. On JSONException the result
     * is "{}", which has no action at all.
     */
    public String toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("action", action);
            if (payload != null) {
                root.put("payload", payload);
            }
        } catch (JSONException ignored) {
            return "{}";
        }
        return root.toString();
    }

    // —— Display & Scheduler ——
    public static MqttCommand imgShow(String name) {
        // If building the payload fails, the factory still returns a command with the same action
        // and no payload, so no factory returns null; the other factories follow the same pattern.
        try {
            JSONObject payload = new JSONObject();
            payload.put("name", name);
            return new MqttCommand("imgShow", payload, 1);
        } catch (JSONException e) {
            return new MqttCommand("imgShow", null, 1);
        }
    }

    public static MqttCommand imgAutoSet(long intervalMs) {
        try {
            JSONObject payload = new JSONObject();
            // The interval goes out as a plain JSON number in milliseconds, with no range check
            // here.
            payload.put("intervalMs", intervalMs);
            return new MqttCommand("imgAutoSet", payload, 1);
        } catch (JSONException e) {
            return new MqttCommand("imgAutoSet", null, 1);
        }
    }

    public static MqttCommand imgAutoGet() {
        return new MqttCommand("imgAutoGet", null, 1);
    }

    // —— Battery & Files ——
    public static MqttCommand battGet() {
        return new MqttCommand("battGet", null, 1);
    }

    public static MqttCommand fsDel(String name) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("name", name);
            return new MqttCommand("fsDel", payload, 1);
        } catch (JSONException e) {
            return new MqttCommand("fsDel", null, 1);
        }
    }

    public static MqttCommand downloadFile(String url, String filename) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("url", url);
            // A null or empty filename leaves the payload with only the url key.
            if (filename != null && !filename.isEmpty()) {
                payload.put("filename", filename);
            }
            return new MqttCommand("downloadFile", payload, 1);
        } catch (JSONException e) {
            return new MqttCommand("downloadFile", null, 1);
        }
    }

    // —— System Control ——
    public static MqttCommand sysSleep(long durationMs) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("durationMs", durationMs);
            return new MqttCommand("sysSleep", payload, 1);
        } catch (JSONException e) {
            return new MqttCommand("sysSleep", null, 1);
        }
    }

    // —— Query Information ——
    public static MqttCommand idGet() {
        return new MqttCommand("idGet", null, 1);
    }

    public static MqttCommand fsSpaceGet() {
        return new MqttCommand("fsSpaceGet", null, 1);
    }

    public static MqttCommand fsListGet() {
        return new MqttCommand("fsListGet", null, 1);
    }

    /**
     * 生成当前命令的副本（payload 深拷贝，requestId 重新生成）。
     */
    public MqttCommand duplicate() {
        try {
            // Copies the payload by round-tripping it through its JSON text, so later edits to
            // either object don't reach the other. The constructor also assigns a new requestId,
            // so the copy is tracked as a separate request.
            JSONObject clonedPayload = payload != null ? new JSONObject(payload.toString()) : null;
            return new MqttCommand(action, clonedPayload, qos);
        } catch (JSONException ignored) {
            return new MqttCommand(action, null, qos);
        }
    }
}
