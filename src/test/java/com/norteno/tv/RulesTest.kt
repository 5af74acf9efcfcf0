/*
 * Checks the helper functions behind the screens without launching the activity. It covers channel
 * names and zapping, reload throttling, picture size, TV focus, watch progress, the catalog cache,
 * the XtreamApi client and the update check. The helpers take plain Compose mutable states, so
 * each test reads its result straight off them and passes fresh throwaway states for the ones it
 * ignores. StubServer is started once for the class for the network-backed tests. The main looper
 * is idled after each test.
 */
package com.norteno.tv

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norteno.tv.data.XtreamApi
import com.norteno.tv.ui.BrowserCategory
import com.norteno.tv.ui.BrowserItem
import com.norteno.tv.ui.BrowserItemType
import com.norteno.tv.ui.Channel
import com.norteno.tv.ui.TvFocusArea
import com.norteno.tv.ui.cacheVodCategories
import com.norteno.tv.ui.changeChannelByOffset
import com.norteno.tv.ui.cleanChannelName
import com.norteno.tv.ui.cycleResizeMode
import com.norteno.tv.ui.getCachedVodCategories
import com.norteno.tv.ui.getWatchProgressFor
import com.norteno.tv.ui.moveTvFocus
import com.norteno.tv.ui.reloadCurrentChannel
import com.norteno.tv.ui.requestReload
import com.norteno.tv.ui.saveWatchProgress
import com.norteno.tv.ui.selectCurrentTvCategory
import com.norteno.tv.update.UpdateInfo
import com.norteno.tv.update.checkForUpdate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    companion object {
        // JUnit needs a static @BeforeClass method, and a companion function is only static with
        // @JvmStatic.
        @JvmStatic
        @BeforeClass
        fun startStub() = StubServer.start()
    }

    /** Compose announces state written here through the main looper: let it run before Robolectric clears it. */
    @After
    fun runTheMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun channelNamesLoseCountryAndQualityTagsButNeverGoBlank() {
        assertEquals("Canal Noticias", cleanChannelName("AR | Canal Noticias HD"))
        assertEquals("Deportes 1", cleanChannelName("Deportes 1 FHD"))
        // A name made only of a quality tag keeps that tag, since stripping it would leave the
        // name blank.
        assertEquals("HD", cleanChannelName(" HD "))
    }

    @Test
    fun zappingWrapsAroundTheVisibleChannels() {
        val channels = listOf("a", "b", "c").map { Channel(it, "http://x/$it.m3u8", "1") }
        // The current URL is c even though index starts at 0. zap(1) lands on a at index 0, which
        // means the position comes from the URL: c is at 2, and 2+1 wraps to 0.
        val url = mutableStateOf("http://x/c.m3u8")
        val index = mutableIntStateOf(0)
        val banner = mutableStateOf("")
        val zap = { offset: Int ->
            changeChannelByOffset(channels, url, index, banner, mutableStateOf(""), mutableLongStateOf(0), mutableStateListOf(), offset)
        }
        zap(1)
        assertEquals("http://x/a.m3u8" to 0, url.value to index.intValue)
        assertEquals("a", banner.value)
        // From a at 0, -1 wraps back to the last channel, c at 2.
        zap(-1)
        assertEquals("http://x/c.m3u8" to 2, url.value to index.intValue)
    }

    @Test
    fun automaticReloadsAreThrottledButTheMenuReloadIsNot() {
        val lastReloadAt = mutableLongStateOf(0)
        val retryTrigger = mutableIntStateOf(0)
        val text = mutableStateOf("")
        val reload = { requestReload(lastReloadAt, text, mutableLongStateOf(0), retryTrigger, mutableIntStateOf(0), mutableStateListOf(), "Reconectando...") }
        reload()
        // The second automatic reload comes right after the first and is throttled through
        // lastReloadAt, so retryTrigger only reaches 1.
        reload()
        assertEquals(1, retryTrigger.intValue)
        assertEquals("Reconectando...", text.value)
        // The menu reload ignores the throttle and bumps the trigger to 2 straight away.
        reloadCurrentChannel(lastReloadAt, text, mutableLongStateOf(0), retryTrigger, mutableIntStateOf(0), mutableStateListOf(), mutableLongStateOf(0))
        assertEquals(2, retryTrigger.intValue)
    }

    @Test
    fun pictureSizeCyclesByOrientation() {
        val mode = mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        // Three cycles with false record each mode in turn: FIT to ZOOM to FILL and back to FIT.
        val seen = List(3) { cycleResizeMode(false, mode, mutableStateOf(""), mutableLongStateOf(0), mutableLongStateOf(0)); mode.intValue }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT), seen)
        mode.intValue = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        // With true the cycle differs, and ZOOM moves on to FIXED_WIDTH.
        cycleResizeMode(true, mode, mutableStateOf(""), mutableLongStateOf(0), mutableLongStateOf(0))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, mode.intValue)
    }

    @Test
    fun theAllCategoryClearsTheSelectionAndFocusMovesToChannels() {
        val selected = mutableStateOf<String?>("2")
        val area = mutableStateOf(TvFocusArea.CATEGORIES)
        val channelIndex = mutableIntStateOf(5)
        // Choosing the "__all__" category at index 0 clears the selection to null. Focus moves to
        // the channel list and the channel index resets from 5 to 0.
        selectCurrentTvCategory(listOf(BrowserCategory("__all__", "Todos")), mutableIntStateOf(0), selected, area, channelIndex, mutableStateListOf())
        assertEquals(Triple(null, TvFocusArea.CHANNELS, 0), Triple(selected.value, area.value, channelIndex.intValue))
    }

    @Test
    fun tvFocusOnTheLoginStaysWithinItsFourSlots() {
        val index = mutableIntStateOf(3)
        // From slot 3, the last of four, the index stays at 3 instead of running past the end.
        moveTvFocus(FocusRequester(), FocusRequester(), index, 4)
        assertEquals(3, index.intValue)
    }

    @Test
    fun progressIsKeptOnlyBetweenTheStartAndTheEnd() {
        val item = BrowserItem(id = "201", title = "El Último Rescate", streamUrl = "u", type = BrowserItemType.MOVIE)
        saveWatchProgress(context, item, 1_500, 3_000)
        assertEquals(1_500L, getWatchProgressFor(context, "201")?.positionMs)
        // 2950 of 3000 ms counts as finished, so the stored progress is removed rather than
        // updated.
        saveWatchProgress(context, item, 2_950, 3_000)
        assertNull(getWatchProgressFor(context, "201"))
    }

    @Test
    fun anEmptyCatalogNeverReplacesACachedOne() {
        cacheVodCategories(context, "demo", listOf(BrowserCategory("10", "Acción")))
        // An empty list is ignored, and the earlier cached category stays.
        cacheVodCategories(context, "demo", emptyList())
        assertEquals(listOf(BrowserCategory("10", "Acción")), getCachedVodCategories(context, "demo"))
    }

    @Test
    fun episodesComeSeasonBySeasonWithPlayableUrls() = runBlocking {
        // runBlocking lets the test call the suspend API functions. Episodes are expected ordered
        // by season and then by episode number.
        val episodes = XtreamApi.getSeriesEpisodes("demo", "demo123", "301")
        assertEquals(listOf("1" to "1", "1" to "2", "1" to "3", "2" to "1"), episodes.map { it.season to it.episodeNumber })
        assertEquals("http://iptv.example:2095/series/demo/demo123/4011.mp4", episodes.first().streamUrl)
        assertEquals("2021", XtreamApi.getVodInfo("demo", "demo123", "201").year)
    }

    @Test
    fun anUpdateIsOfferedOnlyWhenNewer() = runBlocking {
        // checkForUpdate returns the offer when the server's versionCode 2 is above the given 1,
        // and null when the given code is already 2.
        assertEquals(2L, checkForUpdate(1)?.versionCode)
        assertNull(checkForUpdate(2))
        // safeNotes drops the markup and the surrounding whitespace, leaving only the text.
        assertEquals("Notas", UpdateInfo(2, "", "", " <b>Notas</b>\n").safeNotes)
    }
}
