/*
 * Runs the bridge's Google Drive calls against DriveServer, whose url replaces
 * MyGoogleDrive.rootUrl before each test and is put back to the Drive default after it. Before
 * each test the sign-in picker is answered with an account, so every Drive call runs signed in.
 * Each call goes through ask, which passes a fresh callback id, waits until loaded changes and
 * parses the answer as JSON. save and files wrap the create and list calls. The tests check that
 * saving a name twice keeps one file id, that unknown names answer an empty object, that the list
 * can be filtered by name, and that lookup or server failures still answer.
 */
package com.alvotec.bt

import android.app.Activity
import android.content.Intent
import com.google.api.services.drive.Drive
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.drive.DriveServer

class DriveTest : BridgeTest() {
    private val server = DriveServer()
    /**
     * Callback id for each bridge call; ask pre-increments it, so the first call of a test uses 1.
     */
    private var id = 0L

    @Before
    fun signIn() {
        MyGoogleDrive.rootUrl = server.url
        native.signInToGoogle()
        val a = shadowOf(activity)
        // Feeds the picker activity a RESULT_OK with an account name; idling the main looper lets
        // the app handle that result before the test body starts.
        a.receiveResult(a.nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("authAccount", "kuro@example.com"))
        ShadowLooper.idleMainLooper()
    }

    @After
    fun stop() {
        server.stop()
        MyGoogleDrive.rootUrl = Drive.DEFAULT_ROOT_URL
    }

    /** Calls the bridge and waits (at most 30 s) for its answer. */
    private fun ask(call: (Long) -> Unit): JSONObject {
        // Kept from before the call, because an answer is only detected as a change of loaded.
        val before = loaded
        call(++id)
        until(30) { loaded != before }
        return JSONObject(answer().second)
    }

    private fun save(name: String, json: String) = ask { native.createFileInGoogleDrive(name, json, it) }

    private fun files(pattern: String?): Map<String, String> {
        // A missing "files" key gives an empty map; associate keeps the last entry if two listed
        // files share a name.
        val a = ask { native.getGoogleDriveFiles(pattern, it) }.optJSONArray("files") ?: return emptyMap()
        return (0 until a.length()).map { a.getJSONObject(it) }.associate { it.getString("fileName") to it.getString("content") }
    }

    @Test
    fun createUpdatesTheSameNameAndReadsBack() {
        val fileId = save("save1.json", """{"stage":1}""").getString("fileId")
        // Saving an existing name must update that file rather than add one, so the id stays the
        // same.
        assertEquals(fileId, save("save1.json", """{"stage":2}""").getString("fileId"))
        assertEquals(fileId, ask { native.getGoogleDriveFileId("save1.json", it) }.getString("fileId"))
        // A name never saved answers an empty object, both for the id lookup and for the content
        // lookup.
        assertEquals("{}", ask { native.getGoogleDriveFileId("save2.json", it) }.toString())
        assertEquals("{}", ask { native.getGoogleDriveFile("save2.json", it) }.toString())
        assertEquals("""{"stage":2}""", ask { native.getGoogleDriveFile("save1.json", it) }.getString("fileContent"))
    }

    @Test
    fun listsEveryJsonFileOrThoseMatchingThePattern() {
        assertEquals(emptyMap<String, String>(), files(null))
        // The quote and backslash must be escaped in the name query that each listed file goes through.
        val names = listOf("save1.json", "kuro's \\ save.json", "options.json")
        names.forEachIndexed { i, name -> save(name, """{"n":$i}""") }
        assertEquals(names.withIndex().associate { (i, name) -> name to """{"n":$i}""" }, files(null))
        // Matching is not by prefix: "kuro's \ save.json" is kept too, while options.json is
        // dropped.
        assertEquals(names.take(2).toSet(), files("save").keys)
    }

    @Test
    fun aListedFileWhoseLookupFailsIsStillAnswered() {
        // A server that lists one file and fails every other call.
        val listing = """{"files":[{"id":"1","name":"save1.json"}]}""".toByteArray()
        val lister = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        lister.createContext("/") { x ->
            val listed = x.requestURI.query.contains("q=mimeType")
            x.sendResponseHeaders(if (listed) 200 else 404, if (listed) listing.size.toLong() else -1)
            x.responseBody.use { if (listed) it.write(listing) }
        }
        lister.start()
        // The bridge now talks to this server; the @After method still resets the root to the
        // Drive default.
        MyGoogleDrive.rootUrl = "http://127.0.0.1:${lister.address.port}/"
        ask { native.silentSignInToGoogle(it) }
        // The file whose lookup got 404 is still answered, with its name and no content key.
        assertEquals("""{"files":[{"fileName":"save1.json"}]}""", ask { native.getGoogleDriveFiles(null, it) }.toString())
        lister.stop(0)
    }

    @Test
    fun aStoppedServerAnswersAnError() {
        // With the server down, each of the four calls must still answer, with an "error" key,
        // instead of leaving ask to wait out its 30 s.
        server.stop()
        listOf<(Long) -> Unit>(
            { native.createFileInGoogleDrive("save1.json", "{}", it) },
            { native.getGoogleDriveFileId("save1.json", it) },
            { native.getGoogleDriveFile("save1.json", it) },
            { native.getGoogleDriveFiles(null, it) },
        ).forEach { assertTrue(ask(it).has("error")) }
    }
}
