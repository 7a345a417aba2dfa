/*
 * Switches a screen's state panel between three looks: a loading skeleton, a message with an
 * optional action button, or hidden. Each public call sets the visibility of the two child views
 * and then calls updateRoot. updateRoot derives the panel's own visibility from them, so the panel
 * is visible only while one child is. The constructor finds the panel in the screen's own layout.
 * If the layout has none, it inflates one and appends it to the activity's content view.
 */
package com.welvivel.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

/**
 * Laad- en meldingstoestand boven een lijst (layout `list_state`): een laad-skelet, of een
 * melding met een optionele knop. Gebruikt de `listState` die het scherm zelf insluit; heeft
 * het scherm die niet, dan komt hij over de hele inhoud.
 */
class ListStateView(activity: Activity) {

    /**
     * The layout is inflated with the content view as parent only for its layout params, then
     * added by hand as the last child, so it draws over the existing content.
     */
    private val root: View = activity.findViewById<View>(R.id.listState)
        ?: LayoutInflater.from(activity).inflate(
            R.layout.list_state, activity.findViewById<ViewGroup>(android.R.id.content), false,
        ).also { activity.findViewById<ViewGroup>(android.R.id.content).addView(it) }
    private val loading: View = root.findViewById<View>(R.id.listStateLoading)
    private val message: View = root.findViewById<View>(R.id.listStateMessage)
    private val text: TextView = root.findViewById<TextView>(R.id.listStateText)
    private val action: Button = root.findViewById<Button>(R.id.listStateAction)

    /** Het laad-skelet tonen of verbergen; tonen verbergt een melding. */
    fun showLoading(show: Boolean) {
        // Hiding the skeleton leaves any message as it was; only showing the skeleton removes a
        // message.
        if (show) message.visibility = View.GONE
        loading.visibility = if (show) View.VISIBLE else View.GONE
        updateRoot()
    }

    /** Een melding, met een knop als er een [actionLabel] en [onAction] is. */
    fun showMessage(message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        loading.visibility = View.GONE
        text.text = message
        if (actionLabel != null && onAction != null) {
            action.text = actionLabel
            action.setOnClickListener { onAction() }
            action.visibility = View.VISIBLE
        } else {
            // Clearing the listener drops the callback of an earlier message, so a button reused
            // without an action no longer holds it.
            action.setOnClickListener(null)
            action.visibility = View.GONE
        }
        this.message.visibility = View.VISIBLE
        updateRoot()
    }

    fun hideError() {
        message.visibility = View.GONE
        updateRoot()
    }

    private fun updateRoot() {
        // The panel stays visible as long as either child is visible; hiding the last visible
        // child hides the panel too.
        root.visibility =
            if (loading.visibility == View.VISIBLE || message.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }
}
