/*
 * Reports whether fine location is granted, checked against the Application so no activity is
 * needed; holding only coarse location answers false.
 */
package com.alvotec.bt

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class MyLocation(private val application: Application) {
    fun isPermissionGranted() : Boolean {
        return ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
