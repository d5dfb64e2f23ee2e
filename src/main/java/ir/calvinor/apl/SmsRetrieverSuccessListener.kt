/*
 * Task success callback that does nothing with the Void result.
 */
package ir.calvinor.apl

import com.google.android.gms.tasks.OnSuccessListener

object SmsRetrieverSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
    }

}
