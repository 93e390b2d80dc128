package com.example.tvmate

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.tvmate.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app from its launcher activity against the stand-in and reads the screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StandInServer()

    @After
    fun stopServer() = server.close()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitFor { shows(text) }

    @Test
    fun startShowsTheFirstCountrysChannelsWithNowAndNext() {
        val scenario = launchMainActivity()
        waitForText("Now: News Live")
        scenario.onActivity { assertEquals(R.style.Theme_TVMate, it.themeResId) }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        compose.onNodeWithText("IT News 24").assertExists()
        compose.onNodeWithText("News").assertExists()
        compose.onNodeWithText("Next: News Later", substring = true).assertExists()
        compose.onNodeWithText("IT Movies [Geo-blocked]").assertExists()
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test
    fun aTabListsItsCountry() {
        launchMainActivity()
        waitForText("IT News 24")
        compose.onNodeWithText("🇪🇸 España").performClick()
        waitForText("ES News 24")
        compose.onNodeWithText("IT News 24").assertDoesNotExist()
    }

    @Test
    fun aFavouriteStaysAfterARestart() {
        val first = launchMainActivity()
        waitForText("IT Sport")
        compose.onAllNodesWithContentDescription("Add favourite")[1].performClick()
        compose.onNodeWithContentDescription("Remove favourite").assertExists()
        first.close()
        launchMainActivity()
        waitForText("IT Sport")
        compose.onNodeWithContentDescription("Remove favourite").assertExists()
    }

    @Test
    fun refreshFetchesAgain() {
        launchMainActivity()
        waitForText("Now: News Live")
        val playlists = server.requestsTo("/it.m3u").size
        val guides = server.requestsTo("IT1.xml.gz").size
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor { server.requestsTo("/it.m3u").size > playlists && server.requestsTo("IT1.xml.gz").size > guides }
    }

    @Test
    fun cachedChannelsShowWhenTheServersFail() {
        val first = launchMainActivity()
        waitForText("IT News 24")
        first.close()
        server.failing = true
        launchMainActivity()
        waitForText("IT News 24")
    }

    @Test
    fun withNoCacheTheErrorShowsAndRetryLoads() {
        server.failing = true
        launchMainActivity()
        waitForText("Retry")
        compose.onNodeWithText("500", substring = true).assertExists()
        server.failing = false
        compose.onNodeWithText("Retry").performClick()
        waitForText("IT News 24")
    }

    @Test
    fun aTapOpensThePlayerWithTheChannel() {
        val scenario = launchMainActivity()
        waitForText("Now: Sports Live")
        compose.onNodeWithText("IT Sport").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
            assertEquals("IT Sport", intent.getStringExtra("extra_name"))
            assertEquals("https://streams.example/it/sport.wav", intent.getStringExtra("extra_url"))
            assertEquals("StandInPlayer/2.0", intent.getStringExtra("extra_user_agent"))
            assertEquals("https://sport.example/", intent.getStringExtra("extra_referrer"))
            assertEquals("Sports Live", intent.getStringExtra("extra_now_title"))
            assertEquals("Sports Later", intent.getStringExtra("extra_next_title"))
        }
    }
}
