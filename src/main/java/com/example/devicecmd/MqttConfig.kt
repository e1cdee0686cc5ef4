package com.example.devicecmd

// ========== MQTT 配置 ==========

data class MqttConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String
)
