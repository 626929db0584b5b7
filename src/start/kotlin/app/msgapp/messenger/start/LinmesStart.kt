/*
 * The start: launches the app under Robolectric (the host), LinmesApplication and then
 * MainActivity through its lifecycle, prints the channels MainActivity registered, and calls the
 * one channel method given as linmes.start.channel / .method / .arguments (JSON), printing the
 * reply. Robolectric runs only inside its JUnit runner, so main() hands it the run below.
 */
package app.msgapp.messenger.start

import android.os.Looper
import app.msgapp.messenger.MainActivity
import app.msgapp.messenger.standins.StandIns
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

fun main() {
    val outcome = JUnitCore().run(LinmesStart::class.java)
    outcome.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (outcome.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class LinmesStart {
    @Test
    fun start() {
        StandIns.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        println("channels:")
        messenger.channels.forEach { println("  $it") }
        val channel = System.getProperty("linmes.start.channel").orEmpty()
        val method = System.getProperty("linmes.start.method").orEmpty()
        if (channel.isNotEmpty() && method.isNotEmpty()) {
            val raw = System.getProperty("linmes.start.arguments").orEmpty().trim()
            val arguments = if (raw.isEmpty()) null else plain(JSONArray("[$raw]").get(0))
            var reply: BinaryMessenger.Reply? = null
            var answered = false
            messenger.invoke(channel, method, arguments) { reply = it; answered = true }
            val deadline = System.currentTimeMillis() + 120_000
            while (!answered && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            println("$channel $method -> ${if (answered) reply else "no reply"}")
        }
        controller.pause().stop().destroy()
        StandIns.uninstall()
    }

    /** JSON as the plain maps, lists and values that the channels pass. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
