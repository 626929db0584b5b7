/*
 * The start: launches the app under Robolectric (the host), LinmesApplication and then
 * MainActivity through its lifecycle, prints the channels MainActivity registered, and calls the
 * one channel method given as linmes.start.channel / .method / .arguments (JSON), printing the
 * reply. Robolectric runs only inside its JUnit runner, so main() hands it the run below.
 */
package app.msgapp.messenger.start

import android.content.Intent
import android.os.Looper
import app.msgapp.messenger.MainActivity
import app.msgapp.messenger.standins.StandIns
import app.msgapp.messenger.standins.VideoEncoderStandIn
import app.msgapp.messenger.standins.VideoRetrieverStandIn
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    val outcome = JUnitCore().run(LinmesStart::class.java)
    outcome.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (outcome.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoEncoderStandIn::class, VideoRetrieverStandIn::class])
class LinmesStart {
    @Test
    fun start() {
        StandIns.install()
        val controller = launchApp()
        val messenger = controller.messenger
        println("channels:")
        messenger.channels.forEach { println("  $it") }
        val channel = System.getProperty("linmes.start.channel").orEmpty()
        val method = System.getProperty("linmes.start.method").orEmpty()
        if (channel.isNotEmpty() && method.isNotEmpty()) {
            val raw = System.getProperty("linmes.start.arguments").orEmpty().trim()
            val arguments = if (raw.isEmpty()) null else plain(JSONArray("[$raw]").get(0))
            println("$channel $method -> ${messenger.call(channel, method, arguments, 120_000)}")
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

/** Launches MainActivity through create, start and resume, with the intent given. */
fun launchApp(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** The messenger of the activity's engine, whose other side plays Dart. */
val ActivityController<MainActivity>.messenger: BinaryMessenger
    get() = get().flutterEngine!!.dartExecutor.binaryMessenger

/**
 * Runs the main looper until done() or the time is up, its clock going on about as fast as the
 * worker threads' real time.
 */
fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    shadowOf(Looper.getMainLooper()).idle()
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }
}

/** Calls a channel method as Dart would and waits for the reply; "no reply" is an error. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 60_000): BinaryMessenger.Reply {
    var reply: BinaryMessenger.Reply? = null
    var answered = false
    invoke(channel, method, arguments) { reply = it; answered = true }
    idleUntil(timeoutMs) { answered }
    check(answered) { "no reply from $channel $method" }
    return reply ?: BinaryMessenger.Reply(notImplemented = true)
}
