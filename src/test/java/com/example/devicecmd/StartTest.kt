/*
 * Checks that a new MainActivityV2 shows state written before it starts. MqttPreferences gives the
 * host and port fields, and DeviceManager's saved list is counted in the log. Both stores are
 * written through the Robolectric application, not passed to the activity.
 */
package com.example.devicecmd

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainScreenShowsSavedSettingsAndDevices() {
        val context = RuntimeEnvironment.getApplication()
        MqttPreferences.save(context, MqttConfig("broker.local", 1883, "user", "pw"))
        DeviceManager(context).saveDevice(DeviceManager.SavedDevice("ABCDEF123456", "Kitchen"))

        val activity = Robolectric.buildActivity(MainActivityV2::class.java).setup().get()

        assertEquals("broker.local", activity.findViewById<TextView>(R.id.etMqttHost).text.toString())
        assertEquals("1883", activity.findViewById<TextView>(R.id.etMqttPort).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvLog).text.contains("已加载 1 个保存的设备"))
    }
}
