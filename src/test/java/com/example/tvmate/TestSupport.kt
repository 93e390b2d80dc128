package com.example.tvmate

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, and with it Robolectric's clock, until [condition] holds: downloads run
 * on real IO threads while the app's callbacks wait on the main looper.
 */
fun waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/**
 * Starts the launcher activity as the app starts. `by viewModels()` keeps lifecycle's static
 * AndroidViewModelFactory, and with it the Application of the first test: it is forgotten first.
 */
fun launchMainActivity(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}
