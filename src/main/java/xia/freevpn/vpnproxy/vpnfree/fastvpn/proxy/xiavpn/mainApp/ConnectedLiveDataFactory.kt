/*
 * Zero-argument factory that returns a new MutableLiveData<Boolean> with no value on each call.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import androidx.lifecycle.MutableLiveData

object ConnectedLiveDataFactory : () -> MutableLiveData<Boolean> {
    override fun invoke(): MutableLiveData<Boolean> {
        return MutableLiveData()
    }
}
