package br.com.jalletra.convenio.host

import com.usdk.apiservice.USDKDeviceService
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import webpos.WebPosServer
import java.net.URI
import java.nio.file.Paths

/**
 * Host part of every test: the replacement servers of stubs/webpos run on this machine and the
 * app's settings point at them; each test gets a fresh server state on the same port (the app reads
 * its base URLs once). No card is left at a reader and no wait left running from another test.
 * Koin is stopped after each test, since it keeps global state.
 */
class HostRule : ExternalResource() {

    lateinit var server: WebPosServer

    override fun before() {
        // Readers are emptied before the server starts, so a test never begins with a card left by
        // the previous one.
        emptyReaders()
        server = WebPosServer.start(port, Paths.get("stubs/webpos/cards.txt"))
        // Only the first test picks a free port and publishes it in the three URL properties.
        // Later tests restart on that port.
        if (port == 0) {
            port = server.port()
            val url = "http://127.0.0.1:$port"
            listOf("webpos.url", "vecfleet.auth.url", "vecfleet.sync.url").forEach { System.setProperty(it, url) }
        }
    }

    override fun after() {
        // Koin is stopped first; the server and readers are cleared after it.
        stopKoin()
        server.stop()
        emptyReaders()
    }

    private fun emptyReaders() = USDKDeviceService.devices().apply {
        mag.stopSearch(); ic.stopSearch(); emv.stopSearch(); emv.stopEMV()
        // Removes any card from the magnetic, chip and contactless readers.
        mag.take(); ic.insert(null); rf.tap(null)
    }

    companion object {
        // A test in another sandbox (another graphics mode) keeps the port of the JVM's settings.
        private var port = System.getProperty("webpos.url")?.let { URI(it).port } ?: 0
    }
}
