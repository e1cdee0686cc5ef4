/*
 * Controls networked display devices over MQTT 5 by sending JSON commands to one chosen device or
 * to every device currently seen online, and turns the RESPONSE, EVENT and status messages they
 * send back into UI updates. Button and menu handlers call sendCommand, which records each command
 * in pendingResponses by request ID before publishing. Client callbacks are posted to the
 * main-thread Handler and routed by handleMessage to handleResponse, handleEvent or handleStatus.
 * onlineDevices is the shared state: responses, events and online status messages refresh it, a
 * 30-second timer prunes it, and it supplies both the device spinner and the broadcast targets. A
 * FIFO download queue sends one download at a time and moves on only after downloadStatus events
 * arrive; at start the screen also loads saved devices and broker settings and fetches an update
 * manifest over HTTP.
 */
package com.example.devicecmd

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.devicecmd.mqtt.MqttCommand
import com.example.devicecmd.mqtt.MqttManager
import com.example.devicecmd.mqtt.MqttMessage
import com.example.devicecmd.mqtt.MqttTopics
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.eclipse.paho.mqttv5.common.MqttException
import org.json.JSONObject

/**
 * Every client callback, timer and HTTP result is posted to uiHandler. Message handling,
 * onlineDevices updates and view changes therefore run on the main looper, one at a time.
 */
class MainActivityV2 : AppCompatActivity() {

    // UI 组件
    private lateinit var tvStatus: TextView
    /**
     * Set from battGet responses and from battUpdate payloads, and only when a non-negative
     * socPercent is present.
     */
    private lateinit var tvBattery: TextView
    /**
     * Only appendLog adds to this text and only the clear-log button empties it, so it grows for
     * as long as the activity lives.
     */
    private lateinit var tvLog: TextView
    private lateinit var scrollLog: ScrollView
    private lateinit var btnBlufiConfig: MaterialButton

    // 添加设备列表相关
    private lateinit var spDevices: Spinner
    /**
     * Holds display strings only. Position i in this adapter always maps to spinnerDeviceIds[i],
     * because refreshDevicesSpinner rebuilds both lists together.
     */
    private lateinit var devicesAdapter: ArrayAdapter<String>
    // 与 Spinner 各项对应的设备ID（"全部" 为空）
    private var spinnerDeviceIds = listOf("")
    /**
     * Persists saved devices and their aliases. The spinner, the save and delete dialogs, and the
     * hello handling all read from it.
     */
    private lateinit var deviceManager: DeviceManager

    // MQTT 配置区域
    private lateinit var etDeviceId: TextInputEditText
    /**
     * The host, port, user and password inputs are filled from stored preferences in onCreate and
     * read back by readMqttConfigFromInputs on connect.
     */
    private lateinit var etMqttHost: TextInputEditText
    private lateinit var etMqttPort: TextInputEditText
    private lateinit var etMqttUser: TextInputEditText
    private lateinit var etMqttPass: TextInputEditText
    /**
     * Interval in milliseconds. sendImgAutoSet parses it, and imgAutoGet responses overwrite it.
     */
    private lateinit var etInterval: TextInputEditText
    private lateinit var btnConnect: MaterialButton
    private lateinit var btnDisconnect: MaterialButton

    // 文件列表
    private lateinit var rvFiles: RecyclerView
    /**
     * The item-click callback opens the show-image dialog and the selection callback relabels the
     * delete button; deleteSelectedFiles reads the selection back from here.
     */
    private lateinit var fileAdapter: FileListAdapter
    private lateinit var tvSdInfo: TextView
    /**
     * Holds a used-space percentage from 0 to 100, computed in updateSdInfo.
     */
    private lateinit var pbSdUsage: ProgressBar

    // 上传进度
    private lateinit var pbUpload: ProgressBar
    /**
     * Shows the latest progress message; showProgress sets it whenever the panel is shown.
     */
    private lateinit var tvUploadStatus: TextView
    /**
     * The whole progress panel. showProgress and hideProgress only toggle its visibility, so the
     * last call to run decides whether it is visible.
     */
    private lateinit var layoutProgress: LinearLayout

    // MQTT 5.0 客户端
    private var mqtt: MqttManager? = null
    /**
     * These connection fields hold the broker settings currently in use. onCreate and startMqtt
     * overwrite them, and reconnectMqtt reuses them without reading the inputs.
     */
    private var mqttHost = "mqtt.broker.example"
    private var mqttPort = MqttPreferences.DEFAULT_PORT
    /**
     * Never set directly. It is derived from the port through shouldUseTls each time the port
     * changes.
     */
    private var mqttTls = false
    private var mqttUsername = ""
    /**
     * The password is stored exactly as typed; readMqttConfigFromInputs does not trim it.
     */
    private var mqttPassword = ""

    // 设备和请求管理
    private var currentDeviceId: String? = null
    /**
     * Maps a requestId to the command that was published. A response is acted on only if its
     * requestId is still here, and it is removed on first match, so a repeated response is
     * ignored.
     */
    private val pendingResponses = ConcurrentHashMap<String, MqttCommand>()
    /**
     * deviceId to last-seen time in epoch milliseconds. Iteration is not covered by the
     * synchronized wrapper, so code that walks the keys or entries holds the map's own lock while
     * doing so.
     */
    private val onlineDevices = Collections.synchronizedMap(LinkedHashMap<String, Long>())

    // 批量下载队列
    private val downloadQueue = mutableListOf<Pair<String, String>>() // (url, filename)
    /**
     * True from the first send of a download batch until processNextDownload finds the queue empty
     * or cannot send.
     */
    private var isDownloading = false
    private var downloadReportsLeft = 0 // downloadStatus 事件剩余数（广播时每台在线设备一个）
    /**
     * Used to guard downloadQueue and isDownloading in showBatchDownloadDialog and
     * processNextDownload.
     */
    private val downloadLock = Object() // 同步锁

    // 存储容量信息
    private var sdTotalBytes = 0L
    /**
     * Together with sdTotalBytes, the last values reported by the device. Payloads with missing
     * keys reset both to 0.
     */
    private var sdFreeBytes = 0L

    // 更新相关
    private val UPDATE_JSON_URL = System.getProperty("devicecmd.update.url", "https://updates.example/update.json")

    // UI 线程处理
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat is not thread-safe, so appendLog formats under a lock on this instance.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * onResume schedules this 500 ms after finding a disconnected client. It checks the state
     * again when it runs, because the activity may be finishing or the client may have reconnected
     * in the meantime.
     */
    private val resumeReconnectRunnable = Runnable {
        if (!isFinishing && !isDestroyed) {
            // Reading mqtt once means the null check and the isConnected check apply to the same
            // client instance.
            val current = mqtt
            if (current != null && !current.isConnected) {
                reconnectMqtt()
            }
        }
    }

