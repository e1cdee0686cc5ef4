package com.example.devicecmd

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import epaper.EPaperDevice
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Shared helper: a mosquitto of its own on a free loopback port, the app's main screen, device stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class MqttTestBase {
    private lateinit var broker: Process
    private val devices = mutableListOf<EPaperDevice>()
    protected var port = 0
    protected lateinit var controller: ActivityController<MainActivityV2>
    protected lateinit var activity: MainActivityV2

    /** Serves 2 KiB for any file, and 404 for /missing.bin. */
    protected val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/missing.bin") MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(ByteArray(2048)))
        }
    }

    @Before
    fun startBrokerAndApp() {
        port = ServerSocket(0).use { it.localPort }
        startBroker()
        controller = Robolectric.buildActivity(MainActivityV2::class.java).setup()
        activity = controller.get()
    }

    protected fun startBroker() {
        val conf = File.createTempFile("mosquitto", ".conf").apply {
            writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
            deleteOnExit()
        }
        broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitFor("mosquitto on $port") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    protected fun stopBroker() {
        broker.destroy()
        broker.waitFor()
    }

    @After
    fun stopAll() {
        devices.forEach { it.stop() }
        stopBroker()
        web.shutdown()
    }

    protected fun connect() {
        type(R.id.etMqttHost, "127.0.0.1")
        type(R.id.etMqttPort, port.toString())
        click(R.id.btnMqttConnect)
        waitLog("✓ 已连接")
    }

    /** Starts a device stand-in and waits until the app has seen its hello and the idGet reply. */
    protected fun device(id: String, battery: Int = EPaperDevice.DEFAULT_BATTERY): EPaperDevice {
        val device = EPaperDevice("tcp://127.0.0.1:$port", id, battery)
        devices += device
        device.start()
        waitLog("← hello [$id]")
        waitLog("← idGet ✓")
        return device
    }

    protected fun url(name: String) = web.url("/$name").toString()

    /** Downloads one URL to the device through the download dialog. */
    protected fun download(name: String) {
        click(R.id.btnPickUpload)
        answerDialog(url(name))
        waitLog("← 下载完成: $name")
    }

    protected fun files(): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.rvFiles)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    protected fun click(id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    protected fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    protected fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    protected fun log() = text(R.id.tvLog)

    protected fun waitLog(line: String) = waitFor(line) { log().contains(line) }

    /** Answers the latest dialog: its text field (if any) gets [input], then its button [which] is clicked. */
    protected fun answerDialog(input: String? = null, which: Int = AlertDialog.BUTTON_POSITIVE) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        input?.let { (shadowOf(dialog).view as EditText).setText(it) }
        dialog.getButton(which).performClick()
        idle()
    }

    protected fun waitFor(what: String, condition: () -> Boolean) = waitFor(what, ::log, condition)
}

/** Runs the main looper (paho's and OkHttp's callbacks are posted to it) until [condition] holds, for 15 s at most. */
fun waitFor(what: String, log: () -> String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what\n${log()}")
        idle()
        Thread.sleep(10)
    }
}

/** Runs what the main looper has due within the next 50 ms (delayed posts included). */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
