// Stand-in for Google's Drive v3 server (not to be had here): a small HTTP server on loopback that
// keeps the appDataFolder files in memory and serves only the calls MyGoogleDrive makes, in the
// forms the real client library (google-api-services-drive v3) sends them:
//   files.list   GET   drive/v3/files?spaces=appDataFolder&q=…&fields=…[&orderBy=modifiedTime desc][&pageSize=n]
//                      (q is name = '…', with \' and \\ escapes, or mimeType='…')
//   files.get    GET   drive/v3/files/ID?alt=media
//   files.create POST  upload/drive/v3/files?uploadType=resumable
//   files.update PATCH upload/drive/v3/files/ID?uploadType=resumable (sent as POST with X-HTTP-Method-Override)
// Both are resumable uploads: that request carries the JSON metadata (often gzipped) and the media
// type (X-Upload-Content-Type), and is answered with a Location URL (…&upload_id=…), to which the
// client PUTs the media; only an upload in one piece is served (the client's chunks are 10 MB).
// Every request needs a bearer token (any), else 401. Errors come in Google's JSON error form.
// Start: mvn -q process-classes exec:java -Dexec.mainClass=standin.drive.DriveServer [-Dexec.args=PORT]
// (it prints the root URL to give MyGoogleDrive.rootUrl).
package standin.drive

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.zip.GZIPInputStream

class DriveServer(port: Int = 0) {
    private class DriveFile(val id: String, var name: String, var mimeType: String, var modifiedTime: Instant, var content: ByteArray)

    /** A resumable upload begun: the file it updates (null: a new one), its metadata and media type. */
    private class Upload(val fileId: String?, val metadata: JsonObject, val mimeType: String, val fields: String?)

    private class Failure(val code: Int, message: String) : Exception(message)

    /** id -> file; requests are handled one at a time, on the server's own thread. */
    private val files = LinkedHashMap<String, DriveFile>()
    private val uploads = HashMap<String, Upload>()
    private var lastModified = Instant.EPOCH
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The root URL (ending in "/") for the Drive client's setRootUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { x ->
            try {
                handle(x)
            } catch (e: Failure) {
                val error = mapOf("error" to mapOf("code" to e.code, "message" to e.message))
                reply(x, e.code, "application/json; charset=UTF-8", gson.toJson(error).toByteArray())
            } finally {
                x.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        if (x.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            x.responseHeaders.add("WWW-Authenticate", "Bearer")
            throw Failure(401, "Login Required")
        }
        val params = (x.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }
        val method = x.requestHeaders.getFirst("X-HTTP-Method-Override") ?: x.requestMethod
        val path = Regex("/(upload/)?drive/v3/files(?:/([^/]+))?").matchEntire(x.requestURI.path)
            ?: throw Failure(404, "Not Found")
        val upload = path.groups[1] != null
        val id = path.groups[2]?.value
        val fields = params["fields"]
        when {
            !upload && method == "GET" && id == null -> {
                var list = if (params["spaces"] == "appDataFolder") files.values.filter(query(params["q"])) else emptyList()
                list = when (params["orderBy"]) {
                    null -> list
                    "modifiedTime desc" -> list.sortedByDescending { it.modifiedTime }
                    else -> throw Failure(400, "orderBy ${params["orderBy"]} is not served")
                }
                params["pageSize"]?.let { list = list.take(it.toInt()) }
                replyJson(x, mapOf("files" to list.map { json(it, fields) }))
            }
            !upload && method == "GET" && params["alt"] == "media" -> {
                val file = files[id] ?: throw Failure(404, "File not found: $id.")
                reply(x, 200, file.mimeType, file.content)
            }
            upload && params["uploadType"] == "resumable" && (method == "POST" && id == null || method == "PATCH" && id != null) -> {
                val metadata = gson.fromJson(String(body(x), Charsets.UTF_8), JsonObject::class.java) ?: JsonObject()
                if (id == null && metadata["parents"]?.asJsonArray?.any { it.asString == "appDataFolder" } != true) {
                    throw Failure(400, "Only the appDataFolder is served")
                }
                if (id != null && id !in files) throw Failure(404, "File not found: $id.")
                val uploadId = newId()
                val mimeType = x.requestHeaders.getFirst("X-Upload-Content-Type") ?: "application/octet-stream"
                uploads[uploadId] = Upload(id, metadata, mimeType, fields)
                x.responseHeaders.set("Location", "${url}upload/drive/v3/files${id?.let { "/$it" } ?: ""}?uploadType=resumable&upload_id=$uploadId")
                reply(x, 200, "text/plain", ByteArray(0))
            }
            upload && method == "PUT" && params["upload_id"] != null -> {
                val session = uploads.remove(params["upload_id"]) ?: throw Failure(404, "No such upload")
                val content = body(x)
                if (x.requestHeaders.getFirst("Content-Range")?.endsWith("/${content.size}") == false) {
                    throw Failure(400, "Only an upload in one piece is served")
                }
                val file = session.fileId?.let { files[it] ?: throw Failure(404, "File not found: $it.") }
                    ?: DriveFile(newId(), "Untitled", session.mimeType, Instant.EPOCH, content).also { files[it.id] = it }
                session.metadata["name"]?.let { file.name = it.asString }
                file.mimeType = session.metadata["mimeType"]?.asString ?: session.mimeType
                file.content = content
                lastModified = maxOf(Instant.now().truncatedTo(ChronoUnit.MILLIS), lastModified.plusMillis(1))
                file.modifiedTime = lastModified
                replyJson(x, json(file, session.fields))
            }
            else -> throw Failure(400, "$method ${x.requestURI} is not served")
        }
    }

    /** The filter for q: name = '…' or mimeType='…'. */
    private fun query(q: String?): (DriveFile) -> Boolean {
        if (q == null) return { true }
        val m = Regex("""\s*(name|mimeType)\s*=\s*'((?:[^'\\]|\\.)*)'\s*""").matchEntire(q)
            ?: throw Failure(400, "Invalid Value: q $q")
        val value = Regex("""\\(.)""").replace(m.groupValues[2]) { it.groupValues[1] }
        return if (m.groupValues[1] == "name") { f -> f.name == value } else { f -> f.mimeType == value }
    }

    private fun body(x: HttpExchange): ByteArray =
        (if (x.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(x.requestBody) else x.requestBody).readBytes()

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    /** The file's resource, with only the fields asked for (else Drive's default ones). */
    private fun json(f: DriveFile, fields: String?): Map<String, String> {
        val wanted = fields?.split(Regex("\\W+"))?.toSet() ?: setOf("kind", "id", "name", "mimeType")
        return mapOf("kind" to "drive#file", "id" to f.id, "name" to f.name, "mimeType" to f.mimeType,
            "modifiedTime" to f.modifiedTime.toString()).filterKeys { it in wanted }
    }

    private fun replyJson(x: HttpExchange, value: Any) =
        reply(x, 200, "application/json; charset=UTF-8", gson.toJson(value).toByteArray())

    private fun reply(x: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        x.responseHeaders.set("Content-Type", contentType)
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    companion object {
        /** Starts the server on the port given (else any free one) and prints its root URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("Drive stand-in server listening on " + DriveServer(args.firstOrNull()?.toInt() ?: 0).url)
        }
    }
}
