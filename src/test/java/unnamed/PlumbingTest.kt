package unnamed

import android.app.Dialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Typeface
import android.util.Pair
import android.view.*
import android.view.accessibility.*
import android.window.OnBackInvokedCallback
import androidx.activity.*
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat.FontCallback
import androidx.lifecycle.*
import com.airbnb.lottie.LottieResult
import com.airbnb.lottie.model.LottieCompositionCache
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField
import java.io.*
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.zip.*

class PlumbingTest {
    @Test fun flows() = runBlocking {
        assertEquals(listOf(1, 2), ChannelSource { send(1); send(2) }.toList())
        // Upstream runs in the operator's context; values come back on the collector's thread.
        val here = Thread.currentThread()
        FlowOperator(flow { emit(Thread.currentThread()) }, IO).collect { assertNotSame(here, it); assertSame(here, Thread.currentThread()) }
        // Only consecutive repeats are dropped, including repeated nulls. A 1 that follows a 2 is
        // emitted again.
        assertEquals(listOf(null, 1, 2, 1), DistinctFlow(flowOf(null, null, 1, 1, 2, 1)).toList())
        val holder = Holder(null)
        val boom = IllegalStateException()
        // An exception from the downstream collector is rethrown to the emitter and also left in
        // the holder.
        assertSame(boom, runCatching { MappingFlowCollector(FlowCollector { throw boom }, holder).emit(1) }.exceptionOrNull())
        assertSame(boom, holder.value)
    }

    @Test fun compareAndSetAndSmallParts() {
        val u = ReferenceFieldUpdater()
        val s = Sync()
        // Each swap succeeds only when the current value equals the expected one. After the owner
        // is set, expecting null fails, and the tail is not the fresh `Waiter`.
        val ok = listOf(u.compareAndSetOwner(s, null, Owner()), u.compareAndSetOwner(s, null, null), u.compareAndSetState(s, null, 1), u.compareAndSetTail(s, Waiter(), null))
        assertEquals(listOf(true, false, true, false), ok)
        assertEquals(1, s.state)
        // `onChange(1, 0.5f)` writes slot 1 of a host holding 2 values.
        assertEquals(0.5f, SliderHost(2).apply { SliderEventForwarder(this).onChange(1, 0.5f) }.values[1])
    }
}

