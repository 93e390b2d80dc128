package com.example.tvmate

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.tvmate.data.UpdateChecker
import com.example.tvmate.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StandInServer()

    @After
    fun stopServer() = server.close()

    private fun launchWithUpdate(): ActivityScenario<MainActivity> {
        server.updateManifest = server.manifest(versionCode = 3)
        val scenario = launchMainActivity()
        waitFor { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    @Test
    fun aNewerBuildIsOfferedDownloadedAndInstalled() {
        val scenario = launchWithUpdate()
        compose.onNodeWithText("Version 1.3 is available.").assertExists()
        compose.onNodeWithText("Faster channel switching").assertExists()
        compose.onNodeWithText("Update").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()
        scenario.onActivity { activity ->
            waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content://com.example.tvmate.fileprovider", "${intent.data!!.scheme}://${intent.data!!.authority}")
            val bytes = activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
            assertArrayEquals(server.apkBytes, bytes)
        }
    }

    @Test
    fun laterClosesTheDialog() {
        launchWithUpdate()
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test
    fun aFailedDownloadStartsNothingAndSaysSo() {
        val scenario = launchWithUpdate()
        server.failing = true
        compose.onNodeWithText("Update").performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Update download failed") == true }
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
    }

    @Test
    fun theCheckerOffersOnlyANewerCompleteManifest() = runBlocking {
        val checker = UpdateChecker("https://updates.example/tvapp/update.json", currentVersionCode = 2)
        assertNull(checker.checkForUpdate())

        server.updateManifest = """{"versionCode": 3, "versionName": "1.3"}"""
        assertNull(checker.checkForUpdate())

        server.updateManifest = server.manifest(versionCode = 3, notes = " ")
        val update = checker.checkForUpdate()!!
        assertEquals("https://updates.example/tvapp/tvmate-1.3.apk", update.apkUrl)
        assertNull(update.releaseNotes)
    }
}