    // 设备离线清理定时器
    private val cleanupRunnable = object : Runnable {
        // Runs on the main looper every 30 seconds and drops any device that has not been heard
        // from within the timeout.
        override fun run() {
            val now = System.currentTimeMillis()
            // For example, a device last seen 130 000 ms ago exceeds 120 000 and is removed, while
            // one seen 90 000 ms ago stays.
            val timeout = 120_000L // 2分钟
            val removed = mutableListOf<String>()

            // Holds the map lock for the whole walk, because removing through the iterator is not
            // covered by the synchronized wrapper.
            synchronized(onlineDevices) {
                val iterator = onlineDevices.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (now - entry.value > timeout) {
                        removed.add(entry.key)
                        iterator.remove()
                    }
                }
            }

            // The spinner is rebuilt only when at least one device actually went stale.
            if (removed.isNotEmpty()) {
                refreshDevicesSpinner()
            }

            // The runnable reschedules itself on every pass. It stops only when onDestroy clears
            // all of uiHandler's callbacks.
            uiHandler.postDelayed(this, 30_000) // 每30秒检查一次
        }
    }

    /**
     * Order matters here. deviceManager must exist before views and listeners are set up, and the
     * spinner adapter and input fields must exist before loadSavedDevices and preloadMqttInputs
     * write into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_v2)

        // Created first, because refreshDevicesSpinner, called from loadSavedDevices, reads saved
        // devices from it.
        deviceManager = DeviceManager(this)
        initViews()
        setupListeners()

        // 加载保存的设备
        loadSavedDevices()
        // This only fills the fields and inputs. No connection is made until the user taps
        // connect.
        preloadMqttInputs()

        // 启动设备离线清理定时器
        uiHandler.postDelayed(cleanupRunnable, 30_000) // 30秒后开始

        // appendLog posts to uiHandler, so this line appears after onCreate returns.
        appendLog("=== MQTT 5.0 v2 ===")

        // 检查更新
        checkUpdate()
    }

    /**
     * Calls removeCallbacks before scheduling, so repeated resumes leave at most one pending
     * reconnect.
     */
    override fun onResume() {
        super.onResume()
        uiHandler.removeCallbacks(resumeReconnectRunnable)
        // Runs on every resume whenever a client exists, connected or not.
        mqtt?.ensureSubscriptions()
        // Compares against false so that a null client yields no reconnect. After stopMqtt, or
        // before the first connect, nothing reconnects.
        if (mqtt?.isConnected == false) {
            appendLog("检测到MQTT断开,尝试重连...")
            uiHandler.postDelayed(resumeReconnectRunnable, 500)
        }
    }

    /**
     * Cancels a pending reconnect so it cannot fire while the screen is in the background.
     */
    override fun onPause() {
        super.onPause()
        uiHandler.removeCallbacks(resumeReconnectRunnable)
    }

    /**
     * Every later method assumes these lateinit fields have been bound, so this must run before
     * any listener or message handler.
     */
    private fun initViews() {
        tvStatus = findViewById(R.id.tvStatus)
        tvBattery = findViewById(R.id.tvBattery)
        tvLog = findViewById(R.id.tvLog)
        scrollLog = findViewById(R.id.scrollLog)

        // The device ID input is bound to the view whose id is etMac.
        etDeviceId = findViewById(R.id.etMac)
        etMqttHost = findViewById(R.id.etMqttHost)
        etMqttPort = findViewById(R.id.etMqttPort)
        etMqttUser = findViewById(R.id.etMqttUser)
        etMqttPass = findViewById(R.id.etMqttPass)
        etInterval = findViewById(R.id.etInterval)
        btnConnect = findViewById(R.id.btnMqttConnect)
        btnDisconnect = findViewById(R.id.btnMqttDisconnect)
        btnBlufiConfig = findViewById(R.id.btnBlufiConfig)

        spDevices = findViewById(R.id.spDevices)

        rvFiles = findViewById(R.id.rvFiles)
        tvSdInfo = findViewById(R.id.tvSdInfo)
        pbSdUsage = findViewById(R.id.pbSdUsage)
        pbUpload = findViewById(R.id.pbUpload)
        tvUploadStatus = findViewById(R.id.tvUploadStatus)
        layoutProgress = findViewById(R.id.layoutProgress)

        // 初始化文件列表
        fileAdapter = FileListAdapter(
            onItemClick = { file -> showImageConfirmDialog(file) },
            onSelectionChanged = { count -> updateDeleteButtonText(count) }
        )
        // The adapter is attached once here; later file lists go through fileAdapter.setItems.
        rvFiles.layoutManager = LinearLayoutManager(this)
        rvFiles.adapter = fileAdapter

        // 初始化设备列表适配器
        devicesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, mutableListOf("全部"))
        devicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spDevices.adapter = devicesAdapter
    }

    /**
     * Every command button goes through sendCommand, so each one follows the same single-device or
     * broadcast rule set by the device ID field.
     */
    private fun setupListeners() {
        // MQTT 5.0 控制
        btnConnect.setOnClickListener { startMqtt() }
        btnDisconnect.setOnClickListener { stopMqtt() }

        // BLUFI 配网
        btnBlufiConfig.setOnClickListener { startBlufiConfig() }

        // 基本控制
        findViewById<MaterialButton>(R.id.btnBattGet).setOnClickListener {
            // The battery level comes back in the battGet response and is shown by
            // handleSuccessResponse.
            sendCommand(MqttCommand.battGet())
        }
        findViewById<MaterialButton>(R.id.btnImgNext).setOnClickListener {
            // Sends idGet. Its response carries model, MAC, firmware and optional file-list, space
            // and battery sections, which refresh those views.
            sendCommand(MqttCommand.idGet())
        }
        findViewById<MaterialButton>(R.id.btnSleep).setOnClickListener {
            // Logged whatever sendCommand returns, so this line also appears when nothing was
            // published.
            sendCommand(MqttCommand.sysSleep(0))
            appendLog("发送关机(深睡)命令")
        }

        // 自动轮播
        findViewById<MaterialButton>(R.id.btnGetInterval).setOnClickListener {
            sendCommand(MqttCommand.imgAutoGet())
        }
        findViewById<MaterialButton>(R.id.btnSetInterval).setOnClickListener {
            // Validation of the interval happens in sendImgAutoSet, before anything is sent.
            sendImgAutoSet()
        }

        // 文件操作
        findViewById<MaterialButton>(R.id.btnPickUpload).setOnClickListener {
            // Both file-download entry points check the connection before showing their dialog.
            showDownloadUrlDialog()
        }
        findViewById<MaterialButton>(R.id.btnBatchDownload).setOnClickListener {
            showBatchDownloadDialog()
        }
        findViewById<MaterialButton>(R.id.btnDeleteSelected).setOnClickListener {
            deleteSelectedFiles()
        }

        // 检查更新按钮
        findViewById<ImageButton>(R.id.btnCheckUpdate).setOnClickListener {
            appendLog("手动检查更新...")
            checkUpdate()
        }

        findViewById<ImageButton>(R.id.btnSaveDevice).setOnClickListener {
            saveCurrentDevice()
        }

        findViewById<ImageButton>(R.id.btnDeleteDevice).setOnClickListener {
            showDeleteDeviceDialog()
        }

        findViewById<ImageButton>(R.id.btnClearLog).setOnClickListener {
            // Clears the log view only. Pending requests, online devices and the queue stay as
            // they are.
            tvLog.text = ""
        }

        // Choosing an entry rewrites the device ID field, and that field is what decides where
        // sendCommand publishes.
        spDevices.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A null item is treated like the "all" entry.
                val displayName = devicesAdapter.getItem(position) ?: "全部"
                if (displayName == "全部") {
                    // An empty field makes getInputDeviceId return null, so later commands are
                    // broadcast to every online device.
                    etDeviceId.setText("")
                } else {
                    // 显示名称可能只含别名或ID后6位，按位置取完整设备ID
                    val deviceId = spinnerDeviceIds.getOrNull(position) ?: displayName
                    // The field gets the full device ID, not the alias or shortened name shown in
                    // the spinner.
                    etDeviceId.setText(deviceId)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Loads the stored broker settings into both the fields used for reconnects and the visible
     * inputs.
     */
    private fun preloadMqttInputs() {
        val config = MqttPreferences.load(this)
        mqttHost = config.host
        mqttPort = config.port
        mqttUsername = config.username
        mqttPassword = config.password
        // TLS is never stored on its own; it is always recomputed from the port.
        mqttTls = MqttPreferences.shouldUseTls(mqttPort)
        etMqttHost.setText(config.host)
        etMqttPort.setText(config.port.toString())
        etMqttUser.setText(config.username)
        etMqttPass.setText(config.password)
    }

    /**
     * The count is only logged. The spinner is built by refreshDevicesSpinner, which reads the
     * saved devices again.
     */
    private fun loadSavedDevices() {
        val devices = deviceManager.getSavedDevices()
        appendLog("已加载 ${devices.size} 个保存的设备")
        refreshDevicesSpinner()
    }

    /**
     * Saves the trimmed text of the ID field as typed. It does not run through the MAC
     * normalisation in getInputDeviceId.
     */
    private fun saveCurrentDevice() {
        val deviceId = etDeviceId.text.toString().trim()
        if (deviceId.isEmpty()) {
            Toast.makeText(this, "请先输入设备ID", Toast.LENGTH_SHORT).show()
            return
        }

        val input = EditText(this).apply {
            hint = "设备别名（可选）"
        }

        AlertDialog.Builder(this)
            .setTitle("保存设备")
            .setMessage("设备ID: $deviceId")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val alias = input.text.toString().trim()
                // An empty alias is allowed; displays then fall back to the bare device ID.
                val device = DeviceManager.SavedDevice(deviceId, alias)
                // The spinner is rebuilt only when the save reports success.
                if (deviceManager.saveDevice(device)) {
                    appendLog("✓ 设备已保存: $deviceId")
                    refreshDevicesSpinner()
                } else {
                    appendLog("✗ 保存失败")
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Shows saved devices with checkboxes and removes the checked ones after confirmation.
     */
    private fun showDeleteDeviceDialog() {
        val devices = deviceManager.getSavedDevices()
        if (devices.isEmpty()) {
            Toast.makeText(this, "没有保存的设备", Toast.LENGTH_SHORT).show()
            return
        }

        // Built from the same devices list, in the same order, so dialog index i refers to
        // devices[i].
        val displayList = devices.map {
            if (it.alias.isNotEmpty()) "${it.alias} (${it.deviceId})" else it.deviceId
        }.toTypedArray()

        // The click listener writes each change into this array, and the delete button reads the
        // final choices from it.
        val checkedItems = BooleanArray(displayList.size)

        AlertDialog.Builder(this)
            .setTitle("删除保存的设备")
            .setMultiChoiceItems(displayList, checkedItems) { _, which, isChecked ->
                checkedItems[which] = isChecked
            }
            .setPositiveButton("删除") { _, _ ->
                var deletedCount = 0
                for (i in checkedItems.indices) {
                    if (checkedItems[i]) {
                        // Removal is by device ID. Online status in onlineDevices is not changed.
                        deviceManager.removeDevice(devices[i].deviceId)
                        deletedCount++
                    }
                }
                // If nothing was checked, nothing is logged and the spinner is left as is.
                if (deletedCount > 0) {
                    appendLog("✓ 已删除 $deletedCount 个设备")
                    refreshDevicesSpinner()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Takes the settings from the inputs, saves them, and replaces any existing client with a new
     * one that connects and subscribes.
     */
    private fun startMqtt() {
        // Only a client that is already connected stops this. A client still connecting passes
        // through and is replaced below.
        if (mqtt?.isConnected == true) {
            appendLog("已连接 MQTT")
            return
        }

        // Invalid input returns null and aborts before any field or preference changes.
        val config = readMqttConfigFromInputs() ?: return
        mqttHost = config.host
        mqttPort = config.port
        mqttUsername = config.username
        mqttPassword = config.password
        mqttTls = MqttPreferences.shouldUseTls(mqttPort)
        // Saved before the connection attempt, so the settings persist even if connecting fails.
        MqttPreferences.save(this, config)

        appendLog("连接 MQTT -> $mqttHost:$mqttPort")
        setStatus("MQTT: connecting...")

        // A client still connecting from an earlier tap is torn down before it is replaced.
        mqtt?.disconnect()
        // Blank credentials are passed as null rather than as empty strings.
        mqtt = MqttManager(
            mqttHost,
            mqttPort,
            mqttTls,
            mqttUsername.ifBlank { null },
            mqttPassword.ifBlank { null },
            object : MqttManager.Listener {
                // Every callback may arrive on a client thread, so each one posts to the main
                // looper and checks the activity's lifecycle before touching views.
                override fun onConnected() {
                    uiHandler.post {
                        if (!isFinishing && !isDestroyed) {
                            setStatus("MQTT: connected ✓")
                            appendLog("✓ 已连接")
                            // Uses the mqtt field at the time the post runs, which is the newest
                            // client.
                            mqtt?.cleanupTimeoutRequests()
                        }
                    }
                }

                override fun onDisconnected() {
                    uiHandler.post {
                        if (!isFinishing && !isDestroyed) {
                            setStatus("MQTT: disconnected")
                            appendLog("✗ 已断开")
                        }
                    }
                }

                // Dispatching through uiHandler keeps message handling on the main thread,
                // together with the timer and the UI handlers that read the same maps.
                override fun onMessage(topic: String, payload: String, correlationData: ByteArray?) {
                    uiHandler.post {
                        if (!isFinishing && !isDestroyed) {
                            handleMessage(topic, payload, correlationData)
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    uiHandler.post {
                        if (!isFinishing && !isDestroyed) {
                            // MQTT exceptions also show their reason code; any other error shows
                            // only its message.
                            val msg = if (t is MqttException) {
                                "MQTT [${t.reasonCode}]: ${t.message}"
                            } else {
                                "Error: ${t.message}"
                            }
                            appendLog("✗ $msg")
                        }
                    }
                }
            }
        )

        // Only the status wildcard is subscribed at connect time.
        mqtt?.connectAndSubscribe(arrayOf(MqttTopics.statusTopicWildcard()))
    }

    /**
     * Setting the client to null makes sendCommand refuse to send and keeps onResume from
     * reconnecting.
     */
    private fun stopMqtt() {
        mqtt?.disconnect()
        mqtt = null
        setStatus("MQTT: disconnected")
        appendLog("MQTT 已断开")
    }

    /**
     * A port that does not parse falls back to DEFAULT_PORT before normalizeEndpoint runs. Its
     * returned host and port replace the typed ones both in the config and in the inputs.
     */
    private fun readMqttConfigFromInputs(): MqttConfig? {
        val hostInput = etMqttHost.text.toString().trim()
        val portInput = etMqttPort.text.toString().trim().toIntOrNull()
        val normalized = MqttPreferences.normalizeEndpoint(hostInput, portInput ?: MqttPreferences.DEFAULT_PORT)
        val host = normalized.first
        val port = normalized.second
        // Checked after normalisation, so a host reduced to blank by normalizeEndpoint is rejected
        // too.
        if (host.isBlank()) {
            appendLog("✗ MQTT 主机不能为空")
            return null
        }
        val username = etMqttUser.text.toString().trim()
        // The password is not trimmed, so spaces at either end are kept.
        val password = etMqttPass.text.toString()
        // Writes the normalised values back into the inputs so the user sees what will be saved.
        etMqttHost.setText(host)
        etMqttPort.setText(port.toString())
        return MqttConfig(host, port, username, password)
    }

    /**
     * 发送命令，返回发送到的设备数（未发送为 0）
     */
    private fun sendCommand(command: MqttCommand): Int {
        // Returns 0 when no client exists or the client is not connected.
        if (mqtt?.isConnected != true) {
            appendLog("✗ MQTT 未连接")
            return 0
        }

        // A null ID means broadcast. Any non-empty ID targets that single device's command topic.
        val deviceId = getInputDeviceId()
        // Broadcast path: publishes one copy per device in a snapshot of onlineDevices and returns
        // how many were sent.
        if (deviceId == null) {
            // 获取所有在线设备
            val devices = synchronized(onlineDevices) {
                onlineDevices.keys.toList()
            }
            // With an empty field and no online devices, nothing is sent and 0 is returned.
            if (devices.isEmpty()) {
                appendLog("✗ 未检测到在线设备")
                return 0
            }
            appendLog("━━━ 发送广播 ━━━")
            appendLog("Action: ${command.action}")
            appendLog("Targets: ${devices.joinToString(", ")}")
            // The log shows the template's requestId; the copies published below are the ones
            // registered in pendingResponses.
            appendLog("RequestID: ${command.requestId}")
            appendLog("Payload: ${command.toJson()}")
            appendLog("")

            // 向每个设备发送独立的命令，使用不同的requestId
            devices.forEach { deviceId ->
                val individualCommand = command.duplicate()
                // Each copy is registered under the requestId it carries, so every device's
                // response can be matched to its own copy.
                pendingResponses[individualCommand.requestId] = individualCommand

                val topic = MqttTopics.commandTopic(deviceId)
                mqtt?.publishCommand(topic, individualCommand.toJson(), individualCommand.correlationData, individualCommand.qos)
            }
            // The caller uses this count; processNextDownload expects one downloadStatus report
            // per device.
            return devices.size
        }

        // 单个设备的命令处理
        currentDeviceId = deviceId

        // 保存待响应的命令
        pendingResponses[command.requestId] = command

        // The topic is built from the ID that getInputDeviceId returned, which may be the
        // normalised MAC.
        val topic = MqttTopics.commandTopic(deviceId)

        appendLog("━━━ 发送命令 ━━━")
        appendLog("Topic: $topic")
        appendLog("Action: ${command.action}")
        appendLog("RequestID: ${command.requestId}")
        appendLog("Payload: ${command.toJson()}")
        appendLog("")

        Log.d("MQTT_V2", "TX: action=${command.action}, requestId=${command.requestId}, topic=$topic, payload=${command.toJson()}")

        // Publishes the same JSON that was logged above.
        mqtt?.publishCommand(topic, command.toJson(), command.correlationData, command.qos)
        // Returns 1 once the publish has been requested for the single target.
        return 1
    }

    /**
     * 设置自动轮播间隔
     */
    private fun sendImgAutoSet() {
        // Text that is blank or not a number gives null. Negative values are rejected, while 0 is
        // accepted.
        val intervalMs = etInterval.text.toString().trim().toLongOrNull()
        if (intervalMs == null || intervalMs < 0) {
            appendLog("✗ 间隔无效")
            return
        }

        // Follows the usual sendCommand targeting, so with no device chosen every online device
        // gets the interval.
        sendCommand(MqttCommand.imgAutoSet(intervalMs))
    }

    /**
     * 显示图片确认对话框
     */
    private fun showImageConfirmDialog(file: FileItem) {
        // Asks for confirmation before sending imgShow for the file that was clicked.
        AlertDialog.Builder(this)
            .setTitle("显示图片")
            .setMessage("是否显示 ${file.name}?")
            .setPositiveButton("显示") { _, _ ->
                // The panel is shown only when the command was sent. It is hidden only by an
                // imgProgress "DONE" event or by the end of a download queue.
                if (sendCommand(MqttCommand.imgShow(file.name)) > 0) showProgress("刷图中: ${file.name}")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 删除选中的文件
     */
    private fun deleteSelectedFiles() {
        // Sends one fsDel per selected file, then asks for fresh device info so the list reflects
        // the deletions.
        val selected = fileAdapter.getSelectedItems()
        // An empty selection stops here, before any dialog is shown.
        if (selected.isEmpty()) {
            appendLog("✗ 未选择文件")
            return
        }

        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("是否删除选中的 ${selected.size} 个文件?")
            .setPositiveButton("删除") { _, _ ->
                selected.forEach { file ->
                    sendCommand(MqttCommand.fsDel(file.name))
                }
                // Logs the count of files selected, whatever sendCommand returned for each one.
                appendLog("删除 ${selected.size} 个文件")

                // Clears the selection at once, without waiting for the device to confirm any
                // deletion.
                fileAdapter.clearSelection()

                // Scheduled 500 ms later, so the idGet refresh is published after the fsDel
                // commands.
                uiHandler.postDelayed({
                    sendCommand(MqttCommand.idGet())
                }, 500)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示下载对话框
     */
    private fun showDownloadUrlDialog() {
        // Checks the connection before showing the dialog. sendCommand checks it again when the
        // download is sent.
        if (mqtt?.isConnected != true) {
            appendLog("✗ MQTT 未连接")
            return
        }

        val input = EditText(this).apply {
            hint = "http://example.com/file.bin"
        }

        AlertDialog.Builder(this)
            .setTitle("下载文件到设备")
            .setView(input)
            .setPositiveButton("下载") { _, _ ->
                val url = input.text.toString().trim()
                // The prefix check accepts both http and https.
                if (url.isEmpty() || !url.startsWith("http")) {
                    appendLog("✗ URL 无效")
                    return@setPositiveButton
                }

                // 从 URL 提取文件名
                val filename = url.substringAfterLast('/').substringBefore('?').ifEmpty { "download.bin" }

                // The panel is shown only if something was published. This path does not set
                // isDownloading.
                if (sendCommand(MqttCommand.downloadFile(url, filename)) > 0) showProgress("下载中: $filename")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示批量下载对话框
     */
    private fun showBatchDownloadDialog() {
        // Queues many URLs and starts the queue only if no batch is already running.
        if (mqtt?.isConnected != true) {
            appendLog("✗ MQTT 未连接")
            return
        }

        val input = EditText(this).apply {
            hint = "每行一个URL"
            minLines = 5
            maxLines = 10
            setHorizontallyScrolling(false)
        }

        AlertDialog.Builder(this)
            .setTitle("批量下载")
            .setMessage("输入多个URL（每行一个）\n设备会依次下载，完成一个后再下载下一个")
            .setView(input)
            .setPositiveButton("下载") { _, _ ->
                val urls = input.text.toString().trim().lines()
                    .map { it.trim() }
                    .filter { it.startsWith("http") }

                if (urls.isEmpty()) {
                    appendLog("✗ 无有效URL")
                    return@setPositiveButton
                }

                // 同步添加到队列
                synchronized(downloadLock) {
                    urls.forEach { url ->
                        val filename = url.substringAfterLast('/').substringBefore('?').ifEmpty { "file.bin" }
                        // Appends to the tail, so new URLs wait behind whatever is already queued.
                        downloadQueue.add(Pair(url, filename))
                    }

                    appendLog("✓ 已添加 ${urls.size} 个文件到下载队列")

                    // 如果没有正在下载，开始处理队列
                    if (!isDownloading) {
                        // During an active batch, new URLs only join the queue; the running batch
                        // picks them up in order.
                        processNextDownload()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 处理下一个下载任务
     */
    private fun processNextDownload() {
        // The queue is FIFO: the head item is sent, and the next one waits until handleEvent has
        // seen a downloadStatus of "success" or "failure" from every device it was sent to.
        // isDownloading stays true from the first send until a call finds the queue empty or
        // cannot send.
        synchronized(downloadLock) {
            if (downloadQueue.isEmpty()) {
                // An empty queue ends the batch. downloadStatus also calls this after a single
                // download from showDownloadUrlDialog, so that path too hides the progress panel
                // and logs batch completion.
                isDownloading = false
                hideProgress()
                appendLog("✓ 批量下载完成")
                return
            }

            // Set before sending, so a batch request that arrives while this one is in flight only
            // adds to the queue.
            isDownloading = true
            // Takes the head of the queue.
            val (url, filename) = downloadQueue.removeAt(0)

            // The remaining count excludes the file being sent. With 3 queued, the first is sent
            // and the panel shows 2 remaining.
            showProgress("下载中: $filename (剩余 ${downloadQueue.size} 个)")

            // 使用MqttCommand发送下载命令，确保正确追踪requestId
            val command = MqttCommand.downloadFile(url, filename)
            // This is 1 for a chosen device, or the number of online devices for a broadcast, and
            // it counts down as downloadStatus events arrive.
            downloadReportsLeft = sendCommand(command)
            // Without a connection or a target nothing was sent, so the batch stops here with the
            // item put back; the next batch or download starts it again.
            if (downloadReportsLeft == 0) {
                downloadQueue.add(0, Pair(url, filename))
                isDownloading = false
                hideProgress()
                appendLog("✗ 批量下载已停止，剩余 ${downloadQueue.size} 个")
                return
            }

            // 不在这里立即处理下一个，等待收到EVENT的downloadStatus消息后再处理
        }
    }

    /**
     * 启动 BLUFI 配网
     */
    private fun startBlufiConfig() {
        // Opens the separate network setup screen; the MQTT state here is left untouched.
        startActivity(Intent(this, BlufiConfigActivity::class.java))
    }

    /**
     * 处理 MQTT 消息
     */
    private fun handleMessage(topic: String, payload: String, correlationData: ByteArray?) {
        // 解析消息
        val msg = MqttMessage(payload, correlationData)

        // 从topic中提取设备ID
        val deviceId = extractDeviceIdFromTopic(topic)

        // Every incoming message is logged in full before it is dispatched.
        appendLog("━━━━━━ 收到消息 ━━━━━━")
        appendLog("Topic: $topic")
        appendLog("Type: ${msg.type} | DeviceID: $deviceId | RequestID: ${msg.requestId ?: "null"}")
        appendLog("Payload: $payload")
        appendLog("")

        Log.d("MQTT_V2", "RX: type=${msg.type}, corrId=${msg.requestId}, topic=$topic, payload=$payload")

        // 处理状态消息
        if (msg.isStatusMessage()) {
            // Status messages are handled before the type switch, so they never reach the RESPONSE
            // or EVENT paths.
            handleStatus(msg, deviceId)
            return
        }

        when (msg.type) {
            // The device ID parsed from the topic goes with each handler, because online tracking
            // is keyed by it.
            MqttMessage.Type.RESPONSE -> handleResponse(msg, deviceId)
            MqttMessage.Type.EVENT -> handleEvent(msg, deviceId)
            else -> appendLog("⚠ 无法识别的消息类型")
        }
    }

    /**
     * 从topic中提取设备ID
     */
    private fun extractDeviceIdFromTopic(topic: String): String {
        // topic格式: e-paper/{deviceId}/command 或 e-paper/{deviceId}/status 等
        val parts = topic.split('/')
        // Examples: "e-paper/ABC/status" gives "ABC", and "e-paper/status/ABC" gives "ABC". A
        // two-part topic such as "e-paper/status" falls through and gives "status".
        if (parts.size >= 3 && parts[0] == "e-paper") {
            val deviceIdCandidate = parts[1]
            val secondSegment = parts.getOrNull(2)

            // 也支持 e-paper/status/{deviceId} 这种层级
            return when {
                // With "e-paper/status" followed by an empty segment, this returns an empty ID,
                // which the handlers treat as "no device".
                deviceIdCandidate == "status" || deviceIdCandidate == "command" -> secondSegment.orEmpty()
                secondSegment == "status" || secondSegment == "command" -> deviceIdCandidate
                else -> topic.substringAfterLast('/')
            }
        }
        // Any topic outside the e-paper prefix falls back to its last path segment.
        return topic.substringAfterLast('/')
    }

    /**
     * 处理 RESPONSE 消息
     */
    private fun handleResponse(msg: MqttMessage, deviceId: String) {
        // Responses without a request ID are dropped without logging.
        val requestId = msg.requestId ?: return

        // 缺少 correlationData 的响应直接忽略
        if (msg.correlationData == null) {
            // A response is acted on only when correlation data is present.
            return
        }

        // 查找对应的命令
        val command = pendingResponses.remove(requestId) ?: return
        // Runs only for a response that matched a pending command.
        mqtt?.checkRequestComplete(requestId)

        val action = command.action

        // 设备在线
        if (deviceId.isNotEmpty()) {
            // Even a failed response counts as proof that the device is online.
            val isNewDevice = !onlineDevices.containsKey(deviceId)
            onlineDevices[deviceId] = System.currentTimeMillis()
            if (isNewDevice) {
                // The spinner is rebuilt only the first time a device appears, not on every
                // refresh of its timestamp.
                refreshDevicesSpinner()
                appendLog("✓ 设备 [$deviceId] 已响应，标记为在线")
            }
        }

        // Success and failure are both logged under the action of the command that was sent, not
        // under a field of the response.
        if (msg.isSuccess()) {
            appendLog("← $action ✓")
            handleSuccessResponse(action, msg.payload)
        } else {
            appendLog("← $action ✗: ${msg.errorCode}")
        }
    }

    /**
     * 处理成功的响应
     */
    private fun handleSuccessResponse(action: String, payload: JSONObject?) {
        // A success response without a payload causes no UI change.
        if (payload == null) return

        when (action) {
            "battGet" -> {
                // A missing socPercent yields -1, and the battery view keeps its old text.
                val soc = payload.optInt("socPercent", -1)
                if (soc >= 0) {
                    uiHandler.post { tvBattery.text = "🔋 $soc%" }
                }
            }

            "idGet" -> {
                // 设备基本信息
                val model = payload.optString("model", "")
                // Any field missing from the payload is logged as an empty value.
                val mac = payload.optString("mac", "")
                val fw = payload.optString("fw", "")
                appendLog("  型号: $model, MAC: $mac, 固件: $fw")

                // 更新文件列表和存储信息
                applyFsSpaceUpdatePayload(payload.optJSONObject("fsSpaceUpdate"))
                // Each nested section is optional; a missing one leaves that view unchanged.
                applyFsListUpdatePayload(payload.optJSONObject("fsListUpdate"))
                applyBattUpdatePayload(payload.optJSONObject("battUpdate"))
            }

            "fsListGet" -> {
                // Without a files array the current list stays as it is; an empty array clears it.
                val files = payload.optJSONArray("files")
                if (files != null) {
                    val fileList = mutableListOf<FileItem>()
                    for (i in 0 until files.length()) {
                        val file = files.optJSONObject(i)
                        if (file != null) {
                            val name = file.optString("name", "")
                            val size = file.optLong("sizeBytes", 0L)
                            // Entries with no name are skipped; a missing size counts as 0.
                            if (name.isNotEmpty()) {
                                fileList.add(FileItem(name, size))
                            }
                        }
                    }
                    // Replaces the adapter's whole list on the main looper.
                    uiHandler.post { fileAdapter.setItems(fileList) }
                }
            }

            "imgAutoGet" -> {
                // Only a non-negative interval overwrites the input.
                val interval = payload.optLong("intervalMs", -1)
                if (interval >= 0) {
                    uiHandler.post { etInterval.setText(interval.toString()) }
                }
            }

            "fsSpaceGet" -> {
                // 存储信息
                sdTotalBytes = payload.optLong("totalBytes", 0)
                // Missing keys become 0, and updateSdInfo then shows 0 MB with 0% usage.
                sdFreeBytes = payload.optLong("freeBytes", 0)
                updateSdInfo()
            }
        }
    }

    /**
     * Shared by idGet responses and fsSpaceUpdate events; a null section changes nothing.
     */
    private fun applyFsSpaceUpdatePayload(payload: JSONObject?) {
        if (payload == null) return
        sdTotalBytes = payload.optLong("totalBytes", 0)
        sdFreeBytes = payload.optLong("freeBytes", 0)
        updateSdInfo()
    }

    /**
     * Same parsing as the fsListGet response: entries without a name are skipped, and the list is
     * replaced as a whole.
     */
    private fun applyFsListUpdatePayload(payload: JSONObject?) {
        val files = payload?.optJSONArray("files") ?: return
        val fileList = mutableListOf<FileItem>()
        for (i in 0 until files.length()) {
            val file = files.optJSONObject(i)
            if (file != null) {
                val name = file.optString("name", "")
                val size = file.optLong("sizeBytes", 0L)
                if (name.isNotEmpty()) {
                    fileList.add(FileItem(name, size))
                }
            }
        }
        uiHandler.post {
            fileAdapter.setItems(fileList)
        }
    }

    /**
     * A null payload or a missing socPercent both give -1, so nothing is shown.
     */
    private fun applyBattUpdatePayload(payload: JSONObject?) {
        val soc = payload?.optInt("socPercent", -1) ?: -1
        if (soc >= 0) {
            uiHandler.post {
                tvBattery.text = "🔋 $soc%"
            }
        }
    }

    /**
     * 处理 EVENT 消息
     */
    private fun handleEvent(msg: MqttMessage, deviceId: String) {
        // A null payload is allowed. Each branch below falls back to empty strings or -1.
        val eventType = msg.eventType
        val payload = msg.payload

        // 更新设备在线状态(所有事件消息都表示设备在线)
        if (deviceId.isNotEmpty() && eventType != "hello") { // hello已单独处理
            // Any event except hello refreshes the device's last-seen time; hello does this in its
            // own branch.
            val isNewDevice = !onlineDevices.containsKey(deviceId)
            onlineDevices[deviceId] = System.currentTimeMillis()
            if (isNewDevice) {
                refreshDevicesSpinner()
            }
        }

        // Unlisted event types do nothing beyond the online refresh above.
        when (eventType) {
            "hello" -> {
                // hello always rebuilds the spinner, even for a device that is already listed.
                onlineDevices[deviceId] = System.currentTimeMillis()
                refreshDevicesSpinner()

                // 更新已保存设备的最后在线时间
                val model = payload?.optString("model", "") ?: ""
                // Only saved devices get their last-seen time and model updated; unsaved ones are
                // not added.
                if (deviceManager.isDeviceSaved(deviceId)) {
                    deviceManager.updateLastSeen(deviceId, model)
                }

                // 自动填充设备ID（如果还没有选择）
                if (etDeviceId.text.toString().trim().isEmpty()) {
                    // Posted, so the field is filled after this handler returns.
                    uiHandler.post {
                        etDeviceId.setText(deviceId)
                    }
                }

                appendLog("← hello [$deviceId]")
                // The ID fill above is only posted, so this idGet still reads the field as it was.
                // When the field was empty, getInputDeviceId returns null and the request goes to
                // every online device.
                sendCommand(MqttCommand.idGet())
            }

            "fsListUpdate" -> applyFsListUpdatePayload(payload)

            "battUpdate" -> applyBattUpdatePayload(payload)

            "fsSpaceUpdate" -> applyFsSpaceUpdatePayload(payload)

            "downloadStatus" -> {
                // A status other than success or failure, including a missing one, leaves the
                // queue waiting.
                val status = payload?.optString("status", "") ?: ""
                val filename = payload?.optString("name", "") ?: ""
                when (status) {
                    "success" -> {
                        // Each success also triggers an idGet, so the file list and space refresh
                        // after every file.
                        appendLog("← 下载完成: $filename")
                        // 刷新文件列表
                        sendCommand(MqttCommand.idGet())
                        // 处理下一个下载任务
                        if (--downloadReportsLeft <= 0) uiHandler.postDelayed({
                            processNextDownload()
                        }, 500)
                    }
                    "failure" -> {
                        val error = payload?.optString("errorCode", "") ?: ""
                        appendLog("← 下载失败: $filename ($error)")
                        // 失败也继续下一个
                        if (--downloadReportsLeft <= 0) uiHandler.postDelayed({
                            processNextDownload()
                        }, 500)
                    }
                }
            }

            "imgProgress" -> {
                val state = payload?.optString("state", "") ?: ""
                val name = payload?.optString("name", "") ?: ""
                val result = payload?.optString("result", "") ?: ""

                // States other than START and DONE are ignored.
                when (state) {
                    "START" -> showProgress("刷图中: $name")
                    "DONE" -> {
                        // The panel is hidden on DONE whatever the result; only the log line
                        // differs.
                        if (result == "OK") {
                            hideProgress()
                            appendLog("← 刷图完成: $name")
                        } else {
                            val errorCode = payload?.optString("errorCode", "") ?: ""
                            hideProgress()
                            appendLog("← 刷图失败: $name ($errorCode)")
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理状态消息
     */
    private fun handleStatus(msg: MqttMessage, deviceId: String) {
        // Without a device ID there is nothing to track, so the message is only logged.
        if (deviceId.isEmpty()) {
            appendLog("⚠ 收到状态消息但缺少设备ID")
            return
        }

        val statusText = msg.statusState
        // This label depends on the status text alone. The branch below depends on isOnlineStatus
        // and isOfflineStatus, and the unknown branch does not use the label.
        val action = if (statusText.equals("online", ignoreCase = true)) {
            "设备已上线"
        } else {
            "设备已离线"
        }

        when {
            // The online status refreshes the timestamp and adds the device if it is new.
            msg.isOnlineStatus() -> {
                val isNewDevice = !onlineDevices.containsKey(deviceId)
                onlineDevices[deviceId] = System.currentTimeMillis()
                if (isNewDevice) {
                    refreshDevicesSpinner()
                }
                appendLog("← $action [$deviceId]")
            }

            // An offline status removes the device at once instead of waiting for the two-minute
            // timeout.
            msg.isOfflineStatus() -> {
                val removed = onlineDevices.remove(deviceId) != null
                if (removed) {
                    refreshDevicesSpinner()
                }
                appendLog("← $action [$deviceId]")
            }

            else -> {
                // When the state text is empty, the raw JSON is logged so the unrecognised message
                // can still be seen.
                appendLog("⚠ 未知状态消息: ${if (statusText.isEmpty()) msg.rawJson else statusText}")
            }
        }
    }

    /**
     * 更新 Spinner 中的设备列表
     */
    private fun refreshDevicesSpinner() {
        // Posted to the main looper, so any path may call it. Each run rebuilds both lists from
        // scratch.
        uiHandler.post {
            // Index 0 is always the "all" entry, paired with an empty ID.
            val items = mutableListOf("全部")
            val ids = mutableListOf("")
            synchronized(onlineDevices) {
                // Online devices are sorted by ID, then followed by saved devices that are
                // offline. For example, with B and A online and A and C saved, the order is all,
                // A, B, then C marked offline.
                val activeDevices = onlineDevices.keys.sorted()

                // 添加活跃设备
                activeDevices.forEach { deviceId ->
                    val displayName = deviceManager.getDisplayName(deviceId)
                    items.add(displayName)
                    ids.add(deviceId)
                }
            }

            // 添加未活跃但已保存的设备
            val savedDevices = deviceManager.getSavedDevices()
            // Saved devices that are already online are skipped, so no ID appears twice.
            savedDevices.forEach { device ->
                if (!onlineDevices.containsKey(device.deviceId)) {
                    val displayName = if (device.alias.isNotEmpty()) {
                        "${device.alias} (${device.deviceId}) [离线]"
                    } else {
                        "${device.deviceId} [离线]"
                    }
                    items.add(displayName)
                    ids.add(device.deviceId)
                }
            }

            // The ID list is swapped in along with the adapter contents, which keeps position i
            // pointing at the same device in both.
            spinnerDeviceIds = ids
            devicesAdapter.clear()
            devicesAdapter.addAll(items)
            devicesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * 更新存储信息
     */
    private fun updateSdInfo() {
        // Posted, so it reads whatever sdTotalBytes and sdFreeBytes hold at the moment it runs.
        uiHandler.post {
            // 将字节转换为MB (1MB = 1024*1024 bytes)
            val totalMB = sdTotalBytes / (1024.0 * 1024.0)
            val freeMB = sdFreeBytes / (1024.0 * 1024.0)
            // Used space is total minus free, in MiB.
            val usedMB = totalMB - freeMB
            // Integer percentage, rounded down. Example: total 1 073 741 824 and free 268 435 456
            // give 75. A zero total gives 0 instead of dividing by zero.
            val usagePercent = if (sdTotalBytes > 0) {
                ((sdTotalBytes - sdFreeBytes) * 100 / sdTotalBytes).toInt()
            } else {
                0
            }

            // Formatted with the default locale, so the decimal separator follows the device
            // settings.
            tvSdInfo.text = String.format("%.1f / %.1f MB", usedMB, totalMB)
            // The value always stays between 0 and 100 while free does not exceed total.
            pbSdUsage.progress = usagePercent
        }
    }

    /**
     * 更新删除按钮文本
     */
    private fun updateDeleteButtonText(selectedCount: Int) {
        // The button is looked up on each call rather than kept in a field.
        val btnDelete = findViewById<MaterialButton>(R.id.btnDeleteSelected)
        btnDelete.text = if (selectedCount > 0) {
            "删除选中($selectedCount)"
        } else {
            "删除选中"
        }
    }

    /**
     * 显示进度
     */
    private fun showProgress(message: String) {
        // Shows the panel and resets the bar to 0; this file never sets any other progress value.
        uiHandler.post {
            layoutProgress.visibility = View.VISIBLE
            pbUpload.progress = 0
            tvUploadStatus.text = message
        }
    }

    /**
     * 隐藏进度
     */
    private fun hideProgress() {
        // Hides the whole panel. A later showProgress makes it visible again.
        uiHandler.post {
            layoutProgress.visibility = View.GONE
        }
    }

    /**
     * 获取设备ID
     */
    private fun getInputDeviceId(): String? {
        // Returns null for an empty field, which signals a broadcast to sendCommand.
        val input = etDeviceId.text.toString().trim()
        if (input.isEmpty()) {
            return null
        }

        // 如果是MAC地址格式，移除所有非十六进制字符
        val normalized = input.replace(Regex("[^0-9A-Fa-f]"), "").uppercase()

        // 验证长度
        if (normalized.length != 12) {
            // Anything that does not leave exactly 12 hex digits is returned as typed, so
            // "device-01" is used unchanged.
            return input
        }

        return normalized
    }

    /**
     * 日志追加
     */
    private fun appendLog(text: String) {
        // Safe to call from any thread, because the append runs on the main looper and is skipped
        // once the activity is finishing or destroyed.
        uiHandler.post {
            if (isFinishing || isDestroyed) return@post
            // Takes the formatter's lock, which every user of timeFormat shares.
            val timestamp = synchronized(timeFormat) {
                timeFormat.format(Date())
            }
            tvLog.append("[$timestamp] $text\n")
            // Posting the scroll lets it run after the appended line has been laid out.
            scrollLog.post { scrollLog.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * 设置状态
     */
    private fun setStatus(text: String) {
        // Posted like appendLog, and skipped once the activity is finishing.
        uiHandler.post {
            if (!isFinishing && !isDestroyed) {
                tvStatus.text = text
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears every pending post, including the cleanup timer, the resume reconnect and any
        // queued UI updates.
        uiHandler.removeCallbacksAndMessages(null)
        // Exceptions from disconnect are caught so teardown still completes.
        try {
            mqtt?.disconnect()
        } catch (_: Exception) {}
        mqtt = null
    }

    /**
     * Builds a new client from the last stored connection fields, not from the inputs, and
     * connects it with the same status subscription as startMqtt.
     */
    private fun reconnectMqtt() {
        try {
            // The old client is closed before its replacement is created.
            mqtt?.disconnect()
            mqtt = null

            mqtt = MqttManager(
                mqttHost,
                mqttPort,
                mqttTls,
                mqttUsername,
                mqttPassword,
                object : MqttManager.Listener {
                    override fun onConnected() {
                        uiHandler.post {
                            if (!isFinishing && !isDestroyed) {
                                setStatus("MQTT: connected ✓")
                                appendLog("✓ 已重连")
                            }
                        }
                    }

                    override fun onDisconnected() {
                        uiHandler.post {
                            if (!isFinishing && !isDestroyed) {
                                setStatus("MQTT: disconnected")
                            }
                        }
                    }

                    override fun onMessage(topic: String, payload: String, correlationData: ByteArray?) {
                        uiHandler.post {
                            if (!isFinishing && !isDestroyed) {
                                handleMessage(topic, payload, correlationData)
                            }
                        }
                    }

                    override fun onError(t: Throwable) {
                        uiHandler.post {
                            if (!isFinishing && !isDestroyed) {
                                appendLog("错误: ${t.message}")
                            }
                        }
                    }
                }
            )

            // Subscribes again to the status wildcard, because the new client starts with no
            // subscriptions.
            mqtt?.connectAndSubscribe(arrayOf(MqttTopics.statusTopicWildcard()))
        } catch (e: Exception) {
            // An exception thrown while building or connecting is logged instead of reaching the
            // Handler.
            appendLog("重连异常: ${e.message}")
        }
    }

    /**
     * Fetches the update manifest in the background and compares its versionCode with the
     * installed app's.
     */
    private fun checkUpdate() {
        // A fresh client is created for every check.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(UPDATE_JSON_URL)
            .header("Cache-Control", "no-cache")
            .build()

        // OkHttp runs these callbacks off the main thread, so every UI action below is posted to
        // uiHandler.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("UpdateCheck", "检查更新失败: ${e.message}")
                uiHandler.post {
                    appendLog("检查更新失败: ${e.message}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any non-2xx response is closed and logged with its status code.
                if (!response.isSuccessful) {
                    response.close()
                    uiHandler.post {
                        appendLog("检查更新失败: HTTP ${response.code}")
                    }
                    return
                }

                // A missing body ends the check without any log line.
                val body = response.body?.string() ?: return
                try {
                    val json = JSONObject(body)
                    // A missing versionCode reads as 0, and missing strings read as empty.
                    val remoteVersionCode = json.optInt("versionCode")
                    val downloadUrl = json.optString("downloadUrl")
                    val updateLog = json.optString("updateLog")

                    // 获取当前应用版本号
                    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API 33 and above need the PackageInfoFlags overload; older versions use
                        // the deprecated int flags.
                        packageManager.getPackageInfo(
                            packageName,
                            PackageManager.PackageInfoFlags.of(0)
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageInfo(packageName, 0)
                    }

                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // The long version code is converted to Int so it can be compared with the
                        // Int read from the manifest.
                        packageInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        packageInfo.versionCode
                    }

                    // Only a strictly higher remote version offers the update; an equal one is
                    // reported as current.
                    if (remoteVersionCode > currentVersionCode) {
                        uiHandler.post {
                            showUpdateDialog(downloadUrl, updateLog)
                        }
                    } else {
                        uiHandler.post {
                            appendLog("当前已是最新版本")
                        }
                    }
                } catch (e: Exception) {
                    // JSON or package lookup errors are logged both to Logcat and to the on-screen
                    // log.
                    Log.e("UpdateCheck", "解析更新配置失败: ${e.message}")
                    uiHandler.post {
                        appendLog("解析更新配置失败: ${e.message}")
                    }
                }
            }
        })
    }

    private fun showUpdateDialog(downloadUrl: String, updateLog: String) {
        // Checked because this is posted from a background callback and may run after the activity
        // has started finishing.
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setMessage(updateLog)
            .setCancelable(true)
            .setPositiveButton("立即下载") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                // Hands the download URL to whatever app handles ACTION_VIEW for it.
                startActivity(intent)
            }
            .setNegativeButton("稍后再说", null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * The menu entries repeat actions that are also on the buttons, so they share the same methods
     * and checks.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_mqtt_connect -> {
                startMqtt()
                true
            }
            R.id.action_mqtt_disconnect -> {
                stopMqtt()
                true
            }
            R.id.action_mqtt_set_mac -> {
                // Only moves focus to the ID field; no command is sent.
                etDeviceId.requestFocus()
                true
            }
            R.id.action_mqtt_batt_get -> {
                sendCommand(MqttCommand.battGet())
                true
            }
            R.id.action_mqtt_file_dl -> {
                showDownloadUrlDialog()
                true
            }
            R.id.action_check_update -> {
                appendLog("手动检查更新...")
                checkUpdate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
