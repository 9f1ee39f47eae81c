/*
 * Connects a Flutter UI to the Android side of a driver app over one MethodChannel. Calls from
 * Dart land in the handler set in configureFlutterEngine, which switches on the method name to
 * reach permission checks, settings screens, install and market helpers, speech, and new-order
 * display. Push events go the other way through the companion functions, which store the pending
 * order and its CustomMessage in static fields before asking Dart to search a route. Dart answers
 * with "searchRouteResult", which writes distance and time into that stored order and opens
 * NewOrderDeskAty, so invokeJpushOrder must run first. Calls that start an activity for a result
 * park their channel Result in mResult until onActivityResult replies.
 */
package com.valbevo.taxi.driver

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import com.valbevo.taxi.driver.jpush.JPushMsgBean
import com.valbevo.taxi.driver.jpush.NotifyUtils
import com.valbevo.taxi.driver.jpush.SoundUtil
import com.valbevo.taxi.driver.jpush.VibratorUtil
import com.valbevo.taxi.driver.speech.SpeechUtil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

/**
 * The companion's channel and handler are only assigned by an instance, in configureFlutterEngine
 * and onCreate. Companion calls made before then either throw on the lateinit channel or are
 * dropped by the null handler.
 */
class MainActivity: FlutterActivity() {

    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this string, or no call crosses in
         * either direction.
         */
        val CHANNEL = "com.taxi.common/plugin"
        /**
         * Assigned in configureFlutterEngine. gotoTravel, invokeRegistrationId and invokeGrab use
         * it directly, so they throw UninitializedPropertyAccessException before the engine is
         * configured. Being platform-channel calls, they belong on the main thread.
         */
        lateinit var methodChannel: MethodChannel
        /**
         * Created in onCreate on the main thread, so anything posted through it runs on the main
         * thread. While it is null, the ?.post calls silently drop their message.
         */
        var mainHandler: Handler? = null
        /**
         * Holds the pending order from the last invokeJpushOrder and is read by searchRouteResult,
         * grabSuccess and invokeGrab. It lives in the companion, so it outlasts the activity
         * instance. Each new order replaces it and nothing clears it.
         */
        private var mOrderInfo: JPushMsgBean? = null
        /**
         * Used by notifyNewOrder to show the notification. It is stored together with mOrderInfo
         * and replaced along with it.
         */
        private var mCustomMessage: CustomMessage? = null
        fun gotoTravel(orderId: String) {
            methodChannel.invokeMethod("gotoTravel", mapOf("orderId" to orderId))
        }

        /**
         * Posted rather than invoked directly, so callers may use it from any thread.
         */
        fun invokeJpush(extra: String, message: String) {
            val map = mapOf("extra" to extra, "message" to message)
            mainHandler?.post { methodChannel.invokeMethod("jpushmsg", map) }
        }

        /**
         * The order and message are stored first so that Dart's later "searchRouteResult" reply
         * finds them. Only the four coordinates go to Dart, as the "searchRoute" arguments.
         */
        fun invokeJpushOrder(order: JPushMsgBean, customMessage: CustomMessage, originLat: Double, originLng: Double, destLat: Double, destLng: Double) {
            mOrderInfo = order
            mCustomMessage = customMessage
            val map = mapOf("originLat" to originLat, "originLng" to originLng, "destLat" to destLat, "destLng" to destLng)
            mainHandler?.post { methodChannel.invokeMethod("searchRoute", map) }
        }

        fun invokeRegistrationId(registrationId: String) {
            methodChannel.invokeMethod("registrationid", registrationId)
        }

