/*
 * Robolectric tests for the verse stack widget. Each test first commits widget data to the
 * "HomeWidgetPreferences" file, the same file HomeWidgetProvider reads on every update and passes
 * to onUpdate. It then has the shadow widget host create a StackWidgetProvider widget, which runs
 * that update. Finally it reads back the four text lines of every stack item, or checks the launch
 * intent a click fires.
 */
package me.remem.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.StackView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StackWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A verse with every field set. Its id 7 must reappear at the end of the tapped item's URI.
     */
    private val verse = """{"id":7,"source":"KJV","reference":"Jn 3:16","topic":"Love","passage":"For God"}"""

    // Saves the widget data as the app does, then places the widget as the host does.
    private fun place(box: String, verses: String, topicPreferred: Boolean = false): View {
        // commit writes synchronously, so the data is stored before createWidget triggers the
        // provider's update.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().putString("box", box)
            .putString("verses", verses).putString("empty", "None").putBoolean("topicPreferred", topicPreferred).commit()
        val host = shadowOf(AppWidgetManager.getInstance(app))
        host.setAlwaysRecreateViewsDuringUpdate(true)
        // createWidget runs the provider's update with the stackwidget layout; getViewFor returns
        // the host's inflated result.
        return host.getViewFor(host.createWidget(StackWidgetProvider::class.java, R.layout.stackwidget))
    }

    // Each item's top, middle, bottom and passage lines, null where hidden.
    private fun lines(view: View): List<List<String?>> {
        val stack = view.requireViewById<StackView>(R.id.stack_view)
        // One entry per adapter item, so an empty result means the stack has no items.
        return (0 until stack.adapter.count).map { i ->
            val item = stack.adapter.getView(i, null, stack)
            listOf(R.id.widget_text_top, R.id.widget_text_middle, R.id.widget_text_bottom, R.id.widget_text)
                .map { item.requireViewById<TextView>(it).takeIf { it.visibility == View.VISIBLE }?.text?.toString() }
        }
    }

    /**
     * Pops the next started intent; fails with an exception if nothing was started.
     */
    private fun assertOpened(data: String?) = shadowOf(app).nextStartedActivity.let {
        assertEquals(MainActivity::class.java.name, it.component!!.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", it.action)
        assertEquals(data, it.dataString)
    }

    @Test
    fun manifestDeclaresTheWidgetAndTheLauncher() {
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
        // single() fails unless exactly one receiver in the package answers widget updates.
        val receiver = app.packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(StackWidgetProvider::class.java.name to R.xml.stackwidget_info,
            receiver.name to receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
    }

    @Test
    fun dueBoxShowsSourceReferenceAndTopic() {
        // A null source or topic, or an empty or absent one, hides that line. In the DUE box the
        // passage stays hidden.
        val view = place("DUE", """[$verse,{"id":2,"source":null,"reference":"Ps 23","topic":null},{"id":3,"reference":"Ro 8","topic":""}]""")
        assertEquals(listOf(listOf("KJV", "Jn 3:16", "Love", null), listOf(null, "Ps 23", null, null),
            listOf(null, "Ro 8", null, null)), lines(view))
    }

    @Test
    fun topicPreferredSwapsReferenceAndTopic() {
        // With topicPreferred, the topic moves to the middle line and the reference to the bottom
        // one.
        assertEquals(listOf(listOf("KJV", "Love", "Jn 3:16", null)), lines(place("DUE", "[$verse]", true)))
    }

    @Test
    fun knownBoxShowsOnlyThePassage() {
        assertEquals(listOf(listOf(null, null, null, "For God")), lines(place("KNOWN", "[$verse]")))
    }

    @Test
    fun noVersesShowTheEmptyTextThatOpensTheApp() {
        val view = place("DUE", "[]")
        val empty = view.requireViewById<TextView>(R.id.empty_view)
        // An empty verse list hides the stack, and the empty view shows the saved "empty" text.
        assertEquals(View.GONE, view.requireViewById<View>(R.id.stack_view).visibility)
        assertEquals("None", empty.text.toString())
        empty.performClick()
        assertOpened(null)
    }

    @Test
    fun tapOnVerseOpensTheAppAtItsUri() {
        val view = place("DUE", "[$verse]")
        val stack = view.requireViewById<StackView>(R.id.stack_view)
        // Item 0 with id 7, so the expected URI ends in the verse's id.
        stack.performItemClick(stack.getChildAt(1), 0, 7) // the verse's frame, between two highlight images
        assertOpened("app://verses.example/verses/7")
    }
}
