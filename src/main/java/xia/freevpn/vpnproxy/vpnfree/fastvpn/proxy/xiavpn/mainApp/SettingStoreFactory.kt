/*
 * Opens the MMKV store with ID SETTING in multi-process mode, so the app's processes can share it.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import com.tencent.mmkv.MMKV

object SettingStoreFactory: () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }
}