        fun invokeGrab() {
            // Needs a prior invokeJpushOrder: while mOrderInfo is null, the !! throws
            // NullPointerException. expectArriveTime is always sent as 0.
            val map = mapOf("orderId" to mOrderInfo!!.orderId, "expectArriveTime" to 0)
            methodChannel.invokeMethod("grabOrder", map)
        }
    }

    /**
     * Holds the Result of "overlays" or "joinwhitelist" until onActivityResult answers request 101
     * or 100. Each such call overwrites it, and it is never cleared.
     */
    private var mResult:MethodChannel.Result? = null

    /**
     * Set by "searchRouteResult": a distance of 2345 gives "，您距离乘客2.3公里。". The immediate-order
     * branch of "grabSuccess" reuses it.
     */
    private var mDistanceReport = ""

    /**
     * Short label set in the same branch, for example "2.3公里" or "850米", and passed as PARAMS5.
     */
    private var mDistanceString = ""


//------------------------------华为----------------------------

    /**
     * 跳转到华为后台应用管理
     */
    private fun goHuaweiAutoRun() {
        // The when picks a component by SDK level, newest first. Below LOLLIPOP no branch matches,
        // com stays null and the intent has no target.
        val sdkVersion = Build.VERSION.SDK_INT
        // Any failure here is swallowed with no fallback, whereas the other auto-run helpers fall
        // back to goAppPermission.
        try {
            val intent = Intent()
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            var com: ComponentName? = null
            when {
                sdkVersion >= Build.VERSION_CODES.P -> com = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")
                sdkVersion >= Build.VERSION_CODES.O -> com = ComponentName.unflattenFromString("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity")
                sdkVersion >= Build.VERSION_CODES.M -> com = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")
                sdkVersion >= Build.VERSION_CODES.LOLLIPOP -> com = ComponentName.unflattenFromString("com.huawei.systemmanager/com.huawei.permissionmanager.ui.MainActivity")
            }
            intent.component = com
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

//------------------------------小米----------------------------

    /**
     * 跳转到 小米后台应用管理
     */
    private fun goXiaomiAutoRun() {
        val intent = Intent()
        // If this component is absent, startActivity throws and the catch opens the app-details
        // settings instead.
        try {
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            context.startActivity(intent)
        } catch (e: Exception) {
            goAppPermission()
        }

    }

    /**
     * 跳转到小米系统权限设置
     */
    private fun goXiaomiSysPermission() {
        // Three tiers: two editor activities under the same action, then the standard app-details
        // settings screen. Each tier runs only when the one before it throws, and the last tier is
        // not guarded.
        try {
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            intent.putExtra("extra_pkgname", getContext().packageName)
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                intent.putExtra("extra_pkgname", getContext().packageName)
                context.startActivity(intent)
            } catch (e1: Exception) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", getContext().packageName, null)
                context.startActivity(intent)
            }

        }
    }

