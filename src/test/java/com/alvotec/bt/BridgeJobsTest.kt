/*
 * Exercises the rest of the JavaScript bridge on a started MainActivity: navigation and load-error
 * fallback, device facts, file and token storage, backups, permissions, calendar reads, sharing
 * and image saving. Calls go to native directly, and answers sent to the page are read back from
 * the last loaded URL. A nested content provider answers calendar and media store queries.
 */
package com.alvotec.bt

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CALENDAR
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.webkit.WebResourceError
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class BridgeJobsTest : BridgeTest() {
    /**
     * The same address MainActivityBase builds from the asset loader's default domain.
     */
    private val appUrl = "https://appassets.androidplatform.net/assets/web-mobile/index.html"
    private val bundled = "file:///android_asset/web-mobile/index.html"
    private val client get() = shadowOf(webView).webViewClient
    private val app get() = shadowOf(activity.application)
    /**
     * Reflection lets the permission test build method names such as isLocationPermissionGranted
     * in a loop.
     */
    private fun call(m: String) = native.javaClass.getMethod(m).invoke(native)
    /**
     * Feeds the client a load error as the WebView would, with the given code and frame.
     */
    private fun fail(url: String, code: Int, mainFrame: Boolean = true) = client.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    })

    @Test
    fun reloadsOpensOutsideLinksInCustomTabAndFallsBack() {
        native.loadUrl("$appUrl#b")
        ShadowLooper.idleMainLooper()
        assertEquals("$appUrl#b", loaded)
        native.restartApp()
        ShadowLooper.idleMainLooper()
        assertEquals(appUrl, loaded)
        // A URL on the app's own page is left to the WebView, even with a query.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$appUrl?a")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/a")))
        // An outside link opens as a Custom Tabs view intent, recognised by its session extra, and
        // the WebView stays on the app.
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", tab.action to tab.dataString)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(appUrl, loaded)
        // A connection error on the app page itself switches to the bundled copy.
        fail(appUrl, ERROR_CONNECT)
        assertEquals(bundled, loaded)
    }

    @Test
    fun otherFailedLoadsFallBackOnlyWhenTheHostIsNotFound() {
        // Connection errors fall back only for the page address itself, not for another address
        // that merely starts with it.
        fail("$appUrl.js", ERROR_CONNECT)
        assertEquals(appUrl, loaded)
        fail("https://ads.example.com/a.js", ERROR_HOST_LOOKUP, mainFrame = false)
        assertEquals(appUrl, loaded)
        // A host lookup failure falls back only in the main frame; the subframe failure above did
        // not.
        fail("https://example.com/", ERROR_HOST_LOOKUP)
        assertEquals(bundled, loaded)
    }

    @Test
    fun deviceAndAppFacts() {
        native.getDeviceId()
        val (name, id) = answer()
        assertEquals("getDeviceId", name)
        // The same id is also recorded as the crash reporter's deviceId key.
        assertEquals(id, Firebase.crashlytics.customKeys["deviceId"])
        // Recreating the activity keeps the id, since it is stored in preferences.
        controller.recreate()
        native.getDeviceId(2)
        // A given request id is passed back as the last argument of the page call.
        assertTrue(loaded.endsWith(", 2)"))
        assertEquals("getDeviceId" to id, answer())
        assertEquals(listOf(Build.MODEL, "1.0.33", "com.alvotec.bt"),
            listOf(native.getDeviceModel(), native.getAppVer(), native.getPackageName()))
    }

    @Test
    fun filesWriteReadOverwriteDeleteAndStayInTheirFolder() {
        // writeFile answers null on success and an error message otherwise; readFile wraps either
        // in JSON.
        assertEquals(null, native.writeFile("saves", "a.txt", "1"))
        assertEquals("""{"content":"1"}""", native.readFile("saves", "a.txt"))
        native.writeFile("saves", "a.txt", "2")
        assertEquals("""{"content":"2"}""", native.readFile("saves", "a.txt"))
        // Writing null deletes the file: reading answers an empty object and the folder ends up
        // empty.
        native.writeFile("saves", "a.txt", null)
        assertEquals("{}", native.readFile("saves", "a.txt"))
        assertEquals("Invalid file name: ../x", native.writeFile("saves", "../x", "1"))
        assertEquals("""{"error":"Invalid file name: ..\/x"}""", native.readFile("saves", "../x"))
        val dir = activity.getDir("saves", 0)
        assertFalse(File(dir.parentFile, "x").exists())
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun sessionTokenSaveGetDelete() {
        assertEquals(null, native.saveSessionRecoveryToken("tok"))
        assertEquals("""{"data":"tok"}""", native.getSessionRecoveryToken())
        assertEquals(null, native.deleteSessionRecoveryToken())
        assertEquals("""{"error":"セッション回復トークンが存在しません"}""", native.getSessionRecoveryToken())
    }

    @Test
    fun backupsAreNamedByTheToken() {
        native.saveSessionRecoveryToken("tok")
        // The backup file takes the session token's name, so it lists as tok.json and is fetched
        // by tok; an unknown name answers data null.
        assertEquals(null, native.makeBackup("backups", """{"a":1}"""))
        assertEquals("""{"data":["tok.json"]}""", native.getBackupList())
        assertEquals("""{"data":{"a":1}}""", native.getBackup("backups", "tok"))
        assertEquals("""{"data":null}""", native.getBackup("backups", "none"))
    }

    @Test
    fun permissionsAnswerWhatTheHostAndTheUserGrant() {
        for ((p, n) in listOf(ACCESS_FINE_LOCATION to "Location", READ_CALENDAR to "Calendar")) {
            for (granted in listOf(true, false)) {
                if (granted) app.grantPermissions(p) else app.denyPermissions(p)
                call("is${n}PermissionGranted")
                assertEquals("is${n}PermissionGranted" to "$granted", answer())
            }
            for (granted in listOf(true, false)) {
                // Each request starts a runtime permission request; the test plays the user's
                // answer back through onRequestPermissionsResult with the recorded request code,
                // and the launcher relays it to the page.
                call("request${n}Permission")
                val asked = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(p), asked.requestedPermissions.toList())
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(asked.requestCode, arrayOf(p), intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
                assertEquals("request${n}Permission" to "$granted", answer())
            }
        }
        // External storage answers true for both the check and the request in this setup.
        for (m in listOf("isExternalStoragePermissionGranted", "requestExternalStoragePermission")) {
            call(m)
            assertEquals(m to "true", answer())
        }
    }

    @Test
    fun calendarReadsTheProviderOnlyWithPermission() {
        // Registered under the calendar provider's authority; until READ_CALENDAR is granted its
        // queries throw and the bridge answers empty arrays.
        Robolectric.setupContentProvider(Host::class.java, "com.android.calendar")
        assertEquals("[]", native.getEventCalendars())
        assertEquals("[]", native.getEventInstances(1000, 2000))
        app.grantPermissions(READ_CALENDAR)
        assertEquals("""[{"id":"1","accountName":"me","calendarDisplayName":"Home","ownerAccount":"me","visible":"1"}]""",
            native.getEventCalendars())
        assertEquals("""[{"eventId":"5","begin":1000,"end":2000,"title":"Tea","calendarId":"1","calendarDisplayName":"Home"}]""",
            native.getEventInstances(1000, 2000))
        // From begin 0 the provider gives no title, which the bridge turns into an empty string.
        assertEquals("""[{"eventId":"5","begin":0,"end":2000,"title":"","calendarId":"1","calendarDisplayName":"Home"}]""",
            native.getEventInstances(0, 2000))
    }

    @Test
    fun shareTextAndSaveImage() {
        native.share("hi", null)
        // Each share goes through a chooser; the shared intent is the one wrapped inside it.
        fun shared() = shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("hi", shared().getStringExtra(Intent.EXTRA_TEXT))
        // The media authority routes saveImage's insert and write to Host, which keeps the file in
        // the cache folder.
        Robolectric.setupContentProvider(Host::class.java, "media")
        val jpeg = byteArrayOf(-1, -40, -1, -39)
        native.saveImage(Base64.encodeToString(jpeg, 0), "a.jpg", "look")
        assertEquals("saveImage" to "success", answer())
        val s = shared()
        assertEquals("look", s.getStringExtra(Intent.EXTRA_TEXT))
        val uri = s.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(jpeg, activity.contentResolver.openInputStream(uri)!!.readBytes())
        native.saveImage("A", "b.jpg", null)
        assertEquals("saveImage" to "bad base-64", answer())
    }

    /** The device's calendar (needs READ_CALENDAR; begin and end come from the URI, and the event from 0 has no title) and MediaStore (one image file). */
    class Host : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers one row for any URI, taking the projected columns from one map, so calendar and
         * instance queries share it; columns it lacks come back null.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): MatrixCursor {
            if (context!!.checkCallingOrSelfPermission(READ_CALENDAR) != PERMISSION_GRANTED) throw SecurityException(READ_CALENDAR)
            // Instance URIs end in when/begin/end, so path segments 2 and 3 hold the times:
            // instances/when/1000/2000 gives 1000 and 2000.
            val row = mapOf("_id" to 1, "account_name" to "me", "calendar_displayName" to "Home", "ownerAccount" to "me",
                "visible" to 1, "event_id" to 5, "title" to "Tea".takeIf { u.pathSegments.getOrNull(2) != "0" }, "calendar_id" to 1,
                "begin" to u.pathSegments.getOrNull(2), "end" to u.pathSegments.getOrNull(3))
            return MatrixCursor(p).apply { addRow(p!!.map { row[it] }) }
        }
        override fun insert(u: Uri, v: ContentValues?) = Uri.withAppendedPath(u, "1")
        /**
         * Every URI maps to one file in the cache folder, so what saveImage writes is what the
         * test reads back.
         */
        override fun openFile(u: Uri, m: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "1.jpg"), ParcelFileDescriptor.parseMode(m))
        override fun getType(u: Uri) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    }
}
