package com.example.devicecmd

import android.view.View
import android.widget.Spinner
import com.example.devicecmd.mqtt.MqttManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MqttJobsTest : MqttTestBase() {
    private val id = "A1B2C3D4E5F6"

    private fun spinnerItems(): List<String> {
        val adapter = activity.findViewById<Spinner>(R.id.spDevices).adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    /**
     * Counts non-overlapping occurrences. For example, "a x a" split on "a" gives three parts, so
     * the count is 2.
     */
    private fun count(line: String) = log().split(line).size - 1

    /** Takes the next connection and waits for the first byte of its CONNECT. */
    private fun acceptConnect(server: ServerSocket) = server.accept().apply {
        soTimeout = 5000
        // 0x10 is the MQTT fixed-header byte of a CONNECT packet, so this proves the client began
        // a connect.
        assertEquals(0x10, getInputStream().read())
    }

    /** Reads [socket] to its end, which the client must close within 5 s. */
    private fun assertClosedByClient(socket: Socket) = socket.use {
        // read returns -1 only after the client closes. With the 5 s soTimeout set above, a client
        // that keeps the socket open makes read throw, and the test fails.
        while (it.getInputStream().read() != -1) {}
    }

    @Test
    fun connectNormalisesAndSavesTheEndpointAndDisconnects() {
        // A host of only spaces is refused before any connection attempt.
        type(R.id.etMqttHost, "  ")
        click(R.id.btnMqttConnect)
        waitLog("✗ MQTT 主机不能为空")

        // Host given in URI form with an empty port field. The port comes from the URI, and the
        // field is rewritten to the bare host.
        type(R.id.etMqttHost, "tcp://127.0.0.1:$port")
        type(R.id.etMqttPort, "")
        click(R.id.btnMqttConnect)
        waitLog("✓ 已连接")
        assertEquals("MQTT: connected ✓", text(R.id.tvStatus))
        assertEquals("127.0.0.1", text(R.id.etMqttHost))
        assertEquals(MqttConfig("127.0.0.1", port, "", ""), MqttPreferences.load(activity))

        click(R.id.btnMqttDisconnect)
        waitLog("MQTT 已断开")
        assertEquals("MQTT: disconnected", text(R.id.tvStatus))
        // After disconnecting, a command is refused with a not-connected message.
        click(R.id.btnBattGet)
        waitLog("✗ MQTT 未连接")
    }

    @Test
    fun aConnectStillInProgressIsDroppedWhenReplacedOrDisconnected() {
        // This server takes connections and never answers CONNECT, so each connect stays in progress.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { silent ->
            silent.soTimeout = 5000
            type(R.id.etMqttHost, "127.0.0.1")
            type(R.id.etMqttPort, silent.localPort.toString())
            click(R.id.btnMqttConnect)
            val first = acceptConnect(silent)
            // Connecting again while the first connect is still pending must close the first
            // socket.
            click(R.id.btnMqttConnect)
            val second = acceptConnect(silent)
            assertClosedByClient(first)
            click(R.id.btnMqttDisconnect)
            assertClosedByClient(second)

            // The same rule is checked on MqttManager directly: a second connectAndSubscribe
            // closes the third socket, and the fourth connection is accepted before that close is
            // checked.
            val manager = MqttManager("127.0.0.1", silent.localPort, false, null, null, null)
            manager.connectAndSubscribe(arrayOf("t"))
            val third = acceptConnect(silent)
            manager.connectAndSubscribe(arrayOf("t"))
            acceptConnect(silent).use { assertClosedByClient(third) }
            manager.disconnect()
        }
    }

    @Test
    fun reconnectsOnResumeWhenTheClientDropped() {
        connect()
        // Stopping the broker makes the app log a drop. A pause and resume of the activity must
        // then reconnect to the restarted broker.
        stopBroker()
        waitLog("✗ 已断开")
        startBroker()
        controller.pause().resume()
        waitLog("检测到MQTT断开,尝试重连...")
        waitLog("✓ 已重连")
        // The reconnected client must still see a new device's hello and idGet reply.
        device(id)
    }

    @Test
    fun devicePresenceFollowsOnlineHelloAndOffline() {
        connect()
        val device = device(id)
        assertTrue(log().contains("← 设备已上线 [$id]"))
        // The spinner keeps 全部 as its first entry, followed by each online device id.
        assertEquals(listOf("全部", id), spinnerItems())
        assertEquals(id, text(R.id.etMac))

        device.stop()
        waitLog("← 设备已离线 [$id]")
        waitFor("device gone from spinner") { spinnerItems() == listOf("全部") }
    }

    @Test
    fun batteryIsReadFromTheDevice() {
        connect()
        device(id, battery = 42)
        click(R.id.btnBattGet)
        waitLog("← battGet ✓")
        assertEquals("🔋 42%", text(R.id.tvBattery))
    }

    @Test
    fun deviceInfoFillsFilesStorageAndBattery() {
        connect()
        device(id, battery = 64)
        download("photo.bmp")
        click(R.id.btnImgNext)
        // Waits for the third idGet reply in the log and then checks the filled-in fields.
        waitFor("third idGet reply") { count("← idGet ✓") == 3 }
        assertTrue(log().contains("型号: EPD-STUB, MAC: A1:B2:C3:D4:E5:F6, 固件: 1.0.0-stub"))
        assertEquals(1, files().adapter!!.itemCount)
        assertEquals("🔋 64%", text(R.id.tvBattery))
        // The one downloaded file is 2048 bytes from the web server. 2048 / 1048576 is about
        // 0.002, which formats as "0.0 / 4.0 MB".
        assertEquals(String.format("%.1f / %.1f MB", 2048 / 1048576.0, 4.0), text(R.id.tvSdInfo))
    }

    @Test
    fun intervalIsSetAndReadBackWhileAnInvalidOneIsRefused() {
        connect()
        device(id)
        type(R.id.etInterval, "-5")
        click(R.id.btnSetInterval)
        waitLog("✗ 间隔无效")
        // The invalid value must not produce any imgAutoSet command in the log.
        assertEquals(0, count("\"action\":\"imgAutoSet\""))

        type(R.id.etInterval, "5000")
        click(R.id.btnSetInterval)
        waitLog("← imgAutoSet ✓")
        // The field is cleared so that the value shown afterwards can only come from the
        // read-back.
        type(R.id.etInterval, "")
        click(R.id.btnGetInterval)
        waitLog("← imgAutoGet ✓")
        waitFor("interval shown") { text(R.id.etInterval) == "5000" }
    }

    @Test
    fun tappingAnImageShowsItWithProgress() {
        connect()
        device(id)
        download("cat.png")
        waitFor("file listed") { files().adapter!!.itemCount == 1 }
        files().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        answerDialog()
        waitLog("← 刷图完成: cat.png")
        waitFor("progress hidden") { activity.findViewById<View>(R.id.layoutProgress).visibility == View.GONE }
    }

    @Test
    fun selectedFilesAreDeleted() {
        connect()
        device(id)
        download("a.bmp")
        download("b.bmp")
        waitFor("two files listed") { files().adapter!!.itemCount == 2 }
        // A long click starts selection and the next click adds a second item, giving a count of
        // 2.
        files().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        files().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("删除选中(2)", text(R.id.btnDeleteSelected))
        click(R.id.btnDeleteSelected)
        answerDialog()
        waitFor("two fsDel replies") { count("← fsDel ✓") == 2 }
        waitFor("file list emptied") { files().adapter!!.itemCount == 0 }
    }

    @Test
    fun oneUrlIsDownloadedWhileAnInvalidOneIsRefused() {
        connect()
        device(id)
        click(R.id.btnPickUpload)
        // A non-HTTP scheme is refused before anything is sent.
        answerDialog("ftp://host/file.bin")
        waitLog("✗ URL 无效")

        download("poster.bin")
        waitLog("✓ 批量下载完成")
        waitFor("file listed") { files().adapter!!.itemCount == 1 }
        click(R.id.btnPickUpload)
        // The web server answers 404 for /missing.bin, which must appear as a download failure.
        answerDialog(url("missing.bin"))
        waitLog("← 下载失败: missing.bin (HTTP_404)")
    }

    @Test
    fun batchDownloadsOneUrlAfterTheOther() {
        connect()
        device(id)
        click(R.id.btnBatchDownload)
        // The middle line is not a URL and is skipped, so 2 files are queued.
        answerDialog(url("one.bmp") + "\nnot a url\n" + url("two.bmp"))
        waitLog("✓ 已添加 2 个文件到下载队列")
        waitLog("✓ 批量下载完成")
        val log = log()
        // Downloads run one at a time: one.bmp finishes before the request for two.bmp appears.
        assertTrue(log.indexOf("← 下载完成: one.bmp") < log.indexOf("\"filename\":\"two.bmp\""))
        assertTrue(log.indexOf("← 下载完成: two.bmp") < log.indexOf("✓ 批量下载完成"))
        waitFor("both files listed") { files().adapter!!.itemCount == 2 }
    }

    @Test
    fun aBatchCutOffByADisconnectGoesOnWithTheNextBatch() {
        connect()
        device(id)
        click(R.id.btnBatchDownload)
        answerDialog(url("one.bmp") + "\n" + url("two.bmp"))
        waitLog("← 下载完成: one.bmp")
        // A disconnect after the first file cuts the batch off partway.
        click(R.id.btnMqttDisconnect)
        waitFor("progress hidden") { activity.findViewById<View>(R.id.layoutProgress).visibility == View.GONE }
        click(R.id.btnMqttConnect)
        waitFor("second connect") { count("✓ 已连接") == 2 }
        click(R.id.btnBatchDownload)
        answerDialog(url("three.bmp"))
        waitLog("← 下载完成: three.bmp")
        // two.bmp completes after the reconnect and before three.bmp, so the unfinished batch
        // continues first.
        assertTrue(log().indexOf("← 下载完成: two.bmp") in 0 until log().indexOf("← 下载完成: three.bmp"))
    }

    @Test
    fun aBroadcastBatchWaitsForEveryDeviceBeforeTheNextFile() {
        connect()
        device(id)
        device("0A0B0C0D0E0F")
        // An empty id field sends each command to every online device.
        type(R.id.etMac, "")
        click(R.id.btnBatchDownload)
        answerDialog(url("one.bmp") + "\n" + url("two.bmp"))
        waitFor("two.bmp on both devices") { count("← 下载完成: two.bmp") == 2 }
        waitLog("✓ 批量下载完成")
        val log = log()
        // The next file is requested only after one.bmp has finished on both devices.
        assertTrue(log.lastIndexOf("← 下载完成: one.bmp") < log.indexOf("\"filename\":\"two.bmp\""))
        assertTrue(log.lastIndexOf("← 下载完成: two.bmp") < log.indexOf("✓ 批量下载完成"))
    }

    @Test
    fun anEmptyIdBroadcastsToEveryOnlineDevice() {
        connect()
        device(id)
        device("0A0B0C0D0E0F", battery = 12)
        type(R.id.etMac, "")
        click(R.id.btnBattGet)
        waitLog("━━━ 发送广播 ━━━")
        waitFor("two battGet replies") { count("← battGet ✓") == 2 }
        // Both ids are listed as targets, in either order.
        assertTrue(log().contains("Targets: 0A0B0C0D0E0F, $id") || log().contains("Targets: $id, 0A0B0C0D0E0F"))
    }

    @Test
    fun sleepSendsTheDeviceOffline() {
        connect()
        device(id)
        click(R.id.btnSleep)
        waitLog("← sysSleep ✓")
        // A confirmed sleep command is followed by the device's offline report.
        waitLog("← 设备已离线 [$id]")
    }
}
