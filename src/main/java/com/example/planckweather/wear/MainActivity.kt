package com.example.planckweather.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Bare Wear activity hosting the Compose content. */
class MainActivity : ComponentActivity() {
  /**
   * The tile's tap action launches this activity by its class name, so renaming or moving it
   * breaks that action.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { App() }
  }
}
