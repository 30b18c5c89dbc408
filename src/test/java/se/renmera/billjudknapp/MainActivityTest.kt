package se.renmera.billjudknapp

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun startsWithItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenDriver(activity)
        screen.idle()
        assertTrue(screen.shows("7"))
        assertTrue(screen.shows("Version 1.0"))
        screen.click("Spela")
        screen.click("Specialläge")
        screen.idle { screen.shows("Tuta") }
        screen.click("Tuta")
    }
}
