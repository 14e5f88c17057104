/*
 * Builds a dialog from a title, an optional message and buttons stacked in a container. The public
 * constructor picks the title and message resources by Type, then the primary constructor's init
 * inflates the layout and fills in the texts. addButton both records a button and shows it, so
 * resetButtons can rebuild the row from that record, while addButtonView only shows one.
 */
package common

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

/**
 * A titled message with a column of buttons, each added with its click action.
 */
open class AppDialog protected constructor(context: Context, title: String, message: String?) : Dialog(context) {

    enum class Type { Update, NoNet, Permission }

    private val buttons = mutableListOf<Pair<String, (View) -> Unit>>()
    private val buttonsLayout: LinearLayout

    constructor(context: Context, type: Type, update: Data.Update? = null) : this(
        context,
        context.getString(
            when (type) {
                Type.Update -> R.string.update_title
                Type.NoNet -> R.string.no_net_title
                Type.Permission -> R.string.permission_title
            }
        ),
        when (type) {
            // With no update given, the version argument is 0.
            Type.Update -> context.getString(R.string.update_message, update?.lastVersion ?: 0)
            Type.NoNet -> context.getString(R.string.no_net_message)
            Type.Permission -> context.getString(R.string.permission_message)
        }
    )

    init {
        setContentView(R.layout.dialog_app)
        findViewById<TextView>(R.id.dialogTitle).text = title
        findViewById<TextView>(R.id.dialogMessage).apply {
            text = message
            // A null message hides the text view instead of leaving an empty gap.
            visibility = if (message == null) View.GONE else View.VISIBLE
        }
        buttonsLayout = findViewById(R.id.dialogButtons)
    }

    fun addButton(text: String, onClick: (View) -> Unit) {
        buttons.add(text to onClick)
        addButtonView(text, onClick)
    }

    /**
     * Lays the buttons added so far out again, in the order they were added.
     */
    fun resetButtons() {
        // Views added only through addButtonView, such as the language buttons of CustomDialog,
        // are not in the list and disappear here.
        buttonsLayout.removeAllViews()
        buttons.forEach { (text, onClick) -> addButtonView(text, onClick) }
    }

    protected fun addButtonView(text: String, onClick: (View) -> Unit) {
        buttonsLayout.addView(Button(context).apply {
            this.text = text
            setOnClickListener(onClick)
        })
    }
}
