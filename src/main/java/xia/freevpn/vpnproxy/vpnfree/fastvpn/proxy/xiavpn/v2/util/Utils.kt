package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util

import android.content.Context
import java.util.Base64

object Utils {
    /** Base64 (standard or URL-safe, padding optional) to UTF-8 text; "" when it does not decode. */
    fun decode(text: String?): String = try {
        val clean = text.orEmpty().filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')
        String(Base64.getDecoder().decode(clean), Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_STOP, "")
    }
}
