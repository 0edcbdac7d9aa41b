/*
 * Wraps Google Drive access to the app's hidden appDataFolder behind callbacks that each receive
 * one JSON string, so callers get either a result key or an "error" key. Sign-in first, through
 * silentSignInToGoogle or initGoogleDrive, builds driveService with the drive.appdata scope. Every
 * other call runs its blocking Drive request on the shared executor and reports back through Task
 * listeners. Name lookup by getGoogleDriveFile sits under the id, read, list and write operations,
 * so a name always resolves to the most recently modified file with that name.
 */
package com.alvotec.bt

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.Executors

//------------------------------
class MyGoogleDrive {
    companion object {
        private val TAG = MyGoogleDrive::class.qualifiedName
        /** Drive's root URL; runs here point it at the local stand-in (stubs/standin/drive). */
        var rootUrl: String = Drive.DEFAULT_ROOT_URL
        /** Runs the blocking Drive calls; its idle threads end by themselves. */
        private val executor = Executors.newCachedThreadPool()
    }

    //------------------------------
    private fun getGoogleDriveFileId(
        path: String,
        onComplete: (String?, Exception?) -> Unit
    ) {
        // Errors pass through unchanged; a missing file gives (null, null), so a caller cannot
        // tell "not found" apart from success except by the null id.
        getGoogleDriveFile(path) { file: File?, error: Exception? ->
            if (error != null)
                onComplete(null, error)
            else
                onComplete(file?.id, null)
        }
    }

