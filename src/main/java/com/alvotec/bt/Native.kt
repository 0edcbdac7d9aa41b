/*
 * Bridges a web app running in a WebView to Android features: the page calls the
 * @JavascriptInterface methods, and results go back either as a direct return value or
 * asynchronously through callback, which runs window.nativeListener(name, payload, requestId) in
 * the page. Features include files, backups and the session recovery token in app-private storage,
 * permission checks, calendar reads, notifications, image saving and sharing, and alarms, while
 * ads, billing, sign-in, analytics and Drive are left abstract for subclasses. Interface calls
 * arrive off the UI thread, so anything that touches the WebView or starts UI is moved there first
 * with runOnUiThread or webView.post. Failures are logged and forwarded to the page as a "report"
 * callback by reportError.
 */
package com.alvotec.bt

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the JavaScript bridge; activity supplies the permission launchers, files and system
 * services, webView is both the caller and the callback target, and appUrl is the page reloaded by
 * restartApp. Many calls come in two overloads, and the one without requestId passes 0, so the
 * page can match a callback to its request only when it supplies its own id.
 */
@Suppress("unused")
abstract class Native(protected val activity: MainActivityBase,
                      private val webView: WebView,
                      private val appUrl: String) {

    companion object {
        /**
         * Qualified class name, used as the log tag for every message here.
         */
        private val TAG = Native::class.qualifiedName
    }

    /**
     * Logs the throwable, then builds a JSON object with the message and the stack frames on the
     * UI thread and sends it as the "report" callback with requestId 0; the callback
     * Base64-encodes this text before it reaches JavaScript.
     */
    fun reportError(e: Throwable) {
        Log.e(TAG, e.localizedMessage, e)
        activity.runOnUiThread {
            val errorInfo = JSONObject()
            errorInfo.put("message", e.message)
            errorInfo.put("stackTrace", JSONArray(e.stackTrace))
            callback("report", errorInfo.toString(), 0)
        }
    }

    /**
     * Recursively copies a JSONObject into a Bundle: JSON null becomes a null string, nested
     * objects become nested Bundles, arrays become lists of Bundles, and booleans, strings, Int,
     * Long and Double keep their types; a value of any other type is skipped without an error.
     */
    protected fun toBundle(jsonObject: JSONObject) : Bundle {
        val bundle = Bundle()
        for (key in jsonObject.keys()) {
            if (jsonObject.isNull(key)) {
                bundle.putString(key, null)
            } else {
                val entry = jsonObject.opt(key)
                when (entry) {
                    is JSONObject -> bundle.putBundle(key, toBundle(entry))
                    is JSONArray -> bundle.putParcelableArrayList(key, toBundle(entry))
                    is Boolean -> bundle.putBoolean(key, entry)
                    is String -> bundle.putString(key, entry)
                    is Int -> bundle.putInt(key, entry)
                    is Long -> bundle.putLong(key, entry)
                    is Double -> bundle.putDouble(key, entry)
                }
            }
        }

        return bundle
    }

    /**
     * Converts only the object elements of the array, so for [{"a":1}, 5, "x"] the result holds
     * one Bundle and the number and string are dropped.
     */
    protected fun toBundle(jsonArray: JSONArray) : ArrayList<Bundle> {
        val arrayList = ArrayList<Bundle>()
        for (i in 0 until jsonArray.length()) {
            jsonArray.optJSONObject(i)?.let {
                arrayList.add(toBundle(it))
            }
        }

        return arrayList
    }

    /* JS呼び出し系 */
    @JavascriptInterface
    fun restartApp() {
        // Reloading appUrl restarts the web app from its entry page; it is posted to the UI thread
        // because WebView methods must run there.
        activity.runOnUiThread {
            webView.loadUrl(appUrl)
        }
    }

    @JavascriptInterface
    fun requestReview(isFake: Boolean) {
        // Forwards with requestId 0; the same pattern of a 0 default is used by all the overloads
        // below.
        this.requestReview(isFake, 0)
    }

    @JavascriptInterface
    abstract fun requestReview(isFake: Boolean, requestId: Long)

    @JavascriptInterface
    abstract fun signInToGoogle()

    @Throws(JSONException::class)
    @JavascriptInterface
    fun silentSignInToGoogle() {
        this.silentSignInToGoogle(0)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    abstract fun silentSignInToGoogle(requestId: Long)

    @JavascriptInterface
    fun signOutFromGoogle() {
        this.signOutFromGoogle(0)
    }

    @JavascriptInterface
    abstract fun signOutFromGoogle(requestId: Long)


    /* ゲーム進行に関わる機能 */
    @JavascriptInterface
    fun loadRewardedAd(adUnitId: String) {
        this.loadRewardedAd(adUnitId, 0)
    }

    @JavascriptInterface
    abstract fun loadRewardedAd(adUnitId: String, requestId: Long)

    @JavascriptInterface
    abstract fun isRewardedAdLoaded(adUnitId: String) : Boolean

    @JavascriptInterface
    fun showRewardedAd(adUnitId: String) {
        this.showRewardedAd(adUnitId, 0)
    }

    @JavascriptInterface
    abstract fun showRewardedAd(adUnitId: String, requestId: Long)

    /* Web機能呼び出し系 */
    @JavascriptInterface
    fun loadUrl(url: String) {
        // Only the posting of the task is inside the try; the loadUrl itself runs later on the UI
        // thread.
        try {
            activity.runOnUiThread {
                this.webView.loadUrl(url)
            }
        } catch(e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    fun isLocationPermissionGranted() {
        this.isLocationPermissionGranted(0)
    }

    /**
     * Returns nothing directly; the answer arrives as the "isLocationPermissionGranted" callback
     * carrying the caller's requestId.
     */
    @JavascriptInterface
    fun isLocationPermissionGranted(requestId: Long) {
        try {
            val location = MyLocation(activity.application)
            val isGranted = location.isPermissionGranted()

            // The result is posted to the WebView's thread because callback calls webView.loadUrl.
            webView.post {
                this.callback("isLocationPermissionGranted", isGranted, requestId)
            }
        } catch (e: Throwable) {
            reportError(e)

            // Any failure still answers the page, with false, so a caller waiting on this
            // requestId always gets a reply.
            webView.post {
                this.callback("isLocationPermissionGranted", false, requestId)
            }
        }
    }

    @JavascriptInterface
    fun requestLocationPermission() {
        try {
            // Only starts the system dialog; the outcome is handled by the activity's launcher,
            // not by this method.
            activity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    fun isCalendarPermissionGranted() {
        this.isCalendarPermissionGranted(0)
    }

    /**
     * Same flow as the location check: MyCalendar answers, and false is sent if that throws.
     */
    @JavascriptInterface
    fun isCalendarPermissionGranted(requestId: Long) {
        try {
            val calendar = MyCalendar(activity.application)
            val isGranted = calendar.isPermissionGranted()

            webView.post {
                this.callback("isCalendarPermissionGranted", isGranted, requestId)
            }
        } catch (e: Throwable) {
            reportError(e)

            webView.post {
                this.callback("isCalendarPermissionGranted", false, requestId)
            }
        }
    }

    @JavascriptInterface
    fun requestCalendarPermission() {
        try {
            activity.calendarPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    /**
     * Delivers a permission result under a name chosen by the caller; it can be called from any
     * thread because it hops to the UI thread and then posts to the WebView.
     */
    fun sendPermission(callbackName: String, isGranted: Boolean, requestId: Long) {
        activity.runOnUiThread {
            webView.post {
                this.callback(callbackName, isGranted, requestId)
            }
        }
    }

    @JavascriptInterface
    fun getEventInstances(startMillis: Long, endMillis: Long) : String {
        try {
            val calendar = MyCalendar(activity.application)
            val instances = calendar.getInstances(startMillis, endMillis)

            val jsonInstances = JSONArray()
            instances.forEach {
                jsonInstances.put(it.toJSON())
            }

            return jsonInstances.toString()
        } catch (e: Throwable) {
            reportError(e)
        }

        return "[]"
    }

    @JavascriptInterface
    fun getEventCalendars(): String {
        try {
            val calendar = MyCalendar(activity.application)
            val calendars = calendar.getCalendars()
            return calendars.toString()
        } catch (e: Throwable) {
            reportError(e)
        }

        return "[]"
    }

    @JavascriptInterface
    fun sendNotification(paramsJson: String) {
        try {
            val obj = JSONObject(paramsJson)
            // title, body and iconUrl are required, and a missing one throws before anything is
            // queued; channelId falls back to "default", while notificationId, groupId and
            // groupSummary become null when absent.
            val pairs = listOf(
                "title" to obj.getString("title"),
                "text" to obj.getString("body"),
                "iconUrl" to obj.getString("iconUrl"),

                "channelId" to
                    if (obj.has("channelId")) obj.getString("channelId")
                    else "default",

                "notificationId" to
                    if (obj.has("notificationId")) obj.getInt("notificationId")
                    else null,

                "groupId" to
                    if (obj.has("groupId")) obj.getString("groupId")
                    else null,

                "groupSummary" to
                    if (obj.has("groupSummary")) obj.getString("groupSummary")
                    else null,
            )

            val builder = Data.Builder()
            for ((key, value) in pairs) {
                builder.put(key, value)
            }

            // A one-time request carrying the collected values as input data.
            val work = OneTimeWorkRequestBuilder<NotificationWorker>()
                .setInputData(builder.build())
                .build()

            WorkManager.getInstance(this.activity).enqueue(work)
        } catch (e: Throwable) {
            Log.d(TAG, e.toString())
            reportError(e)
        }
    }

    @JavascriptInterface
    fun getFcmToken() {
        this.getFcmToken(0)
    }

    @JavascriptInterface
    abstract fun getFcmToken(requestId: Long)

    /**
     * Reads channelId, channelName, description and importance, all required, and creates the
     * channel through MyNotification.
     */
    @JavascriptInterface
    fun createNotificationChannel(paramsJson: String) {
        try {
            val obj = JSONObject(paramsJson)

            val channelId = obj.getString("channelId")
            val channelName = obj.getString("channelName")
            val description = obj.getString("description")

            // 重要度の低い通知の表示はない
            val importanceLevel = when (obj.getString("importance")) {
                "high" -> NotificationManager.IMPORTANCE_HIGH
                "default" -> NotificationManager.IMPORTANCE_DEFAULT
                else -> NotificationManager.IMPORTANCE_DEFAULT
            }

            MyNotification.createChannel(
                activity,
                MyNotification.ChannelData(
                    channelId, channelName, description, importanceLevel)
            )
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    fun deleteNotificationChannel(channelId: String) {
        try {
            // The NotificationManager is fetched on every version, but deletion runs only on
            // Android O and above, where channels exist; on older versions the call quietly does
            // nothing.
            val notificationManager = activity
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "通知チャンネルを削除します: $channelId")
                notificationManager.deleteNotificationChannel(channelId)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    /* アプリ内課金 */

    @JavascriptInterface
    fun loadProducts(paramsJson: String) {
        loadProducts(paramsJson, 0)
    }

    @JavascriptInterface
    abstract fun loadProducts(paramsJson: String, requestId: Long)

    @JavascriptInterface
    fun consume(purchaseToken: String) {
        consume(purchaseToken, 0)
    }

    @JavascriptInterface
    abstract fun consume(purchaseToken: String, requestId: Long)

    @JavascriptInterface
    fun acknowledge(purchaseToken: String) {
        acknowledge(purchaseToken, 0)
    }

    @JavascriptInterface
    abstract fun acknowledge(purchaseToken: String, requestId: Long)

    @JavascriptInterface
    abstract fun queryPurchases(skuType: String) : String

    @JavascriptInterface
    abstract fun purchase(sku: String)

    @JavascriptInterface
    fun getDeviceId() {
        this.getDeviceId(0)
    }

    @JavascriptInterface
    fun getDeviceId(requestId: Long) {
        // The device id lookup and the callback both run on the UI thread, so the callback needs
        // no further post; on failure the page gets only the "report" callback.
        activity.runOnUiThread {
            try {
                val deviceId = MyDevice.getDeviceId(activity)
                Log.d(TAG, "デバイスIDを取得しました: $deviceId")

                this.callback("getDeviceId", deviceId, requestId)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    @JavascriptInterface
    fun saveSessionRecoveryToken(token: String) : String? {
        try {
            val filenameTemp = "tmp_session_recovery_token.txt"
            val fileTemp = File(activity.filesDir, filenameTemp)
            val file = File(activity.filesDir, "session_recovery_token.txt")

            // The token is written to a temporary file and then renamed over the real name in the
            // same directory, so readers such as makeBackup and getSessionRecoveryToken see either
            // the old file or the complete new one.
            fileTemp.writeText(token)
            fileTemp.renameTo(file)
            Log.d(TAG, "セッション回復トークンを保存しました")

            return null
        } catch (e: Throwable) {
            reportError(e)

            return e.message
        }
    }

    /* ファイルの読み込み・保存・削除系 */
    @JavascriptInterface
    fun writeFile(dirname: String, fileName: String, content: String?) : String? {
        try {
            val dir = activity.getDir(dirname, Context.MODE_PRIVATE)
            // resolveInDir rejects names that would land outside dir, such as "../x".
            val file = resolveInDir(dir, fileName)
            if (content == null) {
                if (file.exists()) {
                    val isSuccess = file.delete()
                    if (isSuccess) {
                        Log.d(TAG, "ファイルの削除に成功しました: $fileName")
                    } else {
                        Log.d(TAG, "ファイルの削除に失敗しました: $fileName")
                    }
                }
            } else {
                // For fileName "save.json" the text goes first to "tmp_save.json", which is then
                // renamed to "save.json".
                val filenameTemp = "tmp_$fileName"
                val fileTemp = resolveInDir(dir, filenameTemp)

                fileTemp.writeText(content)

                // A failed rename is only logged, and the method still returns null.
                val isSuccess = fileTemp.renameTo(file)
                if (isSuccess) {
                    Log.d(TAG, "ファイルの保存に成功しました: $fileName")
                } else {
                    Log.d(TAG, "ファイルの保存に失敗しました: $fileName")
                }
            }

            return null
        } catch (e: Throwable) {
            reportError(e)

            return e.message
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun readFile(dirname: String, fileName: String) : String {
        val results = JSONObject()
        results.put("content", null)
        results.put("error", null)

        val dir = activity.getDir(dirname, Context.MODE_PRIVATE)

        try {
            val file = resolveInDir(dir, fileName)

            if (file.exists()) {
                results.put("content", file.readText())
            }
        } catch (e: Throwable) {
            reportError(e)

            results.put("error", e.message)
        }

        return results.toString()
    }

    @JavascriptInterface
    fun makeBackup(dirname: String, dataJson: String) : String? {
        try {
            val f = File(activity.filesDir, "session_recovery_token.txt")
            val token = f.readText()

            // For token "abc" the temporary file is "tmp_abc.json" and the final one is
            // "abc.json"; the token also goes through resolveInDir, so a token containing a path
            // that escapes dir fails.
            val filenameTemp = "tmp_" + token + ".json"
            val filename = token + ".json"

            val dir = activity.getDir(dirname, Context.MODE_PRIVATE)
            val fileTemp = resolveInDir(dir, filenameTemp)
            val file = resolveInDir(dir, filename)

            fileTemp.writeText(dataJson)

            val isSuccess = fileTemp.renameTo(file)
            if (isSuccess) {
                Log.d(TAG, "バックアップの保存に成功しました")
            } else {
                Log.d(TAG, "バックアップの保存に失敗しました")
            }

            return null
        } catch (e: Throwable) {
            reportError(e)

            return e.message
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getBackupList() : String {
        val data = JSONObject()

        try {
            val dir = activity.getDir("backups", Context.MODE_PRIVATE)
            val files = dir.list()

            val array = JSONArray()
            if (files != null) {
                for (filename in files) {
                    array.put(filename)
                }
            }
            data.put("data", array)
        } catch (e: Throwable) {
            reportError(e)
            data.put("error", e.message)
        }

        return data.toString()
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getBackup(dirname: String, token: String) : String {
        val data = JSONObject()

        try {
            val dir = activity.getDir(dirname, Context.MODE_PRIVATE)
            val file = resolveInDir(dir, "$token.json")

            if (!file.exists()) {
                data.put("data", JSONObject.NULL)
            } else {
                val json = file.readText()
                data.put("data", JSONObject(json))
            }
        } catch (e: Throwable) {
            reportError(e)
            data.put("error", e.message)
        }

        return data.toString()
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getSessionRecoveryToken(): String {
        val data = JSONObject()

        try {
            val file = File(activity.filesDir, "session_recovery_token.txt")

            if (!file.exists()) {
                data.put("error", "セッション回復トークンが存在しません")
            } else {
                data.put("data", file.readText())
            }
        } catch (e: Throwable) {
            reportError(e)
            data.put("error", e.message)
        }

        return data.toString()
    }

    @JavascriptInterface
    fun deleteSessionRecoveryToken() : String? {
        try {
            val file = File(activity.filesDir, "session_recovery_token.txt")
            // The result of delete is not checked; success is returned whenever no exception is
            // thrown.
            if (file.exists()) {
                file.delete()
                Log.d(TAG, "ファイルを削除しました, " + "session_recovery_token.txt")
            }

            return null
        } catch (e: Throwable) {
            reportError(e)

            return e.message
        }
    }

    /* デバイス関連 */
    @JavascriptInterface
    fun getDeviceModel() : String {
        try {
            return Build.MODEL
        } catch (e: Throwable) {
            reportError(e)
        }

        return ""
    }

    @JavascriptInterface
    fun getVersionCode() : Int {
        return 33
    }

    @Suppress("deprecation")
    @Throws(PackageManager.NameNotFoundException::class)
    @JavascriptInterface
    fun getAppVer() : String {
        // Reads versionName from the installed package; the !! throws when no version name is set,
        // and that exception goes to the JavaScript caller uncaught.
        val info: PackageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_META_DATA)
        return info.versionName!!
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getPackageName() : String {
        return activity.packageName
    }

    /* ソーシャル共有 */
    @JavascriptInterface
    fun share(text: String, base64: String?) {
        share(text, base64, 0)
    }

    @JavascriptInterface
    fun share(text: String, base64: String?, requestId: Long) {
        if (base64 == null) {
            // 画像がない場合にはテキストのみシェアする
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, text)
            shareIntent.type = "text/plain"
            val intent = Intent.createChooser(shareIntent, null)
            activity.startActivity(intent)

        } else {
            // 画像を共有する場合
            val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
            val date = simpleDateFormat.format(Date(System.currentTimeMillis()))
            val filename = "screenshot_$date.jpg"

            saveImage(base64, filename, text, requestId)
        }
    }

    @JavascriptInterface
    fun saveImage(base64: String, fileName: String, shareText: String?) {
        saveImage(base64, fileName, shareText, 0)
    }

    @JavascriptInterface
    fun saveImage(base64: String, fileName: String, shareText: String?, requestId: Long) {
        Log.d(TAG, "ファイルを作成します: $fileName")

        // Android 10 and above write through MediaStore without a storage permission, while older
        // versions write a real file and need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.runOnUiThread {
                try {
                    val data = Base64.decode(base64, Base64.DEFAULT)
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                        // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes
                        // are fully written.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }

                    val collection = MediaStore.Images.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY
                    )

                    val uri = activity.contentResolver.insert(collection, contentValues)!!

                    // The write uses the "w" mode; if the write fails, the lambda returns early
                    // after the error callback, so the pending flag is never cleared and no share
                    // starts.
                    activity.contentResolver.openFileDescriptor(uri, "w", null).use { pfd ->
                        try {
                            FileOutputStream(pfd!!.fileDescriptor).use { fos ->
                                fos.write(data)
                            }
                        } catch (e: Throwable) {
                            reportError(e)
                            this.callback("saveImage", e.message, requestId)
                            return@runOnUiThread
                        }
                    }

                    // The values are cleared so the update changes only IS_PENDING, which
                    // publishes the finished image.
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)

                    activity.contentResolver.update(uri, contentValues, null, null)

                    if (shareText != null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                        // The MediaStore content URI is shared directly, so no FileProvider is
                        // needed on this path.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        shareIntent.type = "image/jpg"
                        val intent = Intent.createChooser(shareIntent, null)

                        activity.startActivity(intent)
                    }

                    this.callback("saveImage", "success", requestId)
                } catch (e: Throwable) {
                    reportError(e)

                    this.callback("saveImage", e.message, requestId)
                }
            }
        } else {
            activity.runOnUiThread {
                // The permission is checked on every call; without it, nothing is written and the
                // page gets the fixed message in the else branch.
                val isGranted = ContextCompat.checkSelfPermission(activity.application,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

                if (isGranted) {
                    try {
                        val data = Base64.decode(base64, Base64.DEFAULT)
                        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        val file = resolveInDir(path, fileName)

                        FileOutputStream(file, false).use { fileOutputStream ->
                            fileOutputStream.write(data)
                            fileOutputStream.flush()
                        }

                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        // "_data" is the file-path column, used here to register the file already
                        // written in public Pictures so it appears in the gallery.
                        contentValues.put("_data", file.absolutePath)

                        activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                        if (shareText != null) {
                            // A FileProvider URI for the authority given here is shared instead of
                            // the raw file path.
                            val uri = FileProvider.getUriForFile(activity, "com.alvotec.bt.tc.provider", file)
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            shareIntent.type = "image/jpg"
                            val intent = Intent.createChooser(shareIntent, null)

                            activity.startActivity(intent)
                        }

                        this.callback("saveImage", "success", requestId)
                    } catch (e: Throwable) {
                        reportError(e)

                        this.callback("saveImage", e.message, requestId)
                    }
                } else {
                    this.callback("saveImage", "外部ストレージへの書き込みが許可されていません", requestId)
                }
            }
        }
    }

    @JavascriptInterface
    fun isExternalStoragePermissionGranted() {
        this.isExternalStoragePermissionGranted(0)
    }

    @JavascriptInterface
    fun isExternalStoragePermissionGranted(requestId: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.post {
                this.callback("isExternalStoragePermissionGranted", true, requestId)
            }
        } else {
            val isGranted = ContextCompat.checkSelfPermission(activity.application,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

            Log.d(TAG, "外部ストレージの書き込み許可: $isGranted")
            webView.post {
                this.callback("isExternalStoragePermissionGranted", isGranted, requestId)
            }
        }
    }

    @JavascriptInterface
    fun requestExternalStoragePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10以降は許可を要求せず、許可済みとして返す
                webView.post {
                    // The immediate answer uses requestId 0, since this method takes no id.
                    this.callback("requestExternalStoragePermission", true, 0)
                }
            } else {
                // Android 9以前は書き込み許可を要求する
                activity
                    .externalStoragePermissionLauncher
                    .launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    fun openBrowser(url: String) {
        // Opens the URL in a Custom Tab with default settings, outside the WebView.
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(activity, Uri.parse(url))
    }

    @JavascriptInterface
    abstract fun logEvent(json: String)

    @JavascriptInterface
    abstract fun setUserId(userId: String)

    @JavascriptInterface
    abstract fun setProperty(key: String, value: String)

    @JavascriptInterface
    abstract fun getAdPlatform() : String

    @JavascriptInterface
    abstract fun getIAPPlatform() : String

    @JavascriptInterface
    abstract fun isGoogleDriveEnabled() : Boolean

    @JavascriptInterface
    fun getGoogleDriveFiles() {
        this.getGoogleDriveFiles(0)
    }

    @JavascriptInterface
    fun getGoogleDriveFiles(requestId: Long) {
        // Passes a null pattern, which the abstract overload receives as no filter.
        this.getGoogleDriveFiles(null, requestId)
    }

    @JavascriptInterface
    abstract fun getGoogleDriveFiles(pattern: String?, requestId: Long)

    @JavascriptInterface
    fun createFileInGoogleDrive(path: String, dataJson: String) {
        this.createFileInGoogleDrive(path, dataJson, 0)
    }

    @JavascriptInterface
    abstract fun createFileInGoogleDrive(path: String, dataJson: String, requestId: Long)

    @JavascriptInterface
    fun getGoogleDriveFileId(path: String) {
        this.getGoogleDriveFileId(path, 0)
    }

    @JavascriptInterface
    abstract fun getGoogleDriveFileId(path: String, requestId: Long)

    @JavascriptInterface
    fun getGoogleDriveFile(path: String) {
        this.getGoogleDriveFile(path, 0)
    }

    @JavascriptInterface
    abstract fun getGoogleDriveFile(path: String, requestId: Long)

    @JavascriptInterface
    fun setAlarm(paramsJson: String) {
        Log.d(TAG, "アラームを設定します: $paramsJson")

        val alarm = Gson().fromJson(paramsJson, Alarm::class.java)

        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The alarm is stored in the "alarm" directory as "<alarmId>.json", so setting an
                // alarm with an existing id replaces its file.
                val filename = alarm.alarmId.toString() + ".json"
                val json = alarm.toJson().toByteArray(Charset.defaultCharset())
                Alarm.saveToFile(activity, "alarm", filename, json)

                // The icon and sound downloads are each wrapped in runCatching, so a failed
                // download is reported but does not stop the other download or the scheduling.
                runCatching { Alarm.download(activity, "notification_icons", alarm.charaIconUrl) }.onFailure(::reportError)
                runCatching { Alarm.download(activity, "alarm", alarm.soundUrl) }.onFailure(::reportError)

                Alarm.set(activity, alarm)
            }
        }
    }

    @JavascriptInterface
    fun stopAlarm() {
        // Stopping is done by sending ACTION_STOP to AlarmService as an intent extra, not by
        // calling into the service.
        val intent = Intent(activity, AlarmService::class.java)
        intent.putExtra("action", Alarm.ACTION_STOP)
        activity.startService(intent)
    }

    @JavascriptInterface
    fun deleteAllAlarms() {
        Alarm.cancelAndDeleteAll(activity)
    }

    /**
     * JavaScript expects the payload as Base64, so the text can hold quotes, backslashes or line
     * breaks without breaking the quoted literal; null is passed as a bare JavaScript null. This
     * must run on the WebView's thread.
     */
    fun callback(name: String, params: String?, requestId: Long) {
        if (params == null) {
            webView.loadUrl("javascript:window.nativeListener('$name', null, $requestId)")
        } else {
            webView.loadUrl("javascript:window.nativeListener('$name', '${convertToBase64(params)}', $requestId)")
        }
    }

    /**
     * The boolean is written as a bare true or false literal, with no encoding.
     */
    fun callback(name: String, params: Boolean, requestId: Long) {
        webView.loadUrl("javascript:window.nativeListener('$name', $params, $requestId)")
    }

    /**
     * Same script as a null payload, for events that carry no data.
     */
    fun callback(name: String, requestId: Long) {
        webView.loadUrl("javascript:window.nativeListener('$name', null, $requestId)")
    }

    private fun convertToBase64(content: String?): String {
        // Base64.DEFAULT inserts a line break every 76 output characters, so all of them are
        // removed to keep the script on one line.
        return Base64.encodeToString(content?.toByteArray(), Base64.DEFAULT).replace("\n", "")
    }

    /**
     * Canonicalizes both paths and requires the result to lie strictly inside dir: "a.txt" passes,
     * "../a.txt" resolves outside and throws, and "" resolves to dir itself, which lacks the
     * trailing separator and also throws.
     */
    private fun resolveInDir(dir: File, name: String): File {
        val base = dir.canonicalFile
        val file = File(base, name).canonicalFile
        if (!file.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return file
    }
}
