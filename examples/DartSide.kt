// The start: plays the Dart half of the app (not in this project) against the app, which runs
// under Robolectric as its Android host. Reads Dart's calls from the file named on the command
// line, one a line:
//   METHOD {json arguments}          a call on the channel com.taxi.common/plugin
//   push {extra json} message text   a JPush custom message, delivered as the push service would
// After each line it lets the main looper run and prints what came back.
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.valbevo.taxi.driver.MainActivity
import com.valbevo.taxi.driver.NewOrderDeskAty
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: DartSideKt FILE")
        exitProcess(2)
    }
    System.setProperty("dart.input", File(args[0]).absolutePath)
    val result = JUnitCore.runClasses(DartSide::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class DartSide {
    private val gson = Gson()
    private val app = RuntimeEnvironment.getApplication()
    private var speechShown = 0
    private val notificationsShown = mutableSetOf<Notification>()
    private var toastsShown = 0

    @Test
    fun run() {
        // The host's part: Robolectric's media player needs media info before a sound plays.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(main, launch).setup().get() as FlutterActivity
        val dart = activity.flutterEngine!!.dartExecutor
        dart.setDartListener(MainActivity.CHANNEL) { println("  Dart got ${it.method} ${gson.toJson(it.arguments)}") }
        settle()

        for (line in File(System.getProperty("dart.input")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            try {
                play(dart, line)
            } catch (e: Exception) {
                println("  failed: $e")
            }
        }
    }

    /** Sends one line's call or push and lets the app answer it. */
    private fun play(dart: DartExecutor, line: String) {
        val name = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        if (name == "push") {
            val end = jsonEnd(rest)
            app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.packageName)
                    .putExtra(JPushInterface.EXTRA_EXTRA, rest.substring(0, end))
                    .putExtra(JPushInterface.EXTRA_MESSAGE, rest.substring(end).trim()))
        } else {
            val arguments = if (rest.isEmpty()) null else gson.fromJson(rest, Map::class.java)
            dart.callFromDart(MainActivity.CHANNEL, MethodCall(name, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("  answer ${gson.toJson(result)}")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("  error $errorCode $errorMessage")
                override fun notImplemented() = println("  notImplemented")
            })
        }
        settle()
    }

    /** Runs the main looper until it is idle, printing what the app did, and opens each order screen. */
    private fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val logs = ShadowLog.getLogsForTag("SpeechSynthesizer")
            logs.drop(speechShown).forEach { println("  speech: ${it.msg.removePrefix("speak: ")}") }
            speechShown = logs.size
            for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
                if (notificationsShown.add(notification)) println("  notification: ${notification.extras.getCharSequence("android.title")} / ${notification.extras.getCharSequence("android.text")}")
            }
            if (ShadowToast.shownToastCount() > toastsShown) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toastsShown = ShadowToast.shownToastCount()
            val started = shadowOf(app).nextStartedActivity ?: break
            val extras = started.extras?.let { b -> b.keySet().joinToString { "$it=${gson.toJson(b.get(it))}" } }
            println("  started action=${started.action} data=${started.data} component=${started.component?.className} extras={$extras}")
            if (started.component?.className == NewOrderDeskAty::class.java.name) {
                val screen = Robolectric.buildActivity(NewOrderDeskAty::class.java, started).setup().get()
                println("  order screen shows: ${texts(screen.window.decorView).joinToString(" | ")}")
            }
        } while (true)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().replace('\n', ' '))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Where the JSON object at the start of the text ends. */
    private fun jsonEnd(text: String): Int {
        var depth = 0
        var inString = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                if (c == '\\') i++ else if (c == '"') inString = false
            } else if (c == '"') {
                inString = true
            } else if (c == '{') {
                depth++
            } else if (c == '}' && --depth == 0) {
                return i + 1
            }
            i++
        }
        return text.length
    }
}
