/*
 * Records each callback as its method name, in arrival order.
 */
package stubs

import com.galdemex.android.ISVIPClient
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the game that hosts the SDK: it listens as an ISVIPClient and keeps what it hears.
 */
class Game : ISVIPClient {
    val heard = CopyOnWriteArrayList<String>()

    override fun onInitialized() {
        heard.add("onInitialized")
    }

    override fun onUserStatusChanged() {
        heard.add("onUserStatusChanged")
    }

    override fun onSVIPQuit() {
        heard.add("onSVIPQuit")
    }
}
