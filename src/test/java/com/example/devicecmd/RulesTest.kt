/*
 * Unit checks of the rules beneath the MQTT jobs, each exercised through its public calls. They
 * cover how endpoint text becomes a host and port and when TLS is chosen, how saved devices are
 * stored, named and removed, how incoming messages get their type, and how commands carry and
 * renew their request id.
 */
package com.example.devicecmd

import com.example.devicecmd.mqtt.MqttCommand
import com.example.devicecmd.mqtt.MqttMessage
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the jobs: endpoint forms, saved devices, the message types, commands. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun endpointsTakeHostPortAndUriFormsAndTlsFollowsThePort() {
        // Surrounding spaces are trimmed and a host:port pair is split.
        assertEquals("localhost" to 1884, MqttPreferences.normalizeEndpoint(" localhost:1884 ", 1883))
        // A scheme and a path are dropped, and the port is taken from the text.
        assertEquals("broker.example" to 8884, MqttPreferences.normalizeEndpoint("ssl://broker.example:8884/x", 1883))
        assertEquals("broker.example" to 1883, MqttPreferences.normalizeEndpoint("tcp://broker.example", 1883))
        // With no port in the text and a default of 0, the result is 8883.
        assertEquals("broker.example" to 8883, MqttPreferences.normalizeEndpoint("broker.example", 0))
        // An IPv6 host keeps its brackets.
        assertEquals("[::1]" to 1884, MqttPreferences.normalizeEndpoint("[::1]:1884", 1883))
        // Blank input gives an empty host with the default port.
        assertEquals("" to 1883, MqttPreferences.normalizeEndpoint("  ", 1883))
        assertTrue(MqttPreferences.shouldUseTls(8883) && MqttPreferences.shouldUseTls(443))
        assertFalse(MqttPreferences.shouldUseTls(1883))
    }

    @Test
    fun savedDevicesAreReplacedByIdRemovedAndNamedByAlias() {
        val context = RuntimeEnvironment.getApplication()
        val manager = DeviceManager(context)
        manager.saveDevice(DeviceManager.SavedDevice("ABCDEF123456", "Hall", model = "EPD-1"))
        // Saving the same id again replaces the entry instead of adding a second one.
        manager.saveDevice(DeviceManager.SavedDevice("ABCDEF123456", "Kitchen", model = "EPD-1"))
        manager.saveDevice(DeviceManager.SavedDevice("0A0B0C0D0E0F"))
        manager.updateLastSeen("ABCDEF123456", "")
        // The replaced entry stays first, and the device saved without an alias has an empty one.
        assertEquals(listOf("Kitchen", ""), manager.getSavedDevices().map { it.alias })
        // updateLastSeen with an empty second argument leaves the saved model as it was.
        assertEquals("EPD-1", manager.getSavedDevices().first().model)
        // The display name is the alias followed by the last six characters of the id. A device
        // without an alias shows its bare id.
        assertEquals("Kitchen (123456)", manager.getDisplayName("ABCDEF123456"))
        assertEquals("0A0B0C0D0E0F", manager.getDisplayName("0A0B0C0D0E0F"))

        // Removing an unknown id returns false, and removing a saved one returns true.
        assertFalse(manager.removeDevice("FFFFFFFFFFFF"))
        assertTrue(manager.removeDevice("ABCDEF123456"))
        assertFalse(manager.isDeviceSaved("ABCDEF123456"))

        // Stored text that is not JSON reads back as an empty list.
        context.getSharedPreferences("device_manager", 0).edit().putString("saved_devices", "not json").commit()
        assertEquals(emptyList<DeviceManager.SavedDevice>(), manager.getSavedDevices())
    }

    @Test
    fun messagesAreTypedByActionOrPlainStatus() {
        // The correlation bytes become requestId.
        val ok = MqttMessage("""{"action":"response","status":"success","payload":{"socPercent":5}}""", "r1".toByteArray())
        assertEquals(MqttMessage.Type.RESPONSE, ok.type)
        assertTrue(ok.isSuccess)
        assertEquals("r1", ok.requestId)
        assertEquals(5, ok.payload.getInt("socPercent"))

        val failed = MqttMessage("""{"action":"response","status":"error","error":{"code":"E1","message":"m"}}""", null)
        assertFalse(failed.isSuccess)
        assertEquals("E1", failed.errorCode)

        val event = MqttMessage("""{"action":"event","eventType":"downloadStatus","payload":{}}""", null)
        // A download-status event is neither a hello nor a success, and it has no error object.
        assertTrue(event.isDownloadStatusEvent && !event.isHelloEvent && !event.isSuccess)
        assertNull(event.error)

        // Plain text counts as an online status despite surrounding whitespace and a capital O.
        assertTrue(MqttMessage(" Online \n", null).isOnlineStatus)
        assertTrue(MqttMessage("""{"action":"status","state":"offline"}""", null).isOfflineStatus)
        // An unknown action and non-JSON text both give UNKNOWN.
        assertEquals(MqttMessage.Type.UNKNOWN, MqttMessage("""{"action":"other"}""", null).type)
        assertEquals(MqttMessage.Type.UNKNOWN, MqttMessage("gone", null).type)
    }

    @Test
    fun commandsCarryTheirRequestIdAndDuplicatesAreIndependent() {
        val command = MqttCommand.imgShow("a.bmp")
        // The correlation data are the bytes of the request id.
        assertArrayEquals(command.requestId.toByteArray(), command.correlationData)
        val copy = command.duplicate()
        // A duplicate gets a new request id but the same JSON, since the JSON carries no request
        // id.
        assertNotEquals(command.requestId, copy.requestId)
        assertEquals(command.toJson(), copy.toJson())
        assertEquals("""{"action":"imgShow","payload":{"name":"a.bmp"}}""", command.toJson())

        assertEquals("""{"action":"battGet"}""", MqttCommand.battGet().toJson())
        // An empty filename is left out of the payload.
        assertFalse(JSONObject(MqttCommand.downloadFile("http://h/f.bin", "").toJson()).getJSONObject("payload").has("filename"))
    }
}
