package com.example.planckweather.core

/** Text justification for a stacked display row. */
enum class Align(val title: String) { START("Left"), CENTER("Center"), END("Right") }
