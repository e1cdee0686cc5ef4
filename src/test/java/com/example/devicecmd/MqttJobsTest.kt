package com.example.devicecmd

import org.junit.Assert.assertEquals
import org.junit.Test

class MqttJobsTest : MqttTestBase() {
    @Test
    fun batteryIsReadFromTheDevice() {
        connect()
        device("A1B2C3D4E5F6", battery = 42)
        click(R.id.btnBattGet)
        waitLog("← battGet ✓")
        assertEquals("🔋 42%", text(R.id.tvBattery))
    }
}
