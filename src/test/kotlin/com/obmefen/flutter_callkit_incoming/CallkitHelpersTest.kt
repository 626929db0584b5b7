package com.obmefen.flutter_callkit_incoming

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallkitHelpersTest {
    @Test
    fun finishedCallsNeverRingOrShowUntilSixtyFourNewerFinish() {
        val policy = IncomingCallUiPolicy()
        assertTrue(policy.begin("a"))
        assertFalse(policy.begin("a"))
        policy.setVisible("a", true)
        policy.finish("a")
        policy.setVisible("a", true)
        assertFalse(policy.isVisible("a") || policy.isRinging("a") || policy.begin("a"))
        repeat(63) { policy.finish("old-$it") }
        assertFalse(policy.begin("a"))
        policy.finish("old-63")
        assertTrue(policy.begin("a"))
    }

    @Test
    fun ringtoneOwnerRefusesAnotherCallsStop() {
        val owner = IncomingRingtoneOwner()
        owner.begin("a")
        assertFalse(owner.stop("b"))
        assertTrue(owner.stop("a"))
        assertTrue(owner.stop("b"))
    }

    @Test
    fun endedWinsAndTheSixtyFifthEndForgetsTheOldest() {
        val lifecycle = TelecomCallLifecycle()
        assertTrue(lifecycle.accept("a"))
        assertEquals(TelecomCallLifecycle.State.ACTIVE, lifecycle.state("a"))
        lifecycle.end("a")
        assertEquals(TelecomCallLifecycle.State.ENDED, lifecycle.state("a"))
        assertFalse(lifecycle.accept("a"))
        repeat(64) { lifecycle.end("later-$it") }
        assertEquals(TelecomCallLifecycle.State.RINGING, lifecycle.state("a"))
        assertTrue(lifecycle.accept("a"))
    }

    @Test
    fun avatarsComeOnlyFromSmallPngsInTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val cache = File(context.filesDir, "notification_avatar_cache").apply { mkdirs() }
        fun png(folder: File, size: Int) = File(folder, "${"ab".repeat(32)}.png").also { file ->
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val seen = mutableListOf<Bitmap>()
        NativeCallAvatars.subscribe("call-1", this) { seen += it }
        NativeCallAvatars.update(context, "call-1", png(context.cacheDir, 64).path)
        NativeCallAvatars.update(context, "call-1", png(cache, 129).path)
        assertTrue(seen.isEmpty())
        NativeCallAvatars.update(context, "call-1", png(cache, 128).path)
        assertEquals(listOf(128), seen.map { it.width })
        NativeCallAvatars.unsubscribe(this)
    }
}
