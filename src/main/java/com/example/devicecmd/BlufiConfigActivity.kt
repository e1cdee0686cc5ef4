/*
 * Sends a Wi-Fi network name and password to a nearby BLE device as BLUFI-style frames, then shows
 * the device's reply. A tap on the scan button checks permissions, runs a 10 s LE scan and lists
 * each device address once. A tap on a row builds four frames into pendingFrames and opens a GATT
 * connection. Each GATT callback is posted to uiHandler, where the steps run in a fixed order:
 * connect, request the MTU, discover services, enable notifications, then write the queued frames
 * one per write confirmation. A Wi-Fi state report, a failed write or a disconnect ends the
 * session through endProvisioning, which sets finished and closes the connection, so later
 * callbacks are dropped.
 */
package com.example.devicecmd

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.UUID

/**
 * BLUFI 配网 - 通过 BLE 把 Wi-Fi 名称和密码发给设备（不加密、不校验）
 */
@Suppress("DEPRECATION", "MissingPermission")
class BlufiConfigActivity : AppCompatActivity() {

    /**
     * The UUIDs are 16-bit values placed in the Bluetooth base UUID. 0x2902 is the standard Client
     * Characteristic Configuration Descriptor, which is written to turn on notifications.
     */
    companion object {
        private val SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
        private val WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val SCAN_PERIOD_MS = 10_000L
        /**
         * Requested right after the connection is made. onMtuChanged never reads the granted
         * value, so service discovery goes ahead whatever MTU the device accepts.
         */
        private const val MTU = 128
        /**
         * Matched in onRequestPermissionsResult so that only this request restarts the scan.
         */
        private const val REQUEST_PERMISSIONS = 1

        // 帧类型 = (subtype << 2) | kind, kind 0 = 控制帧, 1 = 数据帧
        private const val CTRL_SET_OP_MODE = (0x2 shl 2) or 0
        /**
         * By that rule the types work out to 0x08 for set-op-mode, 0x0C for connect-AP, 0x09 for
         * SSID, 0x0D for password and 0x3D for the Wi-Fi state report. For example, 0x3 shl 2 is
         * 12, and or 1 gives 13 = 0x0D.
         */
        private const val CTRL_CONNECT_AP = (0x3 shl 2) or 0
        private const val DATA_STA_SSID = (0x2 shl 2) or 1
        private const val DATA_STA_PASSWORD = (0x3 shl 2) or 1
        private const val DATA_WIFI_STATE = (0xF shl 2) or 1
        /**
         * This is the single data byte of the set-op-mode frame.
         */
        private const val OP_MODE_STATION: Byte = 0x01
    }

    private lateinit var btnScan: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var lvDevices: ListView
    private lateinit var etSsid: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvStatus: TextView
    private lateinit var devicesAdapter: ArrayAdapter<String>

    /**
     * Devices and their adapter rows are appended together and cleared together, so the position
     * of a tapped row indexes the same device in this list.
     */
    private val foundDevices = mutableListOf<BluetoothDevice>()
    private val uiHandler = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    /**
     * The current connection. Every GATT callback compares its own gatt argument with this field
     * and drops events that belong to an earlier, closed connection.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set once the BLUFI service has been found and cleared by closeGatt. writeNextFrame writes
     * nothing while it is null.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    // 待写入的帧，每帧在上一帧写入确认后发送
    private val pendingFrames = ArrayDeque<ByteArray>()
    /**
     * Set by endProvisioning and reset in provision. While it is true, late callbacks cannot start
     * further writes or overwrite the final status.
     */
    private var finished = false

    /**
     * A single instance, so that removeCallbacks in stopScan can cancel the pending 10 s timeout.
     */
    private val stopScanRunnable = Runnable { stopScan() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blufi_config)

        btnScan = findViewById(R.id.btnScan)
        progressBar = findViewById(R.id.progressBar)
        lvDevices = findViewById(R.id.lvDevices)
        etSsid = findViewById(R.id.etSsid)
        etPassword = findViewById(R.id.etPassword)
        tvStatus = findViewById(R.id.tvStatus)

        devicesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        lvDevices.adapter = devicesAdapter