@RunWith(RobolectricTestRunner::class)
class AndroidPlumbingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Prop keeps the tag in a plain field, so `fw` shows what was written. The constructor
     * argument becomes `offset`, and 99 and 1 take different paths below.
     */
    private class Prop(sdk: Int) : ViewTagAccessor() {
        init { offset = sdk }
        var fw: Any? = null
        override fun readTag(v: View) = fw
        override fun writeTag(v: View, value: Any?) { fw = value }
        override fun shouldSetTag(a: Any?, b: Any?) = a != b
    }

    @Test fun backInvokerAndTypeface() {
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val c = Robolectric.buildActivity(ComponentActivity::class.java)
        val a = c.get()
        var backs = 0
        a.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { backs++ } })
        // This is run on the dispatcher before `create()`. Afterwards the framework list holds the
        // callback at priority 0, and invoking it reaches the pressed-callback exactly once.
        DispatchRunnable(1, a, a.onBackPressedDispatcher).run()
        c.create()
        getField<List<Pair<OnBackInvokedCallback, Int>>>(a.onBackInvokedDispatcher, "mCallbacks").single { it.second == 0 }.first.onBackInvoked()
        assertEquals(1, backs)
        var font: Typeface? = null
        // Kind 4 passes the given typeface to `onFontRetrieved`.
        DispatchRunnable(4, object : FontCallback() {
            override fun onFontRetrieved(t: Typeface) { font = t }
            override fun onFontRetrievalFailed(reason: Int) {}
        }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, font)
    }

    @Test fun lottieNetworkCacheAndAsset() {
        val json = app.assets.open("blank.json").readBytes()
        fun pack(f: (OutputStream) -> OutputStream) = ByteArrayOutputStream().also { o -> f(o).use { it.write(json) } }.toByteArray()
        // Three bodies carry the same JSON: plain, as the single entry of a zip, and gzipped. Each
        // is served by file extension.
        val bodies = mapOf("json" to json, "zip" to pack { ZipOutputStream(it).apply { putNextEntry(ZipEntry("a.json")) } }, "gz" to pack(::GZIPOutputStream))
        var hits = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val ext = ex.requestURI.path.substringAfter('.')
            val b = bodies[ext] ?: byteArrayOf()
            hits++
            ex.responseHeaders.add("Content-Type", "application/" + ext.replace("gz", "gzip"))
            // Unknown extensions get a 404 with an empty body. Loading "x" then fails with
            // IllegalArgumentException and nothing is cached under that key.
            ex.sendResponseHeaders(if (b.isEmpty()) 404 else 200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        val load = { url: String, key: String, kind: Int -> CompositionLoadTask(app, url, key, kind).call() as LottieResult<*> }
        try {
            val url = "http://127.0.0.1:${server.address.port}/a."
            // The first load of each kind downloads, the second reads the cached file.
            bodies.keys.forEachIndexed { i, ext -> repeat(2) { assertNotNull(load(url + ext, ext, 0).value); assertEquals(i + 1, hits) } }
            assertTrue(load(url + "x", "x", 0).exception is IllegalArgumentException)
            assertNull(LottieCompositionCache.getInstance().get("x"))
        } finally {
            server.stop(0)
        }
        // Kind 1 loads from assets, which is why it works after the server has stopped.
        assertNotNull(load("blank.json", "asset", 1).value)
    }

    @Test fun observerAndViewTags() {
        val live = MutableLiveData<Any?>(1)
        val seen = mutableListOf<Any?>()
        // The observer sees the initial value and the update while attached, but not the 3 set
        // after `remove()`.
        LifecycleAwareState(live, Observer<Any?> { seen += it }).apply { observe(); live.value = 2; remove(); live.value = 3 }
        assertEquals(listOf<Any?>(1, 2), seen)

        val v = View(app)
        val events = mutableListOf<Int>()
        v.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun sendAccessibilityEventUnchecked(host: View, e: AccessibilityEvent) { events += e.contentChangeTypes }
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val tag = Prop(99).apply { index = androidx.core.R.id.tag_accessibility_heading; limit = 4; source = String::class.java }
        // The second identical set is skipped because `shouldSetTag` is false, so only one event
        // (change types 4) is sent.
        repeat(2) { tag.setTagAndDelegate(v, "x") }
        assertEquals(listOf(4), events)
        assertEquals("y", Prop(1).apply { setTagAndDelegate(v, "y") }.fw)

        // With offset 2 over bytes 0, 0, 0, 7, reading at 0 gives 7 and reading at 2 gives 0.
        val t = Prop(2).apply { source = ByteBuffer.wrap(byteArrayOf(0, 0, 0, 7)); limit = 2 }
        assertEquals(listOf(7, 0), listOf(t.readShortAt(0), t.readShortAt(2)))

        val map = HashMapBuilder("a", "b", "c")
        val it = Prop(0).apply { source = map; index = 1 }
        it.remove()
        // A second remove without moving on throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { it.remove() }
        map.removeAt(1)
        // After the map itself lost slot 1, skipping moves the index from 1 to 2, and the
        // comodification check then throws.
        it.skipRemovedSlots()
        assertEquals(2, it.index)
        assertThrows(ConcurrentModificationException::class.java) { it.checkForComodification() }
    }

    @Test fun clickDispatcher() {
        val ctx = ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat)
        var clicks = 0
        ClickDispatcher(ClickAction { clicks++ }, 0).onClick(null)
        val dialog = Dialog(ctx).apply { show() }
        val ok = View(ctx)
        AlertController(dialog).setButton(BUTTON_POSITIVE, ok) { _, w -> clicks += w }
        ok.performClick(); ShadowLooper.idleMainLooper()
        // The button's listener got BUTTON_POSITIVE (-1), then the dialog was dismissed.
        assertEquals(0, clicks)
        assertFalse(dialog.isShowing)

        val sheet = SheetDialog(ctx).apply { show(); setCanceledOnTouchOutside(false) }
        // Kind 2 cancels the sheet only when cancel-on-touch-outside is on.
        val outside = ClickDispatcher(sheet, 2)
        outside.onClick(null); assertTrue(sheet.isShowing)
        sheet.setCanceledOnTouchOutside(true); outside.onClick(null); assertFalse(sheet.isShowing)

        val toggle = StateToggle()
        // Two clicks read 2, then 1; a click with the state at 0 leaves it at 0.
        assertEquals(listOf(2, 1, 0), (0..2).map { if (it == 2) toggle.state = 0; ClickDispatcher(toggle, 3).onClick(null); toggle.state })

        val bar = Toolbar(ctx)
        val item = bar.menu.add("s").setActionView(View(ctx)).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) }
        assertTrue(item.expandActionView())
        // Kind 4 collapses the toolbar's expanded action view.
        ClickDispatcher(bar, 4).onClick(null)
        assertFalse(item.isActionViewExpanded)
    }
}
