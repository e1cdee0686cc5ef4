/*
 * Robolectric tests for the BLUFI screen. They switch on the shadow Bluetooth adapter, feed it
 * fake scan results and a fake GATT service, and read back the status text, toasts and the bytes
 * the activity writes. scanAndTapDevice is the shared route into provision. The frame test then
 * drives the whole GATT chain, from connecting to the device's Wi-Fi report.
 */
package com.example.devicecmd

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlufiConfigActivityTest {
    /**
     * The shadowed default adapter, which is the same one the activity reaches through
     * BluetoothManager.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var activity: BlufiConfigActivity

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    @Before
    fun setUp() {
        // The adapter is enabled before the activity is built, so startScan finds an LE scanner.
        shadowOf(adapter).setEnabled(true)
        activity = Robolectric.buildActivity(BlufiConfigActivity::class.java).setup().get()
    }

    /**
     * Grants the Android 12 and later pair, which is the set that requiredPermissions asks for in
     * this test environment.
     */
    private fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun status() = activity.findViewById<TextView>(R.id.tvStatus).text.toString()

    /** Scans, finds the device twice, lists it once and taps its row. */
    private fun scanAndTapDevice(): BluetoothDevice {
        grantBluetooth()
        val device = adapter.getRemoteDevice("24:0A:C4:00:11:22")
        shadowOf(device).setName("BLUFI_DEVICE")
        // The shadow scanner hands its results to each scan that starts.
        for (rssi in listOf(-50, -60)) shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0L))
        activity.findViewById<TextView>(R.id.btnScan).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ListView>(R.id.lvDevices)
        // Two results for the same address must produce exactly one row, labelled with the
        // shadow's name and the address.
        assertEquals(listOf("BLUFI_DEVICE (24:0A:C4:00:11:22)"), (0 until list.count).map { list.getItemAtPosition(it) })
        // Clicking row 0 calls provision with foundDevices[0].
        list.performItemClick(null, 0, 0)
        return device
    }

    @Test
    fun theMainScreenButtonOpensThisScreen() {
        // Only the launch intent is checked, through the activity the shadow records as started
        // next.
        val main = Robolectric.buildActivity(MainActivityV2::class.java).setup().get()
        main.findViewById<TextView>(R.id.btnBlufiConfig).performClick()
        assertEquals(BlufiConfigActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun scanningNeedsPermissionAndBluetoothOn() {
        // With nothing granted, the click must request both permissions and return before
        // scanning.
        activity.findViewById<TextView>(R.id.btnScan).performClick()
        assertEquals(setOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())

        grantBluetooth()
        shadowOf(adapter).setEnabled(false)
        activity.findViewById<TextView>(R.id.btnScan).performClick()
        assertEquals("✗ 蓝牙不可用或未开启", status())
    }

    @Test
    fun aFoundDeviceGetsTheFourFramesAndItsReportIsShown() {
        activity.findViewById<EditText>(R.id.etSsid).setText("HomeWifi")
        activity.findViewById<EditText>(R.id.etPassword).setText("secret123")
        val device = scanAndTapDevice()
        // provision must have opened exactly one GATT connection to the tapped device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val notify = BluetoothGattCharacteristic(uuid("ff02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("ffff"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid("ff01"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(notify)
        })

        // Each step waits for the one before it, so every write can be read as it happens.
        val written = mutableListOf<List<Byte>>()
        // Reports the connection, which leads the activity to request the MTU. The shadow's
        // answers then move the chain on to discovery and writes.
        shadowOf(gatt).notifyConnection(device.address)
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            // A write is recorded only when it differs from the previous recorded entry.
            shadowOf(gatt).latestWrittenBytes?.toList()?.takeIf { it != written.lastOrNull() }?.let { written += it }
        }
        fun frame(vararg bytes: Int) = bytes.map { it.toByte() }
        // The first recorded write is the CCCD value 01 00. The four frames follow with types
        // 0x08, 0x09, 0x0D and 0x0C, sequence numbers 0 to 3, and lengths 1, 8, 9 and 0.
        assertEquals(listOf(
            frame(0x01, 0x00),
            frame(0x08, 0, 0, 1, 0x01),
            frame(0x09, 0, 1, 8) + "HomeWifi".toByteArray().toList(),
            frame(0x0D, 0, 2, 9) + "secret123".toByteArray().toList(),
            frame(0x0C, 0, 3, 0)
        ), written)

        // Wi-Fi state report: station mode, station connected.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, byteArrayOf(0x3D, 0x04, 0, 3, 1, 0, 0))
        // Runs the posted handleDeviceFrame call. Its data byte 1 is 0, so success is shown.
        looper.idle()
        assertEquals("✓ 配网成功，设备已连接 Wi-Fi", status())
        // endProvisioning closes the connection after reporting the result.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun anEmptySsidSendsNothing() {
        // The SSID field is left empty, so the tap only shows the toast and never calls
        // connectGatt.
        val device = scanAndTapDevice()
        assertEquals("请先输入 Wi-Fi 名称", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
    }
}
