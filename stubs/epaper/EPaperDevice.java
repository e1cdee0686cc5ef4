/*
 * Stand-in for the e-paper device (a device, which can't be had here). It speaks the app's MQTT 5
 * protocol: commands arrive on e-paper/{id}/command, and replies (with the command's correlation
 * data), events and online/offline go to e-paper/{id}/status. It keeps its own state: files exist
 * only after downloadFile really fetched them over HTTP, storage is a fixed total less their sizes.
 *
 * Run: mvn -q test-compile exec:java -Dexec.args="tcp://127.0.0.1:1883 A1B2C3D4E5F6 [batteryPercent]"
 */
package epaper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

public class EPaperDevice implements MqttCallback {

    public static final String MODEL = "EPD-STUB";
    public static final String FIRMWARE = "1.0.0-stub";
    public static final long TOTAL_BYTES = 4L * 1024 * 1024;
    public static final int DEFAULT_BATTERY = 87;

    private final String brokerUri;
    private final String id;
    private final int batteryPercent;
    private final String statusTopic;
    private final Map<String, Long> files = new LinkedHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private long intervalMs = 0;
    private MqttClient client;

    public EPaperDevice(String brokerUri, String id, int batteryPercent) {
        this.brokerUri = brokerUri;
        this.id = id;
        this.batteryPercent = batteryPercent;
        this.statusTopic = "e-paper/" + id + "/status";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: EPaperDevice <brokerUri> <deviceId, 12 hex digits> [batteryPercent]");
            System.exit(2);
        }
        int battery = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_BATTERY;
        new EPaperDevice(args[0], args[1].toUpperCase(), battery).start();
        System.out.println("device " + args[1] + " online at " + args[0] + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }

    public void start() throws MqttException {
        client = new MqttClient(brokerUri, "epd-" + id, new MemoryPersistence());
        client.setCallback(this);
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setCleanStart(true);
        options.setWill(statusTopic, new MqttMessage("offline".getBytes(StandardCharsets.UTF_8), 1, false, null));
        client.connect(options);
        client.subscribe("e-paper/" + id + "/command", 1);
        publish("online", null);
        publish(event("hello", props("model", MODEL)), null);
    }

    /** Leaves like a sleeping device: says offline, then disconnects. */
    public synchronized void stop() {
        if (worker.isShutdown()) {
            return;
        }
        worker.execute(() -> {
            try {
                publish("offline", null);
                client.disconnect();
                client.close();
            } catch (MqttException ignored) {
            }
        });
        worker.shutdown();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        byte[] correlation = message.getProperties() != null ? message.getProperties().getCorrelationData() : null;
        String body = new String(message.getPayload(), StandardCharsets.UTF_8);
        // Replies are published from the worker, never from the client's own callback thread.
        worker.execute(() -> {
            try {
                handle(JsonParser.parseString(body).getAsJsonObject(), correlation);
            } catch (Exception e) {
                System.err.println("device " + id + ": " + e);
            }
        });
    }

    private void handle(JsonObject command, byte[] correlation) throws MqttException {
        String action = command.has("action") ? command.get("action").getAsString() : "";
        JsonObject payload = command.has("payload") ? command.getAsJsonObject("payload") : new JsonObject();
        switch (action) {
            case "battGet":
                reply(correlation, battery());
                break;
            case "idGet": {
                JsonObject info = props("model", MODEL);
                info.addProperty("mac", id.replaceAll("(..)(?!$)", "$1:"));
                info.addProperty("fw", FIRMWARE);
                info.add("fsSpaceUpdate", space());
                info.add("fsListUpdate", fileList());
                info.add("battUpdate", battery());
                reply(correlation, info);
                break;
            }
            case "fsListGet":
                reply(correlation, fileList());
                break;
            case "fsSpaceGet":
                reply(correlation, space());
                break;
            case "imgAutoGet":
            case "imgAutoSet": {
                if (action.equals("imgAutoSet")) {
                    intervalMs = payload.get("intervalMs").getAsLong();
                }
                JsonObject interval = new JsonObject();
                interval.addProperty("intervalMs", intervalMs);
                reply(correlation, interval);
                break;
            }
            case "imgShow": {
                String name = payload.get("name").getAsString();
                reply(correlation, new JsonObject());
                JsonObject progress = props("name", name);
                if (files.containsKey(name)) {
                    progress.addProperty("state", "START");
                    publish(event("imgProgress", progress), null);
                    progress = props("name", name);
                    progress.addProperty("result", "OK");
                } else {
                    progress.addProperty("result", "FAIL");
                    progress.addProperty("errorCode", "FILE_NOT_FOUND");
                }
                progress.addProperty("state", "DONE");
                publish(event("imgProgress", progress), null);
                break;
            }
            case "fsDel": {
                String name = payload.get("name").getAsString();
                if (files.remove(name) != null) {
                    reply(correlation, new JsonObject());
                } else {
                    error(correlation, "FILE_NOT_FOUND", "no file " + name);
                }
                break;
            }
            case "downloadFile": {
                String url = payload.get("url").getAsString();
                String name = payload.has("filename") ? payload.get("filename").getAsString()
                        : url.substring(url.lastIndexOf('/') + 1);
                reply(correlation, new JsonObject());
                download(url, name);
                break;
            }
            case "sysSleep":
                reply(correlation, new JsonObject());
                publish("offline", null);
                client.disconnect();
                break;
            default:
                error(correlation, "UNKNOWN_ACTION", "unknown action " + action);
        }
    }

