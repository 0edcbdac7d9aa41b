/*
 * Reads the device calendar through the Calendar content provider: the list of calendars as a JSON
 * array, and event occurrences within a time range as Instance objects that can each be turned
 * into JSON. Each query reads cursor columns by position, so index order must match its projection
 * array. A null cursor gives an empty result. Queries need the READ_CALENDAR permission that
 * isPermissionGranted checks; without it the provider throws a SecurityException.
 */
package com.alvotec.bt

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Serializable
data class Instance(
    val eventId: String,
    val begin: Long,
    val end: Long,
    val title: String,
    val calendarId: String,
    val calendarDisplayName: String
) {
    /**
     * Goes through a kotlinx JSON string, so keys are the property names, for example
     * {"eventId":"5","begin":1000,...}.
     */
    fun toJSON(): JSONObject = JSONObject(Json.encodeToString(this))
}

class MyCalendar(private val application: Application) {
    /**
     * Checks read access only; nothing here writes to the calendar.
     */
    fun isPermissionGranted() : Boolean {
        return ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }
    /**
     * Every column is read as text, so visible comes out as a string such as "1" rather than a
     * boolean.
     */
    @Throws(JSONException::class)
    fun getCalendars() : JSONArray {
        val projection: Array<out String> = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.VISIBLE
        )

        val uri: Uri = CalendarContract.Calendars.CONTENT_URI

        // No selection or sort order, so every calendar the provider exposes is returned, hidden
        // ones included.
        val cur: Cursor? = application.contentResolver.query(uri, projection, null, null, null)

        val result = JSONArray()
        if (cur == null) {
            return result
        }

        while (cur.moveToNext()) {
            result.put(
                JSONObject().apply {
                    put("id", cur.getString(0))
                    put("accountName", cur.getString(1))
                    put("calendarDisplayName", cur.getString(2))
                    put("ownerAccount", cur.getString(3))
                    put("visible", cur.getString(4))
                }
            )
        }
        cur.close()

        return result
    }
    /**
     * Only logs calendar ID and title of every event across all calendars and returns nothing.
     */
    fun getEvents() {
        val projection: Array<out String> = arrayOf(
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE
        )

        val uri: Uri = CalendarContract.Events.CONTENT_URI

        val cur: Cursor? = application.contentResolver.query(uri, projection, null, null, null)
        if (cur == null) {
            Log.d("Cal", "cur is null")
            return
        }

        while (cur.moveToNext()) {
            val calendarId = cur.getString(0)
            val title = cur.getString(1)
            Log.d("Calendar.getEvents", "$calendarId, $title")
        }
        cur.close()
    }
    /**
     * startMillis and endMillis are milliseconds since the epoch; the result covers occurrences
     * overlapping that range, with recurring events expanded into one Instance per occurrence.
     */
    fun getInstances(startMillis: Long, endMillis: Long) : List<Instance> {
        Log.d("Calendar.getInstances", "$startMillis, $endMillis")
        val projection: Array<out String> = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME
        )

        val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The Instances URI requires begin and end as path segments in that order, for example
        // appending 1000 then 2000 gives .../instances/when/1000/2000.
        ContentUris.appendId(uriBuilder, startMillis)
        ContentUris.appendId(uriBuilder, endMillis)
        val uri = uriBuilder.build()

        val cur: Cursor? = application.contentResolver.query(uri, projection, null, null, null)

        val results = mutableListOf<Instance>()
        if (cur == null) {
            return results
        }

        // Column order must match the projection; begin and end are read as longs, and an
        // event with no title gets "".
        while (cur.moveToNext()) {
            results.add(
                Instance(
                    cur.getString(0),
                    cur.getLong(1),
                    cur.getLong(2),
                    cur.getString(3) ?: "",
                    cur.getString(4),
                    cur.getString(5)
                )
            )
        }

        cur.close()

        // Logs the whole result list, titles included, on every call.
        Log.d("Calendar.getInstances", results.toString())

        return results
    }
}
