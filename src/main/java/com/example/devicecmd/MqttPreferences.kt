/*
 * Stores the MQTT broker settings in private SharedPreferences and cleans up endpoints typed by
 * the user. load reads each key and swaps a blank host or an out-of-range port for the defaults,
 * while save writes all four fields through apply. normalizeEndpoint splits raw host text, which
 * may include a scheme, a port or a path, into a host and a port.
 */
package com.example.devicecmd

import android.content.Context
import android.content.SharedPreferences
import java.net.URI

private const val PREFS_NAME = "mqtt_config"
private const val KEY_HOST = "host"
private const val KEY_PORT = "port"
private const val KEY_USERNAME = "username"
private const val KEY_PASSWORD = "password"

object MqttPreferences {
    const val DEFAULT_HOST = ""
    const val DEFAULT_PORT = 8883

    fun load(context: Context): MqttConfig {
        val prefs = prefs(context)
        val host = prefs.getString(KEY_HOST, DEFAULT_HOST)?.takeIf { it.isNotBlank() } ?: DEFAULT_HOST
        // A stored port outside 1..65535, such as 0, falls back to 8883.
        val port = prefs.getInt(KEY_PORT, DEFAULT_PORT).takeIf { it in 1..65535 } ?: DEFAULT_PORT
        val username = prefs.getString(KEY_USERNAME, "") ?: ""
        val password = prefs.getString(KEY_PASSWORD, "") ?: ""
        return MqttConfig(host = host, port = port, username = username, password = password)
    }

    fun save(context: Context, config: MqttConfig) {
        prefs(context).edit()
            .putString(KEY_HOST, config.host)
            .putInt(KEY_PORT, config.port)
            .putString(KEY_USERNAME, config.username)
            .putString(KEY_PASSWORD, config.password)
            .apply()
    }

    fun normalizeEndpoint(hostInput: String, rawPort: Int): Pair<String, Int> {
        val trimmedInput = hostInput.trim()
        // An invalid rawPort becomes 8883, but a port found in the host text below overrides it.
        var resolvedPort = rawPort.takeIf { it in 1..65535 } ?: DEFAULT_PORT
        if (trimmedInput.isEmpty()) {
            return "" to resolvedPort
        }

        val normalized = if (trimmedInput.contains("://")) {
            trimmedInput
        } else {
            "tcp://$trimmedInput"
        }

        var host = trimmedInput
        val uri = runCatching { URI(normalized) }.getOrNull()
        if (uri != null) {
            uri.host?.takeIf { it.isNotBlank() }?.let { host = it }
            if (uri.port != -1) {
                resolvedPort = uri.port
            }
        } else if (trimmedInput.contains("://")) {
            // When URI rejects the text, the scheme is stripped by hand so the colon check can
            // still find a port.
            host = trimmedInput.substringAfter("://")
        }

        // Anything after the first slash, such as a path, is dropped.
        val hostPart = host.substringBefore('/')
        var result = hostPart
        // A single unbracketed colon is treated as a host:port pair
        if (hostPart.count { it == ':' } == 1 && !hostPart.startsWith("[") && !hostPart.endsWith("]")) {
            val parts = hostPart.split(':', limit = 2)
            val possiblePort = parts.getOrNull(1)?.toIntOrNull()
            if (possiblePort != null && possiblePort in 1..65535) {
                resolvedPort = possiblePort
                result = parts[0]
            }
        }

        return result.ifBlank { DEFAULT_HOST } to resolvedPort
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only ports 8883 and 443 select TLS.
     */
    fun shouldUseTls(port: Int): Boolean =
        port == 8883 || port == 443
}