        btnScan.setOnClickListener { startScan() }
        // Starts provisioning with whatever SSID and password the fields hold at the moment of the
        // tap.
        lvDevices.setOnItemClickListener { _, _, position, _ -> provision(foundDevices[position]) }
    }

    /**
     * Android 12 (S) and later use the Bluetooth scan and connect permissions. Earlier versions
     * need fine location to receive LE scan results.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun startScan() {
        val missing = requiredPermissions().filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // Only the missing permissions are requested. The scan then restarts from
        // onRequestPermissionsResult once every one of them is granted.
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
            return
        }

        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        // A missing Bluetooth service and a switched-off adapter both leave the scanner null and
        // end in the same status message.
        val leScanner = if (adapter != null && adapter.isEnabled) adapter.bluetoothLeScanner else null
        if (leScanner == null) {
            setStatus("✗ 蓝牙不可用或未开启")
            return
        }

        // Stopping first ends any scan still running and removes its timeout. A second tap
        // therefore restarts the 10 s window instead of stacking two timeouts.
        stopScan()
        foundDevices.clear()
        devicesAdapter.clear()
        scanner = leScanner
        progressBar.visibility = View.VISIBLE
        setStatus("扫描中...")
        leScanner.startScan(scanCallback)
        uiHandler.postDelayed(stopScanRunnable, SCAN_PERIOD_MS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSIONS) return
        // An empty result array, which comes back when the request is interrupted, is treated as a
        // denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            setStatus("✗ 缺少蓝牙权限")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Posted to the main looper so the list and the adapter only ever change on one
            // thread.
            uiHandler.post {
                val device = result.device
                // Duplicates are detected by address, so repeated results for one device, such as
                // results with different signal strengths, give a single row. A device with a null
                // name is labelled 未知设备.
                if (foundDevices.none { it.address == device.address }) {
                    foundDevices.add(device)
                    devicesAdapter.add("${device.name ?: "未知设备"} (${device.address})")
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            uiHandler.post {
                stopScan()
                setStatus("✗ 扫描失败: $errorCode")
            }
        }
    }

    private fun stopScan() {
        // Safe to call with no scan running: scanner is then null and only the timeout removal and
        // the progress-bar change take effect.
        uiHandler.removeCallbacks(stopScanRunnable)
        scanner?.stopScan(scanCallback)
        scanner = null
        progressBar.visibility = View.GONE
    }

    private fun provision(device: BluetoothDevice) {
        val ssid = etSsid.text.toString()
        // With an empty SSID nothing else happens: no scan is stopped and no connection is closed
        // or opened.
        if (ssid.isEmpty()) {
            Toast.makeText(this, "请先输入 Wi-Fi 名称", Toast.LENGTH_SHORT).show()
            return
        }
        stopScan()
        // Closes any earlier connection, so only one GATT client is ever live.
        closeGatt()

        val frames = listOf(
            CTRL_SET_OP_MODE to byteArrayOf(OP_MODE_STATION),
            DATA_STA_SSID to ssid.toByteArray(),
            DATA_STA_PASSWORD to etPassword.text.toString().toByteArray(),
            CTRL_CONNECT_AP to ByteArray(0)
        )
        // Frames left over from an earlier attempt are discarded first. Sequence numbers are the
        // list indexes 0 to 3. For example, SSID "HomeWifi" becomes 09 00 01 08 followed by its 8
        // bytes, and an empty password gives 0D 00 02 00 with no data.
        pendingFrames.clear()
        // 帧: 类型, 帧控制(0 = 不加密、无校验), 序号, 数据长度, 数据
        frames.forEachIndexed { sequence, (type, data) ->
            pendingFrames.add(byteArrayOf(type.toByte(), 0, sequence.toByte(), data.size.toByte()) + data)
        }
        finished = false
        setStatus("连接 ${device.address}...")
        // autoConnect is false, so this is a direct connection attempt to the tapped device.
        gatt = device.connectGatt(this, false, gattCallback)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            uiHandler.post {
                if (g != gatt || finished) return@post
                // A disconnect that arrives before a result is reported ends the session as an
                // error. After finished is set, the guard above ignores it.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setStatus("已连接，协商 MTU...")
                    g.requestMtu(MTU)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    endProvisioning("✗ 连接已断开")
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The MTU status is not checked; services are discovered in every case.
            uiHandler.post { if (g == gatt && !finished) g.discoverServices() }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            uiHandler.post {
                if (g != gatt || finished) return@post
                val service = g.getService(SERVICE_UUID)
                val write = service?.getCharacteristic(WRITE_UUID)
                val notify = service?.getCharacteristic(NOTIFY_UUID)
                if (write == null || notify == null) {
                    endProvisioning("✗ 未找到 BLUFI 服务")
                    return@post
                }
                writeCharacteristic = write
                // The local notification switch alone is not enough; the CCCD write tells the
                // device to send notifications. Its confirmation in onDescriptorWrite sends the
                // first frame. Without a CCCD, the frames start at once.
                g.setCharacteristicNotification(notify, true)
                val cccd = notify.getDescriptor(CCCD_UUID)
                if (cccd != null) {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                } else {
                    writeNextFrame()
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The descriptor write status is ignored; frame writing starts either way.
            uiHandler.post { if (g == gatt && !finished) writeNextFrame() }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            uiHandler.post {
                if (g != gatt || finished) return@post
                // Each confirmed write pulls the next frame, so at most one characteristic write
                // is in flight at a time.
                if (status == BluetoothGatt.GATT_SUCCESS) writeNextFrame() else endProvisioning("✗ 写入失败: $status")
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            uiHandler.post { if (g == gatt && !finished) handleDeviceFrame(value) }
        }

        // Older Android versions call this overload. It hands the characteristic's stored value to
        // the three-argument version, and a null value drops the event.
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.value ?: return)
        }
    }

    private fun writeNextFrame() {
        // An empty queue means all four frames went out. The outcome then comes only from a
        // notification handled by handleDeviceFrame.
        val frame = pendingFrames.removeFirstOrNull() ?: run {
            setStatus("已发送配网信息，等待设备连接 Wi-Fi...")
            return
        }
        // If the connection was already closed, the method returns silently with the frame removed
        // from the queue.
        val characteristic = writeCharacteristic ?: return
        characteristic.value = frame
        // A false or null result means the write never started, so no confirmation will come to
        // continue the chain.
        if (gatt?.writeCharacteristic(characteristic) != true) {
            endProvisioning("✗ 写入失败")
        }
    }

    /**
     * 设备上报的 Wi-Fi 连接状态: data[0] 工作模式, data[1] station 状态(0 = 已连接)
     */
    private fun handleDeviceFrame(frame: ByteArray) {
        // Frames shorter than the 4-byte header, or of any type other than the Wi-Fi state report,
        // are ignored. The type byte is read unsigned.
        if (frame.size < 4 || (frame[0].toInt() and 0xFF) != DATA_WIFI_STATE) return
        // The data length is byte 3 read unsigned and clamped to the bytes actually present. For
        // example, 3D 04 00 03 01 00 00 gives length 3 and data 01 00 00.
        val data = frame.copyOfRange(4, minOf(frame.size, 4 + (frame[3].toInt() and 0xFF)))
        if (data.size < 2) return
        // data[1] equal to 0 counts as success. Any other value is shown as a signed byte in the
        // failure text.
        endProvisioning(if (data[1].toInt() == 0) "✓ 配网成功，设备已连接 Wi-Fi" else "✗ 配网失败，设备未能连接 Wi-Fi (${data[1]})")
    }

    private fun endProvisioning(status: String) {
        // finished is set before the connection is closed, so callbacks already posted for it do
        // nothing.
        finished = true
        setStatus(status)
        closeGatt()
    }

    private fun closeGatt() {
        val current = gatt ?: return
        // Clearing the field before disconnecting makes any later callback for this connection
        // fail the g == gatt check.
        gatt = null
        writeCharacteristic = null
        current.disconnect()
        current.close()
    }

    private fun setStatus(text: String) {
        tvStatus.text = text
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the posted GATT callbacks and the scan timeout before the scan is stopped and the
        // connection is closed.
        uiHandler.removeCallbacksAndMessages(null)
        stopScan()
        closeGatt()
    }
}
