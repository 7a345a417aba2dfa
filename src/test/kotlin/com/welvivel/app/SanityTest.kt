package com.welvivel.app

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SanityTest {
    @Test fun appResources() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.setTheme(R.style.Theme_WelviVel)
        a.setContentView(com.google.android.material.button.MaterialButton(a).apply { text = "x" })
        assertEquals("WelviVel", a.getString(R.string.app_name))
    }
}
