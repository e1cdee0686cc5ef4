/*
 * Exercises the saved-device controls of the activity from MqttTestBase. The tests cover saving
 * the typed ID under an alias, refusing an empty ID or an empty list, deleting checked entries,
 * and picking spinner entries to fill the ID field. Results are read from toasts, log lines, a
 * fresh DeviceManager and the spinner, which is awaited because it refreshes after the log line.
 */
package com.example.devicecmd

import android.app.AlertDialog
import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SavedDevicesTest : MqttTestBase() {
    private val spinner get() = activity.findViewById<Spinner>(R.id.spDevices)

    /**
     * Returns only once the saved line is logged, so the stored device is there for later steps.
     */
    private fun save(id: String, alias: String) {
        type(R.id.etMac, id)
        click(R.id.btnSaveDevice)
        answerDialog(alias)
        waitLog("✓ 设备已保存: $id")
    }

    private fun pick(entry: String) {
        // first throws if no entry has exactly this label, so a changed label format fails here
        // instead of selecting a wrong row.
        val position = (0 until spinner.count).first { spinner.getItemAtPosition(it) == entry }
        spinner.setSelection(position)
        idle()
    }

    @Test
    fun theCurrentDeviceIsSavedWithItsAliasWhileAnEmptyIdIsRefused() {
        type(R.id.etMac, "")
        click(R.id.btnSaveDevice)
        assertEquals("请先输入设备ID", ShadowToast.getTextOfLatestToast())

        save("ABCDEF123456", "Kitchen")
        // lastSeen is zeroed on each read-back entry, so the comparison rests on the ID and alias
        // alone.
        assertEquals(listOf(DeviceManager.SavedDevice("ABCDEF123456", "Kitchen")),
            DeviceManager(activity).getSavedDevices().map { it.copy(lastSeen = 0) })
        waitFor("saved entry") { spinner.count == 2 && spinner.getItemAtPosition(1) == "Kitchen (ABCDEF123456) [离线]" }
    }

    @Test
    fun checkedSavedDevicesAreDeleted() {
        click(R.id.btnDeleteDevice)
        assertEquals("没有保存的设备", ShadowToast.getTextOfLatestToast())

        save("ABCDEF123456", "Kitchen")
        // An empty alias makes the spinner show the bare ID, without parentheses, as checked
        // below.
        save("0A0B0C0D0E0F", "")
        click(R.id.btnDeleteDevice)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Checking row 0 (Kitchen) before confirming removes only that one, so 0A0B0C0D0E0F stays.
        dialog.listView.performItemClick(null, 0, 0)
        answerDialog()
        waitLog("✓ 已删除 1 个设备")
        assertEquals(listOf("0A0B0C0D0E0F"), DeviceManager(activity).getSavedDevices().map { it.deviceId })
        waitFor("spinner refreshed") { spinner.count == 2 && spinner.getItemAtPosition(1) == "0A0B0C0D0E0F [离线]" }
    }

    @Test
    fun pickingASavedDeviceWithAnAliasFillsItsFullId() {
        save("ABCDEF123456", "Kitchen")
        pick("Kitchen (ABCDEF123456) [离线]")
        assertEquals("ABCDEF123456", text(R.id.etMac))
        pick("全部")
        assertEquals("", text(R.id.etMac))

        connect()
        device("ABCDEF123456")
        // Once online, the entry drops [离线] and shows only the ID's last six characters (123456).
        // Picking it must still fill the full ID, which the command topic then confirms.
        waitFor("online entry") { spinner.getItemAtPosition(1) == "Kitchen (123456)" }
        pick("全部")
        pick("Kitchen (123456)")
        assertEquals("ABCDEF123456", text(R.id.etMac))
        click(R.id.btnBattGet)
        waitLog("Topic: e-paper/ABCDEF123456/command")
        waitLog("← battGet ✓")
    }

    @Test
    fun setMacTakesTheUserToTheDeviceIdField() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_mqtt_set_mac))
        assertTrue(activity.findViewById<View>(R.id.etMac).isFocused)
    }

    @Test
    fun clearLogEmptiesTheLog() {
        waitLog("=== MQTT 5.0 v2 ===")
        click(R.id.btnClearLog)
        assertEquals("", log())
    }
}
