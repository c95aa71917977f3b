package com.example.planckweather.core

/** An available release: its [versionName] and the [url] it is found at. */
data class Update(val versionName: String, val url: String)