//------------------------------魅族----------------------------

    /**
     * 跳转到 魅族后台应用管理
     */
    private fun goMeizuAutoRun() {
        val intent = Intent()
        try {
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            // The second attempt reuses the same intent, flags included, and changes only its
            // component.
            intent.component = ComponentName.unflattenFromString("com.meizu.safe/.permission.SmartBGActivity")
            startActivity(intent)
        } catch (e: Exception) {
            try {
                intent.component = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity")
                startActivity(intent)
            } catch (e1: Exception) {
                goAppPermission()
            }

        }

    }

    /**
     * Tries the two dashboard components in turn, then goAppPermission, in the same cascade as
     * goMeizuAutoRun.
     */
    private fun goSamsungAutoRun() {
        val intent = Intent()
        try {
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            intent.component = ComponentName.unflattenFromString("com.samsung.android.sm/.app.dashboard.SmartManagerDashBoardActivity")
            startActivity(intent)

        } catch (e: Exception) {
            try {
                intent.component = ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity")
                startActivity(intent)
            } catch (e1: Exception) {
                goAppPermission()
            }

        }

    }

    //------------------------------VIVO----------------------------

    /**
     * 跳转VIVO后台应用管理
     */
    private fun goVivoSetting() {
        // Opens the named package through its launcher intent via showActivity(packageName).
        showActivity("com.iqoo.secure")
    }

    /**
     * 跳转到vivo的系统安全软件管理。
     */
    private fun goVivoSysPermission() {
        try {
            // Certain model strings get the older PurviewTabActivity screen. One model string is
            // excluded even though it contains the matched text, and every other model gets
            // SoftPermissionDetailActivity.
            if ((Build.MODEL.contains("Y85") && !Build.MODEL.contains("Y85A")) || Build.MODEL.contains("vivo Y53L")) {
                val intent = Intent()
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity")
                intent.putExtra("packagename", getContext().packageName)
                intent.putExtra("tabId", "1")
                context.startActivity(intent)
            } else {
                val intent = Intent()
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
                intent.action = "secure.intent.action.softPermissionDetail"
                intent.putExtra("packagename", getContext().packageName)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", getContext().packageName, null)
            context.startActivity(intent)
        }

    }

    //------------------------------OPPO----------------------------
    /**
     * 跳转到oppo系统安全管理页面。
     */
    private fun goOppoSetting() {
        // Each package is tried only when the showActivity before it throws. The last one is not
        // guarded, so its exception reaches the caller.
        try {
            showActivity("com.coloros.phonemanager")
        } catch (e1: Exception) {
            try {
                showActivity("com.oppo.safe")
            } catch (e2: Exception) {
                try {
                    showActivity("com.coloros.oppoguardelf")
                } catch (e3: Exception) {
                    showActivity("com.coloros.safecenter")
                }

            }

        }

    }

    private fun goOppoSysPermission() {
        // The first two attempts share this intent, so the second still carries the "packageName"
        // extra and the flags set in the first.
        val intent = Intent()
        try {
            intent.flags = FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("packageName", "com.valbevo.taxi.driver")
            intent.component = ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity")
            startActivity(intent)
        } catch (e: Exception) {
            try {
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("pkg_name", getContext().packageName)
                intent.putExtra("app_name", getContext().getString(R.string.app_name))
                intent.putExtra("class_name", "com.welab.notificationdemo.MainActivity")
                intent.component = ComponentName("com.coloros.notificationmanager", "com.coloros.notificationmanager.AppDetailPreferenceActivity")
                startActivity(intent)
            } catch (e1: Exception) {
                // A fresh intent is built here, so none of the earlier extras or components reach
                // the settings screen.
                val intent2 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent2.data = Uri.fromParts("package", getContext().packageName, null)
                context.startActivity(intent2)
            }

        }

    }

    private fun isGpsEnabled(): Boolean {
        // Reports only the GPS provider; network location being on does not make this true.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returns true when this package is exempt from battery optimizations. It needs API 23,
        // which every caller checks before calling.
        return powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimizations() {
        try {
            // Request code 100 ties the user's return to onActivityResult, which answers the
            // Result that "joinwhitelist" stored.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, 100)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Requests 100 and 101 are answered whatever the resultCode; "whitelist" and "canoverlays" read
     * the actual state. Request 0 from "backgroundStart" is not handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            mResult?.success("")
        }else if (requestCode == 101){
            mResult?.success("")
        }
    }

    /**
     * 跳转到 应用设置界面
     */
    private fun goAppPermission() {
        // Opens the standard app-details page for this package and is the fallback for several
        // vendor helpers. It has no try of its own, so a failure here reaches the caller.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", getContext().packageName, null)
        startActivity(intent)
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-argument Handler binds to the calling thread's looper, here the main thread,
        // which is where the companion's posts end up.
        mainHandler = Handler()
    }

    /**
     * Hands on JPush's registration id once it is non-empty, reading it again every 200 ms through
     * the main handler, so the UI never waits for it.
     */
    private fun withRegistrationId(block: (String) -> Unit) {
        val registrationId = JPushInterface.getRegistrationID(this.applicationContext)
        // There is no retry limit. block runs at most once, on the first non-empty read, and never
        // if mainHandler is null.
        if (registrationId.isEmpty()) {
            mainHandler?.postDelayed({ withRegistrationId(block) }, 200)
        } else {
            block(registrationId)
        }
    }

    private fun canBackgroundStart(context: Context): Boolean {
        val appOpsManager = context
                .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        try {
            // The method is looked up by reflection with (int, int, String) parameters. Any
            // failure in lookup, invoke or cast makes the check report false.
            val method = appOpsManager.javaClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java)
            val mode = method.invoke(appOpsManager, 10021, Process.myUid(), context.packageName) as Int
            // Only MODE_ALLOWED counts as true; every other returned mode gives false.
            return mode == AppOpsManager.MODE_ALLOWED

        } catch (e: Exception) {
            return false
        }

    }

    private fun getVivoBgStartActivityPermissionStatus(context: Context): Int {
        val pkgname = context.packageName
        // Queries a vendor content provider for the row whose pkgname equals this package.
        val uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity")
        val selection = "pkgname = ?"
        val selectionArgs = arrayOf(pkgname)
        try {
            context.contentResolver.query(uri, null, selection, selectionArgs, null)
                    ?.let {  //cursor为空则说明该机没有后台弹出权限这一说法
                        // Defaults to 1 when the cursor has no row. 1 is also returned when the
                        // query yields null or throws, so a value other than 1 can only come from
                        // a row's currentstate column.
                        var currentState = 1
                        if (it.moveToFirst()) {
                            currentState = it.getInt(it.getColumnIndex("currentstate"))
                            it.close()
                        } else {
                            it.close()
                        }
                        return currentState
                    }

        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        return 1
    }

    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger: BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // Each engine configuration replaces the companion's channel, so companion calls always
        // target the latest engine.
        methodChannel = MethodChannel(messenger, CHANNEL)
        methodChannel.setMethodCallHandler(MethodChannel.MethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "launch") {
                withRegistrationId {
                    invokeRegistrationId(it)
                    result.success("")
                }
            }  else if (call.method == "getRegistrationid") {
                withRegistrationId { result.success(it) }
            } else if (call.method == "getAppInfo") {
                getAppInfo(this, result)
            } else if (call.method == "getApkDownloadPath") {
                // The path is the app's external cache directory. The !! throws when
                // externalCacheDir is null.
                val dir = File(externalCacheDir!!.path)
                result.success(dir.absolutePath)
            } else if (call.method == "install") {
                // A missing "path" does nothing, and startInstall also returns quietly for a
                // nonexistent file.
                val path = call.argument<String>("path")
                if (path != null) {
                    startInstall(this@MainActivity, path)
                }
            } else if (call.method == "getInstallMarket") {
                val packages = call.argument<List<String>>("packages")
                // Replies with the subset of the given package names that resolve to at least one
                // activity; a null argument gives an empty list.
                result.success(getInstallMarket(packages))
            } else if (call.method == "toMarket") {
                val marketPackageName = call.argument<String>("marketPackageName")
                val marketClassName = call.argument<String>("marketClassName")
                toMarket(this, marketPackageName, marketClassName)
            } else if (call.method == "speech") {
                val txt = call.argument<String>("txt") ?: ""
                // All three callbacks send the same "finishspeech" call, so Dart learns that
                // speech ended but not which callback fired.
                SpeechUtil.getInstance().speakWithOrder(txt, SpeechUtil.OrderType.Imme, object : SpeechUtil.OrderCallback {
                    override fun onAppoint() {
                        methodChannel.invokeMethod("finishspeech", null)
                    }

                    override fun onCall() {
                        methodChannel.invokeMethod("finishspeech", null)
                    }

                    override fun onImme() {
                        methodChannel.invokeMethod("finishspeech", null)
                    }
                })
            } else if (call.method == "stop") {
                SpeechUtil.getInstance().stop()
            } else if (call.method == "searchRouteResult") {
                // Both values arrive as strings and default to "0" when absent. A non-integer
                // string makes parseInt throw NumberFormatException inside the handler.
                val durationString = call.argument<String?>("duration") ?: "0"
                val duration = Integer.parseInt(durationString)

                val distanceString = call.argument<String?>("distance") ?: "0"
                val distance = Integer.parseInt(distanceString)

                var distanceInfo = ""

                // Distances over 1000 are shown in kilometres with one decimal: 2345 becomes
                // 2.345, formatted "2.3", giving "距离2.3公里". Exactly 1000 stays in the metre branch
                // as "1000米".
                if (distance > 1000) {
                    val kilometres = distance / 1000.0
                    val decimalFormat = DecimalFormat("0.0")
                    val distanceStr = decimalFormat.format(kilometres)
                    distanceInfo = "距离$distanceStr" + "公里"
                    mDistanceReport = "，您距离乘客${distanceStr}公里。"

                    mDistanceString = "${distanceStr}公里"
                } else {
                    val decimalFormat = DecimalFormat("0")
                    val distanceStr = decimalFormat.format(distance.toDouble())
                    distanceInfo = "距离$distanceStr" + "米"
                    mDistanceReport = "，您距离乘客${distanceStr}米。"

                    mDistanceString = "${distanceStr}米"
                }


                // Integer division truncates: a duration of 150 gives 2, and anything under 60
                // gives 0, so the text becomes ",约0分钟".
                val minute = duration / 60
                distanceInfo += ",约" + minute + "分钟"

                // Needs mOrderInfo from invokeJpushOrder; with no order pending, !! throws
                // NullPointerException.
                mOrderInfo!!.distanceInfo = distanceInfo

                mOrderInfo!!.distanceReport = mDistanceReport

                // Notification, sound and vibration fire before the order screen opens.
                // notifyNewOrder skips all three when mCustomMessage is null.
                notifyNewOrder(mCustomMessage, this@MainActivity)
                val intent = Intent(this@MainActivity, NewOrderDeskAty::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // putExtra accepts the bean only as a Serializable or Parcelable, so JPushMsgBean
                // must be one of them.
                intent.putExtra("PARAMS", mOrderInfo!!)
                intent.putExtra("PARAMS4", mDistanceReport)
                intent.putExtra("PARAMS5", mDistanceString)
                this@MainActivity.startActivity(intent)
            } else if (call.method == "grabSuccess") {
                val orderId = call.argument<String?>("orderId")

                // Does nothing unless orderId equals the pending order's id. Immediate orders
                // reopen the order screen, and other orders close it through the static
                // activity.
                if (orderId == mOrderInfo?.orderId) {
                    if (mOrderInfo!!.isImme) {
                        notifyNewOrder(mCustomMessage, this@MainActivity)
                        val intent = Intent(this@MainActivity, NewOrderDeskAty::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("PARAMS", mOrderInfo!!)
                        // mDistanceReport and mDistanceString are not recomputed here; they still
                        // hold the values from the most recent searchRouteResult.
                        intent.putExtra("PARAMS4", mDistanceReport)
                        intent.putExtra("PARAMS5", mDistanceString)
                        this@MainActivity.startActivity(intent)

                    } else {
                        NewOrderDeskAty.activity?.finish()
                    }

                }

            } else if (call.method == "openGps") {
                // Replies with isGpsEnabled() and opens no screen.
                result.success(isGpsEnabled())
            } else if (call.method == "openGpsSetting") {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }  else if (call.method == "canacelNotification") {
                NotifyUtils.cancelNotification(this@MainActivity)
            } else if (call.method == "backstart") {

                if (RomUtils.isXiaomi()) {
                    if (canBackgroundStart(context)) {
                        result.success("failed")
                    } else {
                        result.success("success")
                    }
                } else {
                    // On the isVivo path, status 1 replies "success", and 1 is also the default
                    // when the provider gives no row or fails. Devices matching neither check
                    // always get "failed".
                    if (RomUtils.isVivo()) {
                        val vivoStatus = getVivoBgStartActivityPermissionStatus(context)
                        if (vivoStatus == 1) {//可后台弹出窗口
                            result.success("success")
                        } else {//不可后台弹出窗口
                            result.success("failed")
                        }
                    } else {
                        result.success("failed")
                    }
                }
            } else if (call.method == "hasPermission") {
                if (RomUtils.isXiaomi()) {
                    if (canBackgroundStart(context)) {
                        result.success("failed")
                    } else {
                        result.success("success")
                    }
                }else if (RomUtils.isVivo()) {
                    val vivoStatus = getVivoBgStartActivityPermissionStatus(context)
                    if (vivoStatus == 1) {//可后台弹出窗口
                        result.success("success")
                    } else {//不可后台弹出窗口
                        result.success("failed")
                    }
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val isWhite = isIgnoringBatteryOptimizations()
                        if (isWhite) {//白名单
                            result.success("failed")
                        } else {//不在白名单
                            result.success("success")
                        }
                    } else {
                        result.success("failed")
                    }
                }


            } else if (call.method == "backgroundStart") {

                // Opens a vendor permission screen, or on the isHuawei branch the overlay
                // settings, and replies at once without waiting for the user.
                if (RomUtils.isXiaomi()) {
                    goXiaomiSysPermission()
                }else if (RomUtils.isVivo()) {
                    goVivoSysPermission()
                } else if (RomUtils.isOppo()) {
                    goOppoSysPermission()
                } else if (RomUtils.isHuawei()) {
                    //华为悬浮窗权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this@MainActivity)) {
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            intent.data = Uri.parse("package:" + this@MainActivity.packageName)
                            this@MainActivity.startActivityForResult(intent, 0)
                        }
                    }
                }
                // The reply says nothing about whether a screen opened or what the user chose.
                result.success("")
            } else if (call.method == "autoRun") {
                // Only the first matching check runs; a device matching none just gets the ""
                // reply.
                if (RomUtils.isXiaomi()) {
                    goXiaomiAutoRun()
                } else if (RomUtils.isHuawei()) {
                    goHuaweiAutoRun()
                } else if (RomUtils.isMeizu()) {
                    goMeizuAutoRun()
                } else if (RomUtils.isSamsung()) {
                    goSamsungAutoRun()
                } else if(RomUtils.isVivo()){
                    goVivoSetting()
                } else if (RomUtils.isOppo()) {
                    goOppoSetting()
                }
                result.success("")
            } else if (call.method == "overlays") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this@MainActivity)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    intent.data = Uri.parse("package:" + this@MainActivity.packageName)
                    // Stored before the screen starts, so onActivityResult can answer request 101
                    // once the user returns.
                    mResult = result
                    this@MainActivity.startActivityForResult(intent, 101)
                } else {
                    result.success("")
                }
            } else if (call.method == "canoverlays") {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // "can" or "not" reflects the overlay permission at the moment of the
                        // call; below API 23 the answer is always "not".
                        val overlayState = if (Settings.canDrawOverlays(this@MainActivity)) {
                            "can"
                        } else {
                            "not"
                        }
                        result.success(overlayState)
                    }else {
                        result.success("not")
                    }
            }else if (call.method == "whitelist") {
                // Replies "success" only on API 23 and above when the app is exempt from battery
                // optimizations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val isWhite = isIgnoringBatteryOptimizations()
                    if (isWhite) {//白名单
                        result.success("success")
                    } else {//不在白名单
                        result.success("failed")
                    }
                }else {
                    result.success("failed")
                }
            } else if (call.method == "joinwhitelist") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The reply waits for onActivityResult with request 100; below API 23 it is
                    // sent immediately.
                    mResult = result
                    requestIgnoreBatteryOptimizations()
                } else {
                    result.success("")
                }
            } else if (call.method == "osversion"){
                // Replies with the integer SDK level, not a string.
                result.success(Build.VERSION.SDK_INT)
            } else if (call.method == "brand"){
                var brand = ""
                // The checks run in a fixed order and the first match wins; the reply is "" when
                // none match.
                if (RomUtils.isXiaomi()) {
                     brand = "xiaomi"
                } else if (RomUtils.isHuawei()) {
                     brand = "huawei"
                } else if (RomUtils.isMeizu()) {
                     brand = "meizu"
                } else if(RomUtils.isVivo()){
                     brand = "vivo"
                } else if (RomUtils.isOppo()) {
                     brand = "oppo"
                } else if (RomUtils.isSamsung()) {
                    brand = "samsung"
                }
                result.success(brand)
            } else {
                // Any method name not listed above gets notImplemented, so Dart must spell each
                // name exactly as written here.
                result.notImplemented()
            }
        })
    }

    fun getAppInfo(context: Context?, result: MethodChannel.Result) {
        if (context != null) {
            // Reads the app's own PackageInfo. versionCode is sent as a string, so 12 becomes
            // "12". With a null context nothing is replied.
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val map = HashMap<String, String>()
            map["packageName"] = packageInfo.packageName
            map["versionName"] = packageInfo.versionName
            map["versionCode"] = packageInfo.versionCode.toString()
            result.success(map)
        }
    }
    private fun showActivity(packageName: String) {
        // Exceptions are not caught here; goOppoSetting moves on to its next package only when
        // this throws.
        startActivity(packageManager.getLaunchIntentForPackage(packageName))
    }

    /**
     * 启动指定的Activity
     *
     * @param packageName   包名
     * @param activityDir  Activity的类路径
     */
    private fun showActivity(packageName: String, activityDir: String) {
        // Starts an explicit component in a new task and leaves any exception to the caller.
        val intent = Intent()
        intent.component = ComponentName(packageName, activityDir)
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * 获取设备上安装的应用市场
     * @param packages 检测列表
     * @return 设备上已安装的应用市场
     */
    fun getInstallMarket(packages: List<String>?): List<String> {
        val markets = ArrayList<String>()
        if (packages == null) {
            return markets
        }
        // Keeps the input order, and keeps duplicates if the input repeats a name.
        for (i in packages.indices) {
            val packageName = packages[i]
            if (isPackageExist(this, packageName)) {
                markets.add(packageName)
            }
        }
        return markets
    }

    /**
     * 检查应用是否安装
     */
    fun isPackageExist(context: Context, packageName: String?): Boolean {
        val pm = context.packageManager
        // An intent carrying only a package matches that package's activities, so an installed
        // package with no matching activity counts as absent.
        val infos = pm.queryIntentActivities(Intent().setPackage(packageName), PackageManager.GET_INTENT_FILTERS)
        return infos != null && infos.size >= 1
    }

    private fun startInstall(context: Context, path: String) {

        // A missing file returns silently, and the caller gets no message.
        val apkFile = File(path)
        if (!apkFile.exists())
            return

        // 通过Intent安装APK文件
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("update", apkFile.path)
            val apkUri = FileProvider.getUriForFile(context, packageName + ".fileProvider", apkFile)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


    /**
     * 调用应用市场
     */
    fun toMarket(context: Context, marketPackageName: String?, marketClassName: String?) {
        // If either value is null, the toast shows and the method stops. The toast prints "null"
        // when marketPackageName is the null one.
        if (marketClassName == null || marketPackageName == null) {
            Toast.makeText(context, "您的手机没有安装应用商店(" + marketPackageName + ")", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The market URI always names this app's own package, read back through PackageInfo.
            val uri = Uri.parse("market://details?id=" + context.packageManager.getPackageInfo(context.getPackageName(), 0).packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (marketPackageName.isNotEmpty() && marketClassName.isNotEmpty()) {
                intent.setClassName(marketPackageName, marketClassName)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, "您的手机没有安装应用商店($marketPackageName)", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * 展示通知
     */
    private fun notifyNewOrder(customMessage: CustomMessage?, context: Context?) {
        // All three effects are skipped when either argument is null.
        if (customMessage != null && context != null) {
            NotifyUtils.showNotification(context, customMessage, 0)
            SoundUtil.getInstance().play()
            VibratorUtil.vibrateDefault(context)
        }
    }
}
