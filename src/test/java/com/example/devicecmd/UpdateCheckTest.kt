/*
 * Tests the update check against a MockWebServer. start queues the answers and points the property
 * devicecmd.update.url at the server before the activity is built. The check on start therefore
 * takes the first answer, and a later check from the menu or the button takes the next. tearDown
 * clears the property and stops the server.
 */
package com.example.devicecmd

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("devicecmd.update.url")
        server.shutdown()
    }

    /** Starts the app against the local server, which answers the start's check and then one more. */
    private fun start(vararg responses: MockResponse): MainActivityV2 {
        responses.forEach(server::enqueue)
        System.setProperty("devicecmd.update.url", server.url("/update.json").toString())
        return Robolectric.buildActivity(MainActivityV2::class.java).setup().get()
    }

    /** Waits until [line] stands [times] times in the log. */
    private fun MainActivityV2.waitLog(line: String, times: Int = 1) {
        val log = { findViewById<TextView>(R.id.tvLog).text.toString() }
        // Counts by splitting: a log holding the line twice splits into three parts, giving 2. An
        // exact count keeps an earlier result from satisfying a later wait.
        waitFor(line, log) { log().split(line).size - 1 == times }
    }

    @Test
    fun aNewerVersionOffersItsDownload() {
        // Read relative to the working directory; the asserted download address comes from this
        // file.
        val activity = start(MockResponse().setBody(File("stubs/update.json").readText()))
        waitFor("update dialog", { "" }) { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1:8000/devicecmd-2.apk", intent.dataString)
    }

    @Test
    fun theSameVersionIsUpToDateFromTheMenuToo() {
        val upToDate = MockResponse().setBody("""{"versionCode": 1, "downloadUrl": "http://x/a.apk"}""")
        val activity = start(upToDate, upToDate)
        activity.waitLog("当前已是最新版本")
        shadowOf(activity).clickMenuItem(R.id.action_check_update)
        activity.waitLog("手动检查更新...")
        activity.waitLog("当前已是最新版本", times = 2)
    }

    @Test
    fun anHttpErrorIsLogged() {
        // Waiting for the first up-to-date line keeps the button's check on the second answer, the
        // 500.
        val activity = start(MockResponse().setBody("{}"), MockResponse().setResponseCode(500))
        activity.waitLog("当前已是最新版本")
        activity.findViewById<View>(R.id.btnCheckUpdate).performClick()
        activity.waitLog("检查更新失败: HTTP 500")
    }
}
