/*
 * Opens the MMKV store with ID SERVER_RAW in multi-process mode, so the app's processes can share
 * it.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import com.tencent.mmkv.MMKV

object ServerRawStoreFactory: () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
    }
}
