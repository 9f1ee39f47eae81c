/*
 * Checks each method-channel call that the app answers for Dart, one scenario per test, against a
 * fresh AppHarness. The harness boots the real Application and MainActivity under Robolectric.
 * h.call runs the main looper and returns the answer. h.send leaves the looper still, so an answer
 * that is still pending can be observed. Started activities, toasts and system-service state are
 * read from Robolectric shadows. Platform state such as GPS, overlays, battery optimisation or the
 * manufacturer is switched between calls so that each answer can be seen.
 */
package com.valbevo.taxi.driver

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import cn.jpush.android.api.JPushInterface
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * JUnit makes a new instance for each test method, so recorded calls to Dart and started
     * intents never carry over between tests.
     */
    private val h = AppHarness()

    @Test
    fun launchAndGetRegistrationidGiveThePushId() {
        val id = JPushInterface.getRegistrationID(h.app)
        // The id comes from the JPush init that DriverApp runs, so it must already exist before
        // launch is called.
        assertTrue(id.isNotEmpty())
        h.call("launch")
        // launch hands the id to Dart through a "registrationid" call, while getRegistrationid
        // answers with it directly.
        assertEquals(listOf(id), h.toDart("registrationid"))
        assertEquals(id, h.call("getRegistrationid"))

        // Before registration ends the UI is not held up, and both are answered once the id comes.
        h.app.getSharedPreferences("jpush", 0).edit().clear().commit()
        // init runs on another thread after 300 ms, so the new id arrives off the main thread,
        // after both calls have been sent.
        val registration = thread { Thread.sleep(300); JPushInterface.init(h.app) }
        var launched: Any? = NoAnswer
        var answer: Any? = NoAnswer
        h.send("launch") { launched = it }
        h.send("getRegistrationid") { answer = it }
        // send has returned, yet neither call is answered, because answering waits until an id
        // exists.
        assertEquals(listOf(NoAnswer, NoAnswer), listOf(launched, answer))
        registration.join()
        // Moving the main looper clock by 200 ms lets the work the app scheduled run; the test
        // expects this to be enough once the thread has finished.
        h.advance(200)
        val newId = JPushInterface.getRegistrationID(h.app)
        // Once the id exists, launch answers an empty string and getRegistrationid answers with
        // the new id.
        assertEquals(listOf("", newId), listOf(launched, answer))
        // The second launch sends the new id to Dart, recorded after the first one.
        assertEquals(listOf(id, newId), h.toDart("registrationid"))
    }

    @Test
    fun appInfoAndDownloadPath() {
        // getAppInfo answers a map of strings, with the version code given as text.
        assertEquals(mapOf("packageName" to "com.valbevo.taxi.driver", "versionName" to "1.0.0", "versionCode" to "1"), h.call("getAppInfo"))
        // The download path is the absolute path of the app's external cache directory.
        assertEquals(h.app.externalCacheDir!!.absolutePath, h.call("getApkDownloadPath"))
    }

    @Test
    fun installOpensTheApkThroughTheFileProviderAndSkipsAMissingFile() {
        // A real file has to exist here; the second install below points at a path that has no
        // file.
        val apk = File(h.app.externalCacheDir, "driver.apk").apply { writeText("apk") }
        h.call("install", mapOf("path" to apk.path))
        val intent = h.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file is exposed through a content URI under the package's fileProvider authority,
        // not as a file path.
        assertEquals("content://com.valbevo.taxi.driver.fileProvider/apk/driver.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        h.call("install", mapOf("path" to File(h.app.externalCacheDir, "gone.apk").path))
        // A missing file starts no activity.
        assertNull(h.nextStarted())
    }

    @Test
    fun marketsInstalledInOrderAndTheMarketIntent() {
        h.installLauncher("com.market.b")
        // Installing b before a shows that the answer follows the requested list order, not the
        // install order; com.market.c is not installed and is dropped.
        h.installLauncher("com.market.a")
        assertEquals(listOf("com.market.a", "com.market.b"), h.call("getInstallMarket", mapOf("packages" to listOf("com.market.a", "com.market.c", "com.market.b"))))

        h.call("toMarket", mapOf("marketPackageName" to "com.market.a", "marketClassName" to "com.market.a.Main"))
        val intent = h.nextStarted()!!
        assertEquals("market://details?id=com.valbevo.taxi.driver", intent.data.toString())
        assertEquals("com.market.a.Main", intent.component!!.className)
        // Without a class name, no activity starts and a toast names the missing market package
        // instead.
        h.call("toMarket", mapOf("marketPackageName" to "com.market.a"))
        assertNull(h.nextStarted())
        assertEquals("您的手机没有安装应用商店(com.market.a)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun speechSpeaksWithoutTheCityThenTellsDartAndStopEndsIt() {
        // Every "桂林市" is stripped before speaking, so "桂林市七星区桂林市站" is spoken as "七星区站".
        h.call("speech", mapOf("txt" to "桂林市七星区桂林市站"))
        assertEquals("七星区站", h.speech().last())
        // When speech finishes, Dart is told exactly once through "finishspeech".
        assertEquals(1, h.toDart("finishspeech").size)

        // send is used instead of call, so the looper does not run and the speech is still going
        // when stop arrives.
        h.send("speech", mapOf("txt" to "停"))
        h.call("stop")
        assertEquals("停", h.speech().last())
        // Still only one finishspeech, because speech that was stopped does not report finishing.
        assertEquals(1, h.toDart("finishspeech").size)
    }

    @Test
    fun gpsStateAndSettings() {
        shadowOf(h.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // openGps answers whether the GPS provider is on; it does not switch it on.
        assertEquals(false, h.call("openGps"))
        shadowOf(h.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(true, h.call("openGps"))
        h.call("openGpsSetting")
        // openGpsSetting only opens the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, h.nextStarted()!!.action)
    }

    @Test
    fun eachMakerGetsItsBrandBackgroundAnswersAndSettingsScreens() {
        h.installLauncher("com.iqoo.secure")
        // Only these two packages get launchers, and the expected list shows their launcher
        // classes among the screens that vivo and OPPO start.
        h.installLauncher("com.coloros.phonemanager")
        val seen = mutableListOf<String>()
        for (maker in listOf("Xiaomi", "HUAWEI", "Meizu", "vivo", "OPPO", "samsung", "Google")) {
            ShadowBuild.setManufacturer(maker)
            // Each maker adds one line of the form "brand backstart hasPermission". The brand
            // comes back lowercased, and the unknown maker gives an empty brand, which explains
            // the leading space in " failed success".
            seen += "${h.call("brand")} ${h.call("backstart")} ${h.call("hasPermission")}"
            for (method in listOf("backgroundStart", "autoRun")) {
                h.call(method)
                // Drains every activity that the call started, naming each by class or, for an
                // action-only intent, by action; one maker starts between none and two screens
                // over the two calls.
                seen += generateSequence { h.nextStarted() }.map { it.component?.className ?: it.action!! }
            }
        }
        // For each maker the order is the answer line first, then the screens started; Meizu and
        // Samsung list one screen in total and Google lists none.
        assertEquals(listOf(
                "xiaomi failed failed", "com.miui.permcenter.permissions.PermissionsEditorActivity",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "huawei failed success", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "meizu failed success", "com.meizu.safe.permission.SmartBGActivity",
                "vivo success success", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity", "com.iqoo.secure.Main",
                "oppo failed success", "com.color.safecenter.permission.PermissionManagerActivity", "com.coloros.phonemanager.Main",
                "samsung failed success", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity",
                " failed success"), seen)
    }

    /**
     * Sends the call, checks that it opens the settings screen unanswered, and returns the answer
     * once the user backs out.
     */
    private fun answerWhenScreenIsCancelled(method: String, action: String): Any? {
        var answer: Any? = NoAnswer
        h.send(method) { answer = it }
        // Robolectric records startActivityForResult on the activity shadow; the call must stay
        // unanswered until a result comes back.
        val screen = shadowOf(h.activity).nextStartedActivityForResult
        assertEquals(action, screen.intent.action)
        assertEquals(NoAnswer, answer)
        // Feeding RESULT_CANCELED back through the activity releases the pending answer, which the
        // tests expect to be an empty string even on cancel.
        shadowOf(h.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        return answer
    }

    @Test
    fun overlaysAndWhitelistAreAnsweredWhenTheirScreensReturn() {
        ShadowSettings.setCanDrawOverlays(false)
        // canoverlays answers "can" or "not" according to the overlay permission.
        assertEquals("not", h.call("canoverlays"))
        assertEquals("", answerWhenScreenIsCancelled("overlays", Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("can", h.call("canoverlays"))
        // When the permission is already granted, overlays answers right away.
        assertEquals("", h.call("overlays"))

        // whitelist answers "success" only once battery optimisation is ignored for this package,
        // and cancelling the request screen leaves it at "failed".
        assertEquals("failed", h.call("whitelist"))
        assertEquals("", answerWhenScreenIsCancelled("joinwhitelist", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
        assertEquals("failed", h.call("whitelist"))
        shadowOf(h.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(h.app.packageName, true)
        assertEquals("success", h.call("whitelist"))

        // osversion answers the SDK level as a number.
        assertEquals(Build.VERSION.SDK_INT, h.call("osversion"))
        // Any method the app does not know is answered with notImplemented.
        assertEquals(NotImplemented, h.call("nothing"))
    }
}
