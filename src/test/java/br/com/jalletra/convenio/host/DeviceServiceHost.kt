package br.com.jalletra.convenio.host

import android.content.ComponentName
import android.content.Intent
import com.usdk.apiservice.USDKDeviceService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Host part, as the terminal's system does it: Robolectric resolves no service intent given by
 * action and package, so the device service stand-in (stubs/com/usdk) is started and bound the way
 * DeviceHelper asks for it. Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
class DeviceServiceHost : ShadowContextImpl() {

    @Implementation
    override fun startService(service: Intent): ComponentName? {
        if (service.`package` != DEVICE_SERVICE.packageName) return super.startService(service)
        shadowOf(RuntimeEnvironment.getApplication()).apply {
            setComponentNameAndServiceForBindServiceForIntent(service, DEVICE_SERVICE, USDKDeviceService.devices())
            setBindServiceCallsOnServiceConnectedDirectly(true)
        }
        return DEVICE_SERVICE
    }

    companion object {
        val DEVICE_SERVICE = ComponentName("com.usdk.apiservice", "com.usdk.apiservice.USDKDeviceService")
    }
}
