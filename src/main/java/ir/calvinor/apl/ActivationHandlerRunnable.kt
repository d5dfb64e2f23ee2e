/*
 * Posted after a successful activation to return the login fragment to its default section.
 */
package ir.calvinor.apl

class ActivationHandlerRunnable internal constructor(private val parent: ActivationResponseListener) : Runnable {
    override fun run() {
        parent.parent.parent.fragment.showDefaultSection(true)
    }

}