    //------------------------------
    internal fun getGoogleDriveFileContent(
        file: File,
        onComplete: (String?, Exception?) -> Unit
    ) {
        // Drive execute calls block, so they run on the shared executor instead of the caller's
        // thread.
        Tasks.call(executor) {
            // Fails the task if driveService was never initialized, because the lateinit access
            // throws inside the callable and that lands in the failure listener.
            val fileId = file.id
            val outputStream = ByteArrayOutputStream()
            // Downloads the media bytes, not the metadata; toString decodes them with the platform
            // default charset.
            driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream)
            outputStream.toString()
        }.addOnSuccessListener { googleDriveFileContent ->
            Log.d(TAG, "getGoogleDriveFileContent(${file.name}): $googleDriveFileContent")
            // Both listeners are attached without an executor, so onComplete runs on the main
            // thread rather than on an executor thread.
            onComplete(googleDriveFileContent, null)
        }.addOnFailureListener { exception ->
            Log.d(TAG, "getGoogleDriveFileContent(${file.name}): ${exception.message}")
            onComplete(null, exception)
        }
    }

    //------------------------------
    fun getGoogleDriveFilesResult(pattern: String?, onComplete: (String) -> Unit) {
        // Lists JSON files in appDataFolder; the pattern filter is applied afterwards on the
        // client, not in the query.
        Tasks.call(executor) {
            val result = driveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name, mimeType)")
                .setQ("mimeType='application/json'") // JSONのみ取得
                .execute()
            Log.d(TAG, result.toString())
            return@call result
        }.addOnSuccessListener { fileList ->
            val result = JSONObject()
            val filesArray = JSONArray()
            var googleDriveFiles = fileList.files
            // Each name is tested with containsMatchIn, so the pattern may match anywhere; for
            // example "save" keeps both "save1.json" and "old_save.json", while a null pattern
            // keeps every listed file.
            if (pattern != null) {
                googleDriveFiles = googleDriveFiles.filter { Regex(pattern).containsMatchIn(it.name) }
            }
            // A counter shared by all the download callbacks; it starts at the number of matched
            // files and reaches zero after the last download.
            var filesLeft = googleDriveFiles.size
            Log.d(TAG, "googleDriveFiles($filesLeft): ${googleDriveFiles.map { f -> f.name }}")
            // With nothing to download, the counter would never reach zero, so the result is sent
            // here as {} with no "files" key.
            if (googleDriveFiles.isEmpty()) {
                Log.d(
                    TAG,
                    "Google Drive にファイルリストがありません"
                )
                onComplete(result.toString())
                return@addOnSuccessListener
            }

            // Downloads start in parallel, and the array is filled in completion order, not
            // listing order. With three matched files the counter goes 3, 2, 1, 0, and only the
            // third completion emits the result.
            googleDriveFiles.forEach { file ->
                val currentFileRoot = JSONObject()
                // Errors from both the lookup and the download are ignored. A failed download
                // still adds its entry and decrements the counter; Android's JSONObject.put with a
                // null value drops the key, so that entry has only "fileName".
                currentFileRoot.put("fileName", file.name)
                // A failed or empty lookup falls back to the listed file, so every file is counted.
                getGoogleDriveFile(file.name) { googleDriveFile: File?, _: Exception? ->
                    (googleDriveFile ?: file).let { foundFile ->
                        getGoogleDriveFileContent(foundFile) { googleDriveFileContent: String?, _: Exception? ->
                            currentFileRoot.put("content", googleDriveFileContent)
                            filesArray.put(currentFileRoot)
                            Log.d(
                                TAG,
                                "File(${currentFileRoot}): $googleDriveFileContent"
                            )
                            // ファイルのダウンロードが完了したらJSONオブジェクトに格納
                            filesLeft--
                            if (filesLeft == 0) {
                                // Runs once, when the last callback brings the counter to zero;
                                // all callbacks run on the main thread, so the decrements do not
                                // race.
                                result.put("files", filesArray)
                                onComplete(result.toString())
                            }
                        }
                    }
                }
            }
        }.addOnFailureListener { exception ->
            val result = JSONObject()
            // A listing failure yields {"error": message}.
            result.put("error", exception.message)
            onComplete(result.toString())
        }
    }

    //------------------------------
    private fun getGoogleDriveFile(
        path: String,
        onComplete: (File?, Exception?) -> Unit
    ) {
        Tasks.call(executor) {
            // クエリ文字列内の \ と ' をエスケープ
            val escapedPath = path.replace("\\", "\\\\").replace("'", "\\'")
            // The name is escaped first so it can sit inside the quoted query; for example
            // it's.json becomes name = 'it\'s.json'. Sorting by modifiedTime desc with a page size
            // of 1 picks the newest of any files that share the name.
            val result = driveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("files(id, name, mimeType)")
                .setQ("name = '$escapedPath'")
                .setOrderBy("modifiedTime desc")
                .setPageSize(1)
                .execute()
            result
        }.addOnSuccessListener { fileList ->
            Log.d(TAG, "getGoogleDriveFile: $path, $fileList")
            // An empty match reports (null, null) rather than an error.
            if (fileList.files.size == 0) {
                onComplete(null, null)
                return@addOnSuccessListener
            }
            val file: File = fileList.files[0]
            onComplete(file, null)
        }.addOnFailureListener { exception ->
            Log.d(TAG, "getGoogleDriveFile: $path, ${exception.message}")
            onComplete(null, exception)
        }
    }

    //------------------------------
    fun getGoogleDriveFileIdResult(path: String, onComplete: (String) -> Unit) {
        // Produces {"error": message}, {"fileId": id}, or {} when no file has that name, because a
        // null id is dropped by put.
        getGoogleDriveFileId(path) { googleDriveFileId: String?, error: Exception? ->
            val result = JSONObject()
            if (error != null) {
                result.put("error", error.message)
            } else {
                result.put("fileId", googleDriveFileId)
            }
            onComplete(result.toString())
        }
    }

    //------------------------------
    fun getGoogleDriveFileResult(path: String, onComplete: (String) -> Unit) {
        // Yields {"error"} for a failed lookup or download, {} when no file has that name, and
        // {"fileContent": text} otherwise.
        getGoogleDriveFile(path) { googleDriveFile: File?, error: Exception? ->
            val result = JSONObject()
            if (error != null) {
                result.put("error", error.message)
                onComplete(result.toString())
            } else {
                googleDriveFile?.let { file ->
                    val resultJson = JSONObject()
                    // ファイルをダウンロードして内容を取得
                    getGoogleDriveFileContent(file) { googleDriveFileContent: String?, contentError: Exception? ->
                        if (contentError != null) {
                            resultJson.put("error", contentError.message)
                            onComplete(resultJson.toString())
                        } else {
                            resultJson.put("fileContent", googleDriveFileContent)
                            // ファイルのダウンロードが完了したらJSONオブジェクトに格納
                            Log.d(TAG, "File(${file.name}): $googleDriveFileContent")
                            onComplete(resultJson.toString())
                        }
                    }
                } ?: onComplete(result.toString()) // no such file: {}
            }
        }
    }

    //------------------------------
    fun createFileInGoogleDrive(
        activity: AppCompatActivity,
        path: String,
        dataJson: String,
        onComplete: (String) -> Unit
    ) {
        // Local callback for the id lookup below: a lookup error ends the call with {"error"}
        // before anything is written. Otherwise the write runs on the executor, and a null id
        // means create while a found id means update.
        fun callback(fileId: String?, error: Exception?) {
            val result = JSONObject()
            if (error != null) {
                result.put("error", error.message)
                onComplete(result.toString())
            } else {
                // ファイル作成タスク
                Tasks.call(executor) {
                    // 一時ファイルを作成
                    val tempFile = java.io.File(activity.cacheDir, path)
                    // The JSON is written to a cache file named after the path, because
                    // FileContent uploads from a file on disk.
                    tempFile.writeText(dataJson)
                    val mediaContent = FileContent("application/json", tempFile)

                    // ファイルのメタデータを設定
                    val fileMetadata = File()
                    fileMetadata.name = path
                    // Only the create branch sets parents, which places the new file in
                    // appDataFolder; an update keeps the existing file where it is and replaces
                    // its content and name.
                    if (fileId == null) {
                        // 新規作成
                        fileMetadata.parents = Collections.singletonList("appDataFolder")
                        // Only "id" is requested back, which is all the success listener reports.
                        val fileResult = driveService.files().create(fileMetadata, mediaContent)
                            .setFields("id")
                            .execute()
                        return@call fileResult?.id
                    } else {
                        // 更新
                        Log.d(TAG, "createFileInGoogleDrive, ファイル更新: ${fileId}")
                        val fileResult =
                            driveService.files().update(fileId, fileMetadata, mediaContent)
                                .execute()
                        return@call fileResult?.id
                    }
                }.addOnSuccessListener { fileId ->
                    // アップロード成功
                    result.put("fileId", fileId)
                    // Result is {"fileId": id}; if the call returned no id, put drops the key and
                    // the result is {}.
                    Log.d(TAG, "updated: $result")
                    onComplete(result.toString())
                }.addOnFailureListener {
                    // アップロード失敗
                    Log.d(TAG, it.message.toString())
                    result.put("error", it.message)
                    onComplete(result.toString())
                }
            }
        }

        // Passing a function reference keeps the upload logic after the lookup, so a path that
        // already exists is updated instead of duplicated.
        getGoogleDriveFileId(path, ::callback)
    }

    //------------------------------
    fun initGoogleDrive(activity: AppCompatActivity, account: GoogleSignInAccount): JSONObject {
        // Google Drive APIを初期化
        val credential = GoogleAccountCredential.usingOAuth2(
            activity,
            Collections.singleton("https://www.googleapis.com/auth/drive.appdata")
        )
        // Credential scope matches the one requested in getGoogleSignInOptions and checked in
        // silentSignInToGoogle; a mismatch would leave Drive calls unauthorized.
        credential.selectedAccount = account.account
        // Replaces driveService on every call. rootUrl is read only here, so changing it later
        // takes effect only at the next init.
        driveService =
            Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential
            )
                .setApplicationName("悪魔執事と黒い猫")
                .setRootUrl(rootUrl)
                .build()
        // Returns {"id", "email"} for the signed-in account; silentSignInToGoogle wraps it under
        // "account".
        val result = JSONObject()
        result.put("id", account.id)
        result.put("email", account.email)
        Log.d(TAG, "Google にログインしました: $result")
        return result
    }

    /**
     * Requests the drive.appdata scope and the email address, which initGoogleDrive then reports.
     */
    fun getGoogleSignInOptions(): GoogleSignInOptions {
        return GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            // AppData フォルダにアクセス
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
            .requestEmail() // Gmail アドレス取得
            .build()
    }

    //------------------------------
    fun silentSignInToGoogle(activity: AppCompatActivity, onComplete: (String) -> Unit) {

        // Gmailログイン
        val googleSignInOptions = getGoogleSignInOptions()

        // すでにログインしているかチェック
        var result: JSONObject
        // When the last account already holds the scope, Drive is set up at once and onComplete
        // runs before this method returns; otherwise it runs later from a sign-in listener.
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        try {
            // The outer catch also covers a failing initGoogleDrive or getClient, so each path
            // ends in exactly one onComplete call.
            if (GoogleSignIn.hasPermissions(account, Scope("https://www.googleapis.com/auth/drive.appdata"))) {
                val accountData = initGoogleDrive(activity, account!!)
                result = JSONObject()
                result.put("account", accountData)
                onComplete(result.toString())
            } else {
                // サインイン済みでなければ、サイレントサインインを試みる
                Log.d(TAG, "Google にログインしていません。サイレントログインを試みます")
                // googleSignInClient is assigned only on this branch, so it stays uninitialized
                // after a direct sign-in.
                googleSignInClient = GoogleSignIn.getClient(activity, googleSignInOptions)
                googleSignInClient.silentSignIn()
                    .addOnSuccessListener { account ->
                        try {
                            // Its own try is needed because this listener runs after the outer try
                            // has returned.
                            val accountData = initGoogleDrive(activity, account!!)
                            result = JSONObject()
                            result.put("account", accountData)
                            onComplete(result.toString())
                        } catch (e: Throwable) {
                            result = JSONObject()
                            result.put("error", e.message)
                            onComplete(result.toString())
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.d(
                            TAG,
                            "Google にサイレントログインできませんでした: ${e.message}"
                        )
                        result = JSONObject()
                        result.put("error", e.message)
                        onComplete(result.toString())
                    }
            }
        } catch (e: Throwable) {
            // Any throwable, including errors, becomes {"error": message}.
            result = JSONObject()
            result.put("error", e.message)
            onComplete(result.toString())
        }
    }

    //------------------------------
    lateinit var driveService: Drive
    /**
     * driveService, set by initGoogleDrive, must be assigned before any Drive call;
     * googleSignInClient holds the client that attempted the silent sign-in.
     */
    lateinit var googleSignInClient: GoogleSignInClient
}
