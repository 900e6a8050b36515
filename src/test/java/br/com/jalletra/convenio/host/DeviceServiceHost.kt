package br.com.jalletra.convenio.host

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import com.usdk.apiservice.USDKDeviceService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Host part, as the terminal's system does it: Robolectric resolves no service intent given by
 * action and package, so the device service stand-in (stubs/com/usdk) is started and bound the way
 * DeviceHelper asks for it, from any context (DeviceHelper keeps its context across the tests'
 * apps). The connection is made on the binding thread. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
class DeviceServiceHost : ShadowContextImpl() {

    /**
     * The device service's component is returned without starting anything. Other packages are
     * left to Robolectric.
     */
    @Implementation
    override fun startService(service: Intent): ComponentName? =
        if (service.`package` == DEVICE_SERVICE.packageName) DEVICE_SERVICE else super.startService(service)

    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        if (service.`package` != DEVICE_SERVICE.packageName) return super.bindService(service, conn, flags)
        // Connected synchronously, before bindService returns, with the shared devices() instance
        // that HostRule empties between tests.
        conn.onServiceConnected(DEVICE_SERVICE, USDKDeviceService.devices())
        return true
    }

    companion object {
        val DEVICE_SERVICE = ComponentName("com.usdk.apiservice", "com.usdk.apiservice.USDKDeviceService")
    }
}
