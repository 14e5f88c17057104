package dialogs

import android.content.Context
import common.AppDialog
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

/**
 * The home screen's dialogs. Lang lists the app's languages; a pick is reported to the listener
 * with the language code and its index, and closes the dialog.
 */
class CustomDialog(
    context: Context,
    type: DialogType,
    update: Data.Update? = null,
    listener: DialogListener? = null
) : AppDialog(
    context,
    context.getString(type.title),
    type.message?.let { context.getString(it) }
) {
    enum class DialogType(val title: Int, val message: Int?) {
        NotConnected(R.string.not_connected_title, R.string.not_connected_message),
        Lang(R.string.lang_title, null),
        DC(R.string.dc_title, R.string.dc_message)
    }

    interface DialogListener {
        fun onSelected(lang: String, index: String)
    }

    init {
        if (type == DialogType.Lang) {
            val names = context.resources.getStringArray(R.array.languages)
            val codes = context.resources.getStringArray(R.array.language_codes)
            names.forEachIndexed { index, name ->
                addButtonView(name) {
                    dismiss()
                    listener?.onSelected(codes[index], index.toString())
                }
            }
        }
    }
}