    private void download(String url, String name) throws MqttException {
        JsonObject status = props("name", name);
        String errorCode = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != 200) {
                errorCode = "HTTP_" + connection.getResponseCode();
            } else {
                long size;
                try (InputStream in = connection.getInputStream()) {
                    size = in.transferTo(java.io.OutputStream.nullOutputStream());
                }
                if (size > freeBytes() + files.getOrDefault(name, 0L)) {
                    errorCode = "NO_SPACE";
                } else {
                    files.put(name, size);
                }
            }
        } catch (Exception e) {
            errorCode = "IO_ERROR";
        }
        status.addProperty("status", errorCode == null ? "success" : "failure");
        if (errorCode != null) {
            status.addProperty("errorCode", errorCode);
        }
        publish(event("downloadStatus", status), null);
    }

    private long freeBytes() {
        return TOTAL_BYTES - files.values().stream().mapToLong(Long::longValue).sum();
    }

    private JsonObject space() {
        JsonObject space = new JsonObject();
        space.addProperty("totalBytes", TOTAL_BYTES);
        space.addProperty("freeBytes", freeBytes());
        return space;
    }

    private JsonObject fileList() {
        JsonArray list = new JsonArray();
        files.forEach((name, size) -> {
            JsonObject file = props("name", name);
            file.addProperty("sizeBytes", size);
            list.add(file);
        });
        JsonObject result = new JsonObject();
        result.add("files", list);
        return result;
    }

    private JsonObject battery() {
        JsonObject battery = new JsonObject();
        battery.addProperty("socPercent", batteryPercent);
        return battery;
    }

    private static JsonObject props(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static String event(String type, JsonObject payload) {
        JsonObject event = props("action", "event");
        event.addProperty("eventType", type);
        event.add("payload", payload);
        return event.toString();
    }

    private void reply(byte[] correlation, JsonObject payload) throws MqttException {
        JsonObject response = props("action", "response");
        response.addProperty("status", "success");
        response.add("payload", payload);
        publish(response.toString(), correlation);
    }

    private void error(byte[] correlation, String code, String message) throws MqttException {
        JsonObject error = props("code", code);
        error.addProperty("message", message);
        JsonObject response = props("action", "response");
        response.addProperty("status", "error");
        response.add("error", error);
        publish(response.toString(), correlation);
    }

    private void publish(String body, byte[] correlation) throws MqttException {
        MqttMessage message = new MqttMessage(body.getBytes(StandardCharsets.UTF_8));
        message.setQos(1);
        if (correlation != null) {
            MqttProperties properties = new MqttProperties();
            properties.setCorrelationData(correlation);
            message.setProperties(properties);
        }
        client.publish(statusTopic, message);
    }

    @Override
    public void disconnected(MqttDisconnectResponse disconnectResponse) {
    }

    @Override
    public void mqttErrorOccurred(MqttException exception) {
    }

    @Override
    public void deliveryComplete(IMqttToken token) {
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
    }

    @Override
    public void authPacketArrived(int reasonCode, MqttProperties properties) {
    }
}
