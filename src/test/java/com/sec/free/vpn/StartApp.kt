/*
 * Launches the app through its manifest under Robolectric with native graphics and runs the main
 * looper for 500 ms. It then prints every text on the first screen and the path of its saved
 * screenshot. Finally it checks that the first screen is the splash and that it shows the policy
 * toolbar title.
 */
package com.sec.free.vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the app launched through its manifest, what it shows printed and saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @After fun tearDown() = AppHost.down()

    @Test fun start() {
        AppHost.up()
        val activity = AppHost.launch().get()
        AppHost.idle(500)
        val texts = AppHost.texts(activity.window.decorView)
        val png = AppHost.screenshot(activity)
        println("Showing: ${activity.javaClass.name}")
        texts.forEach { println("  $it") }
        println("Screen: $png")
        assertEquals("SplashActivity", activity.javaClass.simpleName)
        assertTrue(texts.any { it.contains(activity.getString(R.string.activity_toolbar_title_policy)) })
    }
}
