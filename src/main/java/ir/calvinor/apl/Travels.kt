/*
 * A fragment that only inflates the travel layout; isOk lets callers check that it is still
 * attached to an activity before they touch it.
 */
package ir.calvinor.apl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class Travels : Fragment() {
    /**
     * Set in onCreateView; reading it before then throws.
     */
    internal lateinit var view: View
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.travel, container, false)

        return view
    }

    fun isOk(): Boolean {
        return (isAdded && activity != null)
    }
}
