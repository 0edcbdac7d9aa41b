/*
 * Holds one weekly alarm setting, turns it to and from JSON with Gson, and stores files under the
 * app's private directories. Settings are read back from "<id>.json" in the "alarm" directory, by
 * fromFile, restore and cancelAndDeleteAll. set cancels all seven request codes for the alarm,
 * then schedules one exact wake-up broadcast to AlarmReceiver, carrying the alarm's JSON, for each
 * matching weekday in the next seven days. Each request code is alarmId × 10 + weekday, so cancel
 * can rebuild every code without knowing which days were set before.
 */
package com.alvotec.bt

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.util.Calendar

/**
 * days holds lowercase English weekday names such as "monday"; getNextCalendars matches them
 * case-sensitively, so other spellings never fire.
 */
class Alarm(
    val alarmId: Int,
    val days: List<String>,
    val hour: Int,
    val minute: Int,
    val isEnabled: Boolean,
    val notificationTitle: String,
    val notificationBody: String,
    val charaIconUrl: String, // アラーム通知のアイコン用画像
    val soundUrl: String,
    val snoozeSec: Int, // スヌーズの秒数
    val charaId: String, // コンテンツ判別用のID(ユニーク)
    val snoozeText: String
) {
    companion object {
        // 全アラームIDリスト
        val allAlarmIds = mutableListOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)

        // アクションの種類
        const val ACTION_STOP = "stop"
        const val ACTION_SNOOZE = "snooze"

        // 通知用ID
        const val ID_SNOOZE = 99

        // スヌーズの秒数(0設定ならこれが使われる)
        const val SNOOZE_SEC = 300

        val TAG = Alarm::class.qualifiedName
        /**
         * Gson fills the properties from JSON keys that match the property names.
         */
        fun fromJson(json: String): Alarm = Gson().fromJson(json, Alarm::class.java)

        // URLファイルをダウンロードする
        fun download(context: Context, dirName: String, urlStr: String) {
            val url = URL(urlStr)
            // use closes the stream even if reading fails; the whole body is read into memory, and
            // any network or file IOException goes to the caller.
            url.openStream().use { inputStream ->
                val dir = context.getDir(dirName, Context.MODE_PRIVATE)
                // File(urlStr).name keeps only the text after the last '/', so "a/b/c.png" is
                // saved as "c.png"; two URLs ending in the same name overwrite each other.
                val f = File(dir, File(urlStr).name)
                f.writeBytes(inputStream.readBytes())
            }
        }

        // データを保存する
        fun saveToFile(
            context: Context,
            dirName: String,
            fileName: String,
            content: ByteArray
        ) {
            Log.d(TAG, "ファイルを保存します: $dirName $fileName")
            // getDir creates the directory if it is missing.
            val dir = context.getDir(dirName, Context.MODE_PRIVATE)
            File(dir, fileName)
                .writeBytes(content)
        }

        // ファイルを削除する
        fun deleteFile(context: Context, dirName: String, fileName: String) {
            Log.d(TAG, "ファイルを削除します: $dirName $fileName")
            val dir = context.getDir(dirName, Context.MODE_PRIVATE)
            // delete's result is ignored, so a missing file is not an error.
            File(dir, fileName).delete()
        }

        // 指定したアラームIDから、ファイルに保存された設定を読み込む
        fun fromFile(context: Context, alarmId: Int): Alarm? = runCatching {
            val dir = context.getDir("alarm", Context.MODE_PRIVATE)
            fromJson(File(dir, "$alarmId.json").readText())
        }.getOrNull()

        // ファイルに保存されたアラームの設定をリストアする
        fun restore(context: Context) {
            // Each id is tried on its own: a missing or broken file is logged and the loop moves
            // on to the next id.
            allAlarmIds.forEach { alarmId ->
                runCatching {
                    val dir = context.getDir("alarm", Context.MODE_PRIVATE)
                    val json = File(dir, "$alarmId.json").readText()
                    val alarm: Alarm = fromJson(json)
                    set(context, alarm)
                    Log.d(TAG, "アラームを復元しました $json")
                }.onFailure {
                    Log.d(TAG, it.toString())
                }
            }
        }

        // 保存してある全アラームをキャンセルして削除する
        fun cancelAndDeleteAll(context: Context) {
            allAlarmIds.forEach { alarmId ->
                runCatching {
                    val dir = context.getDir("alarm", Context.MODE_PRIVATE)
                    val f = File(dir, "$alarmId.json")
                    // If reading or parsing fails, the alarm is neither cancelled nor its file
                    // deleted.
                    val json = f.readText()
                    val alarm = fromJson(json)
                    cancel(context, alarm)
                    f.delete()
                    Log.d(TAG, "アラームの設定ファイルを削除しました: ${f.name}")
                }.onFailure {
                    Log.d(TAG, it.toString())
                }
            }
        }

        // アラームを設定する
        fun set(context: Context, alarm: Alarm) {
            // Clearing all seven codes first stops weekdays that were removed from days from
            // firing. For a disabled alarm, nothing is registered below, so this call is what
            // turns it off.
            cancel(context, alarm)
            val now = Calendar.getInstance()
            alarm.getNextCalendars().forEach { alarmDate: Calendar ->
                val fullAlarmId: Int =
                    alarm.getFullAlarmId(alarmDate)
                // M以降はFLAG_IMMUTABLEを付ける
                val flag =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // FLAG_CANCEL_CURRENT replaces an existing PendingIntent with the same
                        // code, so the receiver gets the new JSON and not stale extras.
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    } else {
                        PendingIntent.FLAG_CANCEL_CURRENT
                    }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    fullAlarmId,
                    Intent(context, AlarmReceiver::class.java).apply {
                        putExtra("alarmJson", alarm.toJson())
                    },
                    flag
                )
                val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (alarm.isEnabled) {
                    val sec = alarmDate.timeInMillis - now.timeInMillis
                    Log.d(
                        TAG,
                        "アラームを登録 ID: $fullAlarmId, timestamp: ${alarmDate.timeInMillis}, $sec (ms)後, ${alarm.toJson()} "
                    )
                    // setExactAndAllowWhileIdle also fires in Doze. Each registration fires once,
                    // at the given moment.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //23から
                        manager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            alarmDate.timeInMillis,
                            pendingIntent
                        )
                    } else {
                        manager.setExact(
                            AlarmManager.RTC_WAKEUP,
                            alarmDate.timeInMillis,
                            pendingIntent
                        )
                    }
                }
            }
        }

        /**
         * The intent has no extras, but PendingIntent matching ignores extras, so the same request
         * code and receiver still find the one that set registered.
         */
        private fun cancel(context: Context, alarm: Alarm) {
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.fullAlarmIds.forEach { fullId ->
                val flag =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    } else {
                        PendingIntent.FLAG_CANCEL_CURRENT
                    }

                Log.d(TAG, "ID: $fullId, アラームをキャンセル ${alarm.toJson()}")
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    fullId,
                    Intent(context, AlarmReceiver::class.java),
                    flag
                )
                manager.cancel(pendingIntent)
            }
        }
    }

    /**
     * Only hour and minute are compared. For example, at 08:30 an alarm for 07:00 gives 25200 ≤
     * 30600, so the days start tomorrow at 07:00. At 07:00:40 an alarm for 07:00 is also equal, so
     * it moves to tomorrow. The result has at most one Calendar per weekday, and none if days
     * matches nothing.
     */
    fun getNextCalendars(): List<Calendar> {
        val now = Calendar.getInstance()
        val nowSec = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60
        val targetSec = hour * 3600 + minute * 60
        if (targetSec <= nowSec) now.add(Calendar.DATE, 1)
        now.set(Calendar.HOUR_OF_DAY, hour)
        now.set(Calendar.MINUTE, minute)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        // Each entry starts from a copy of the time in now, so add does not pile up across the
        // seven days.
        return listOf(0, 1, 2, 3, 4, 5, 6).map { additional ->
            Calendar.getInstance().apply { timeInMillis = now.timeInMillis }
                .apply { add(Calendar.DATE, additional) }
        }.filter {
            when (it.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> (days.contains("sunday"))
                Calendar.MONDAY -> (days.contains("monday"))
                Calendar.TUESDAY -> (days.contains("tuesday"))
                Calendar.WEDNESDAY -> (days.contains("wednesday"))
                Calendar.THURSDAY -> (days.contains("thursday"))
                Calendar.FRIDAY -> (days.contains("friday"))
                Calendar.SATURDAY -> (days.contains("saturday"))
                else -> {
                    false
                }
            }
        }
    }

    // アラームID × 10 + 曜日(1〜7)
    val fullAlarmIds: List<Int>
        get() = (1..7).map { v -> alarmId * 10 + v }

    /**
     * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so alarm 3 on a Wednesday gives 34, which
     * is one of the codes in fullAlarmIds.
     */
    fun getFullAlarmId(calendar: Calendar) =
        alarmId * 10 + calendar.get(Calendar.DAY_OF_WEEK)

    /**
     * fullAlarmIds has no backing field, so only the constructor properties appear in the JSON.
     */
    fun toJson(): String = Gson().toJson(this)

    /**
     * A value of 0 falls back to 300 seconds; any other value, negative included, is returned as
     * it is.
     */
    fun getSnoozeSecOrDefault(): Int =
        if (snoozeSec == 0) SNOOZE_SEC else snoozeSec
}
