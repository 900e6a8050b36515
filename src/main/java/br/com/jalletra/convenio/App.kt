/*
 * Starts Koin with the application context and every module in Modules.all, then initializes
 * DeviceHelper and binds its service; the binding is undone in onTerminate.
 */
package br.com.jalletra.convenio

import android.app.Application
import br.com.jalletra.convenio.di.Modules
import com.alnolix.lar.apos.DeviceHelper
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/**
 * Aplication class.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@App)
            modules(Modules.all)
        }

        DeviceHelper.me().init(applicationContext)
        // Binding runs on a new thread so onCreate returns without waiting for it; init above must
        // run first.
        Thread { DeviceHelper.me().bindService() }.start()
    }

    override fun onTerminate() {
        DeviceHelper.me().unbindService()
        super.onTerminate()
    }

}
