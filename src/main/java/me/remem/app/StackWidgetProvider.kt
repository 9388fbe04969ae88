/*
 * Renders a home-screen stack widget from SharedPreferences values: a box name, a JSON array of
 * verses, an empty-state text and a topic-order flag. onUpdate calls createCollectionViews for
 * each widget id. That method parses the array and builds one item view per element through
 * createItemViews, keyed by the element's "id". Each item's fill-in intent carries a URI with that
 * id, which completes the launch template set on the stack view. When the array has no elements,
 * the stack shows the empty view, which launches MainActivity without a URI.
 */
package me.remem.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.widget.RemoteViewsCompat
import es.antonborri.home_widget.HomeWidgetProvider
import org.json.JSONArray
import org.json.JSONTokener

class StackWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // Every widget instance reads the same stored data, so all instances show the same list.
        appWidgetIds.forEach { widgetId ->
            val views = createCollectionViews(context, widgetId, widgetData)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    private fun createCollectionViews(
        context: Context,
        widgetId: Int,
        widgetData: SharedPreferences
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.stackwidget)
        // Item taps merge their fill-in intents into this template, and the FLAG_MUTABLE set on
        // API 31 and above lets that merge add the URI data.
        views.setPendingIntentTemplate(R.id.stack_view, mutablePendingIntent(context))

        val items = RemoteViewsCompat.RemoteCollectionItems.Builder()
        val box = widgetData.getString("box", "DUE")!!
        val verses = widgetData.getString("verses", "[]")!!
        val empty = widgetData.getString("empty", "...")!!
        val topicPreferred = widgetData.getBoolean("topicPreferred", false)
        // The cast throws if the stored text parses to anything other than an array, for example
        // an object.
        val versesJson = JSONTokener(verses).nextValue() as JSONArray
        for (i in 0 until versesJson.length()) {
            val item = versesJson.getJSONObject(i)
            // The id serves as the item's stable id, and getLong throws if an element has no "id"
            // key.
            val id = item.getLong("id")
            items.addItem(
                id,
                createItemViews(context, versesJson, i, box, topicPreferred)
            )
        }

        RemoteViewsCompat.setRemoteAdapter(
            context,
            views,
            widgetId,
            R.id.stack_view,
            items.build()
        )

        // The empty view shows only when the collection has no items, for example when "verses" is
        // missing and defaults to "[]".
        views.setEmptyView(R.id.stack_view, R.id.empty_view)
        views.setTextViewText(R.id.empty_view, empty)
        views.setOnClickPendingIntent(R.id.empty_view, mutablePendingIntent(context))
        return views
    }

    private fun createItemViews(
        context: Context,
        versesJson: JSONArray,
        pos: Int,
        box: String,
        topicPreferred: Boolean
    ): RemoteViews {
        // Create item views
        val views = RemoteViews(context.packageName, R.layout.stackwidget_item_2x3)
        val item = versesJson.getJSONObject(pos)
        val id = item.getLong("id")
        // Only "KNOWN" shows the single passage text. Every other box value hides that text and
        // uses the three rows for source, reference and topic instead.
        if (box == "KNOWN") {
            views.setViewVisibility(R.id.widget_text_top, View.GONE)
            views.setViewVisibility(R.id.widget_text_middle, View.GONE)
            views.setViewVisibility(R.id.widget_text_bottom, View.GONE)
            views.setTextViewText(R.id.widget_text, item.optString("passage"))
        } else {
            views.setViewVisibility(R.id.widget_text, View.GONE)
            // A missing or null "source" marks a mnemonic item, and its top row is hidden.
            val isMnemonic = item.isNull("source")
            val topic = if (!item.isNull("topic")) item.optString("topic") else null
            val source = if (!isMnemonic) item.optString("source") else null
            val reference = item.optString("reference")
            if (source != null) {
                views.setTextViewText(R.id.widget_text_top, source)
            } else {
                views.setViewVisibility(R.id.widget_text_top, View.GONE)
            }

            // When topicPreferred is true, the topic goes in the middle row and the reference in
            // the bottom row. When it is false, the two swap places.
            val titleTextId = if (topicPreferred) R.id.widget_text_bottom else R.id.widget_text_middle
            val topicTextId = if (topicPreferred) R.id.widget_text_middle else R.id.widget_text_bottom
            views.setTextViewText(titleTextId, reference)
            // A null or empty topic hides its row instead of showing a blank line.
            if (topic != null && topic.isNotEmpty()) {
                views.setTextViewText(topicTextId, topic)
            } else {
                views.setViewVisibility(topicTextId, View.GONE)
            }
        }
        // This runs for both layouts, so every item opens the app with its own id.
        views.setOnClickFillInIntent(R.id.stackwidget_item_layout, fillInIntent(id))
        return views
    }

    private fun mutablePendingIntent(context: Context, uri: Uri? = null): PendingIntent {
        val launchIntent =
            Intent(context, MainActivity::class.java)
        launchIntent.data = uri
        launchIntent.action = "es.antonborri.home_widget.action.LAUNCH"

        // Request code 0 and FLAG_UPDATE_CURRENT make both calls in createCollectionViews resolve
        // to one shared PendingIntent.
        return PendingIntent.getActivity(
            context, 0, launchIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun fillInIntent(id: Long): Intent {
        // Flags 0 keep the URI as the intent's data, with the id as the last path segment; for
        // example, an id of 42 gives a URI ending in /verses/42.
        return Intent.parseUri("app://verses.example/verses/$id", 0)
    }
}
