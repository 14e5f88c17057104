/*
 * Builds a two-button rating prompt as a dialog fragment.
 */
package dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R

/**
 * Asks for a rating; the rate button opens the app's store page.
 */
class RateDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_btn) { _, _ ->
                try {
                    // The market: link opens the store page for this package. Any exception, such
                    // as no app handling that scheme, is swallowed, so the tap just closes the
                    // dialog.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().packageName))
                    )
                } catch (_: Exception) {
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
