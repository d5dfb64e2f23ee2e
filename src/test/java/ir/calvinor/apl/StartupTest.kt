package ir.calvinor.apl

import org.junit.Assert.assertTrue
import org.junit.Test

class StartupTest : AppTest() {
    @Test
    fun guestSeesTheHomeData() {
        val app = startApp().get()
        val shown = texts(app)
        val active = server.state.projects.first { !server.state.isFinalized(it) }
        assertTrue(shown.toString(), shown.any { it.contains(active.title) })
    }
}
