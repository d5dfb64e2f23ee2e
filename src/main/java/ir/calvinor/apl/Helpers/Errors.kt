/*
 * Shows one floating error popup for form input rows inside a container. showError stores the
 * row's message in a view tag, reveals the row's error icon and adds the shared errorPopout layout
 * to containerView when it is missing. It also wires focus and text listeners, so the popup
 * appears when the row gains focus and hides on blur or on any edit. displayError places the popup
 * just below the icon using getPositionInParent and moves it again on every scroll. hideError
 * clears the tag and hides both the icon and the popup. Each input row must contain
 * inputItemErrorIcon, inputItemEditText and inputItemTextView, and whichever text view is visible
 * gets the listeners.
 */
package ir.calvinor.apl.Helpers

import android.animation.Animator
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import ir.calvinor.apl.R

class Errors(var activity: Activity, var containerView: ViewGroup, var scrollView: NestedScrollView? = null) {
    fun hideError(inputView: View) {
        // Inflated with no parent and then added, so containerView gives the popup its default
        // layout params, and the lookup below always finds it.
        if(containerView.findViewById<View>(R.id.errorPopout) == null) {
            val errorLayout = activity.layoutInflater.inflate(R.layout.error_layout, null)
            containerView.addView(errorLayout)
        }
        // An empty tag is what displayError reads as "no error", so a focus listener left over
        // from showError stops showing the popup.
        inputView.setTag(R.string.error_text, "")
        val errorImageView = inputView.findViewById<ImageView>(R.id.inputItemErrorIcon)
        errorImageView.visibility = View.GONE
        val errorLayout = containerView.findViewById<RelativeLayout>(R.id.errorPopout)
        errorLayout.visibility = View.GONE
    }
    fun showError(inputView: View, error: String) {
        val errorImageView = inputView.findViewById<ImageView>(R.id.inputItemErrorIcon)
        errorImageView.visibility = View.VISIBLE
        inputView.setTag(R.string.error_text, error)
         // All rows in containerView share this one popup, so only one error text is visible at a
         // time.
         val errorLayout = if(containerView.findViewById<View>(R.id.errorPopout) == null) {
            val errorLayout = activity.layoutInflater.inflate(R.layout.error_layout, null)
            containerView.addView(errorLayout)
            errorLayout
        } else {
            containerView.findViewById<RelativeLayout>(R.id.errorPopout)
        }

        // The popup shows at once only if the visible field already has focus; otherwise it waits
        // for the focus listener set below.
        if(inputView.findViewById<EditText>(R.id.inputItemEditText).visibility == View.VISIBLE) {
            if (inputView.findViewById<EditText>(R.id.inputItemEditText).hasFocus()) {
                displayError(errorLayout, inputView, error)
            }
        } else {
            // The display-only TextView is made focusable so it can take focus and trigger the
            // popup.
            inputView.findViewById<TextView>(R.id.inputItemTextView).isFocusable = true
            inputView.findViewById<TextView>(R.id.inputItemTextView).isFocusableInTouchMode = true
            if(inputView.findViewById<TextView>(R.id.inputItemTextView).hasFocus()) {
                displayError(errorLayout, inputView, error)
            }
        }
        if(inputView.findViewById<EditText>(R.id.inputItemEditText).visibility == View.VISIBLE)
            // Setting the listener replaces any earlier one, so each field keeps only the listener
            // from the latest showError call.
            inputView.findViewById<EditText>(R.id.inputItemEditText).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if(!hasFocus) {
                    errorLayout.visibility = View.GONE
                } else {
                    displayError(errorLayout, inputView, error)
                }
            }
        else
            inputView.findViewById<TextView>(R.id.inputItemTextView).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if(!hasFocus) {
                    errorLayout.visibility = View.GONE
                } else {
                    displayError(errorLayout, inputView, error)
                }
            }
        // Watchers are added, not replaced, so repeated calls leave several on the same field. Any
        // text change, typed or set in code, hides the popup and clears the tag.
        if(inputView.findViewById<EditText>(R.id.inputItemEditText).visibility == View.VISIBLE)
            inputView.findViewById<EditText>(R.id.inputItemEditText).addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    errorLayout.visibility = View.GONE
                    hideError(inputView)
                }
            })
        else
            inputView.findViewById<TextView>(R.id.inputItemTextView).addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    errorLayout.visibility = View.GONE
                    hideError(inputView)
                }
            })
    }

    private fun displayError(errorLayout: View, inputView: View, error: String) {
        // The text comes from the tag, not the error argument, so the latest message stored by
        // showError is shown, and an empty tag left by hideError suppresses it.
        if(inputView.getTag(R.string.error_text) != null && inputView.getTag(R.string.error_text).toString().isEmpty())
            return

        val errorTextView = errorLayout.findViewById<TextView>(R.id.errorText)
        errorTextView.text = inputView.getTag(R.string.error_text).toString()
        // INVISIBLE rather than GONE keeps the popup laid out but unseen while it is moved.
        errorLayout.visibility = View.INVISIBLE
        // post defers the placement until after layout, so the icon's left and top values are
        // current.
        inputView.findViewById<ImageView>(R.id.inputItemErrorIcon).post {
            val pos = getPositionInParent(inputView.findViewById(R.id.inputItemErrorIcon))
            // measure(0, 0) uses UNSPECIFIED specs, giving the icon's natural height.
            inputView.findViewById<ImageView>(R.id.inputItemErrorIcon).measure(0, 0)
            val height = inputView.findViewById<ImageView>(R.id.inputItemErrorIcon).measuredHeight
            // A zero duration moves the popup at once, and the end callback then fades it in.
            // Example: an icon at (300, 120) with height 40 puts the popup at y = 120 + 40 - 8 =
            // 152, overlapping the icon's bottom fifth.
            errorLayout.animate().setDuration(0)
                .x(pos[0].toFloat())
                .y((pos[1] + height - height / 5).toFloat())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        errorLayout.visibility = View.VISIBLE
                        // The view's own alpha ends at 1, while the AlphaAnimation draws it from
                        // 0.1 to 1 over 250 ms.
                        errorLayout.alpha = 0f
                        val fadeInAnimation = AlphaAnimation(0.1f, 1.0f).apply {
                            duration = 250
                        }
                        errorLayout.alpha = 1.0f
                        errorLayout.startAnimation(fadeInAnimation)
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }

                })
        }
        // This replaces the scroll view's single scroll listener, so the popup follows the most
        // recently displayed row. Nothing is tracked when scrollView is null.
        scrollView?.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                val pos = getPositionInParent(inputView.findViewById(R.id.inputItemErrorIcon))
                // Reuses the height measured earlier instead of measuring again on each scroll.
                val height = inputView.findViewById<ImageView>(R.id.inputItemErrorIcon).measuredHeight
                errorLayout.animate().setDuration(0)
                    .x(pos[0].toFloat())
                    .y((pos[1] + height - height / 5).toFloat())
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {

                        }

                        override fun onAnimationEnd(animation: Animator?) {
                        }

                        override fun onAnimationCancel(animation: Animator?) {

                        }

                        override fun onAnimationStart(animation: Animator?) {

                        }

                    })
            }
        })


    }

    // Position of the view relative to containerView, corrected by the scroll offset
    internal fun getPositionInParent(view: View): IntArray {
        // Starts from the view's offset within its direct parent.
        val pos = intArrayOf(view.left, view.top)
        var parent = view.parent as ViewGroup

        // Climbs the parents and adds their offsets until it reaches containerView. The view must
        // sit inside containerView, or the cast fails when the walk passes the top of the
        // hierarchy.
        while (parent != containerView) {
            pos[0] += parent.left
            pos[1] += parent.top
            parent = parent.parent as ViewGroup
        }
        // Adds containerView's own scroll offset.
        pos[0] += parent.scrollX
        pos[1] += parent.scrollY

        // Subtracts the scroll view's offset so the popup stays on the icon. Example: a summed top
        // of 900 with scrollY 300 gives y = 600.
        if(scrollView != null) {
            pos[0] -= scrollView!!.scrollX
            pos[1] -= scrollView!!.scrollY
        }

        return pos
    }
}
