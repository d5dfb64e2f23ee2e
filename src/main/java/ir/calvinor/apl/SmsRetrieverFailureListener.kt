/*
 * Task failure callback that does nothing with the reported exception.
 */
package ir.calvinor.apl

import com.google.android.gms.tasks.OnFailureListener

object SmsRetrieverFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
    }

}
