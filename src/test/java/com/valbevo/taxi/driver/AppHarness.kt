package com.valbevo.taxi.driver

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Not answered. */
object NoAnswer

object NotImplemented

/**
 * Starts the app as Android does (the Application from the manifest, then MainActivity) and plays
 * the Dart side of its channel through the Flutter stand-in.
 */
class AppHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<ShadowMediaPlayer>()
    val activity: MainActivity
    private val toDart = mutableListOf<MethodCall>()

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine!!.dartExecutor.setDartListener(MainActivity.CHANNEL) { toDart += it }
        idle()
    }

    /** Dart calls the platform, and the main looper does not run; the answer goes to onAnswer. */
    fun send(method: String, arguments: Map<String, Any?>? = null, onAnswer: (Any?) -> Unit = {}) {
        activity.flutterEngine!!.dartExecutor.callFromDart(MainActivity.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = onAnswer(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onAnswer(errorCode)
            override fun notImplemented() = onAnswer(NotImplemented)
        })
    }

    /** Dart calls the platform and the main looper runs; returns the answer, NoAnswer or NotImplemented. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        var answer: Any? = NoAnswer
        send(method, arguments) { answer = it }
        idle()
        return answer
    }

    /** Installs a package with a launcher activity. */
    fun installLauncher(packageName: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The arguments of each call of the method that the app made on Dart. */
    fun toDart(method: String) = toDart.filter { it.method == method }.map { it.arguments }

    fun push(extra: String?, message: String?) {
        app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.EXTRA_MESSAGE, message))
        idle()
    }

    /** An order pushed and routed as Dart would answer it; returns the intent that opens its screen. */
    fun order(message: String?, vararg fields: Pair<String, Any>): Intent {
        push(Gson().toJson(mapOf("orderId" to "1001", "isImme" to true, "isWaiting" to true, "originAddress" to "七星区桂林站",
                "destAddress" to "两江机场", "createdOn" to time(0), "departTime" to time(1)) + fields), message)
        call("searchRouteResult", mapOf("distance" to "12340", "duration" to "150"))
        return nextStarted()!!
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun speech(): List<String> = ShadowLog.getLogsForTag("SpeechSynthesizer").map { it.msg.removePrefix("speak: ") }

    /** The sound that plays now. */
    fun playing(): DataSource? = players.lastOrNull()?.takeIf { it.state == ShadowMediaPlayer.State.STARTED }?.dataSource

    fun raw(resId: Int): DataSource = DataSource.toDataSource("android.resource://${app.packageName}/$resId")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Today's 10:00, moved by the given days, as the push carries it. */
    fun time(days: Int): String = SimpleDateFormat("yyyy-MM-dd 10:00:00", Locale.CHINA)
            .format(Calendar.getInstance().apply { add(Calendar.DATE, days) }.time)
}
