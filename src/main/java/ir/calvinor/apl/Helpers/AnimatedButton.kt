/*
 * Builds and animates a loading button inflated from the button_animation layout. addButton
 * creates the view and stores a Tags object in its tag. startAnim shrinks the button into a round
 * progress indicator, either a spinner or a percentage, and progressAnim drives that percentage.
 * endSuccessAnim and endErrorAnim flash a result colour and icon, then restore the label, width
 * and clickability. Every method after addButton casts view.tag to Tags, so it needs a view whose
 * tag was set that way. The Tags.finished flag is shared between endDo and the delayed callback in
 * progressAnim.
 */
package ir.calvinor.apl.Helpers

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout

import ir.calvinor.apl.Calvinor
import ir.calvinor.apl.R

import kotlinx.android.synthetic.main.button_animation.view.*

class AnimatedButton {
    // Inflates a fresh button and styles it from the arguments. imageResource is either a drawable
    // resource id, where 0 means no icon, or a Bitmap. Height and margins are given in sdp units
    // and converted with General().getSdp. MEDIUM gives 30, LARGE gives 40, and any other size
    // gives 0. The returned view is not attached to a parent.
    fun addButton(activity: Activity, text: String, color: Enums.ButtonColor, size: Enums.ButtonSize = Enums.ButtonSize.LARGE, rounded: Boolean = true, indeterminate: Boolean = true, margins: General.viewMargins = General.viewMargins(0, 0, 0, 0), imageResource: Any = 0): View {
        val view: View = activity.layoutInflater.inflate(R.layout.button_animation, null, false)

        // The tag records the size, the progress mode and whether an icon exists, for later calls.
        // finished starts false. A Bitmap is never equal to 0, so it always counts as an icon.
        if (!indeterminate){
            view.tag = Tags(size, false, false, imageResource != 0)
        }else{
            view.tag = Tags(size, true, false, imageResource != 0)
        }

        /////////// rounded/////////
        if (!rounded) {
            // A flat button drops the corner radius, the elevation and the card's bottom margin.
            // The cast requires the card's parent to use RelativeLayout params.
            view.buttonAnimCard.radius = 0f
            view.buttonAnimCard.cardElevation = 0f
            (view.buttonAnimCard.layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
        }

        /////////// image /////////
        when (imageResource) {
            is Int -> {
                // Resource id 0 means no icon, and the icon view is removed from layout.
                if (imageResource != 0) {
                    view.buttonAnimationIcon2.setImageResource(imageResource)
                    view.buttonAnimationIcon2.visibility = View.VISIBLE
                } else {
                    view.buttonAnimationIcon2.visibility = View.GONE
                }
            }
            else -> {
                // Any non-Int value is cast to Bitmap, so other types throw ClassCastException.
                view.buttonAnimationIcon2.setImageBitmap(imageResource as Bitmap)
                view.buttonAnimationIcon2.visibility = View.VISIBLE
            }
        }

        /////////// color ////////
        when (color) {
            // Only WHITE also changes the text colour. Colours not listed here keep the layout's
            // own background.
            Enums.ButtonColor.WHITE -> {
                view.buttonAnimContainer.setBackgroundColor(activity.resources.getColor(R.color.button0))
                view.buttonAnimText.setTextColor(Color.parseColor("#666666"))
            }
            Enums.ButtonColor.GREEN -> {
                view.buttonAnimContainer.setBackgroundColor(activity.resources.getColor(R.color.button1))
            }
            Enums.ButtonColor.BLUE -> {
                view.buttonAnimContainer.setBackgroundColor(activity.resources.getColor(R.color.button2))
            }
            Enums.ButtonColor.RED -> {
                view.buttonAnimContainer.setBackgroundColor(activity.resources.getColor(R.color.button3))
            }
            Enums.ButtonColor.PINK -> {
                view.buttonAnimContainer.setBackgroundColor(activity.resources.getColor(R.color.button4))
            }
            else -> {
            }
        }

        /////////// text //////////
        view.buttonAnimText.text = text

        /////////// size //////////
        val height: Int =
            if (size == Enums.ButtonSize.MEDIUM) 30
            else if (size == Enums.ButtonSize.LARGE) 40
            else 0

        // The params are LinearLayout.LayoutParams, which the setMargins cast just below depends
        // on. They use full width and a height converted from sdp.
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            General().getSdp(activity, height)
        )
        (view.layoutParams as LinearLayout.LayoutParams).setMargins(
            General().getSdp(activity, margins.left),
            General().getSdp(activity, margins.top),
            General().getSdp(activity, margins.right),
            General().getSdp(activity, margins.bottom)
        )

        // The text size follows the same sdp conversion as the height and is applied in raw
        // pixels. For example, LARGE uses getSdp(activity, 14) px.
        val textSize =
            if (size == Enums.ButtonSize.MEDIUM) 12
            else if (size == Enums.ButtonSize.LARGE) 14
            else 0
        view.buttonAnimText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            General().getSdp(activity, textSize).toFloat()
        )

        /////////// view ////////////
        return view
    }

    // Blocks input and paints the button5 colour, the same colour endDo uses for its disabled
    // option. Nothing in this class undoes this except endDo when disabled is false.
    fun setDisabled(activity: Activity, view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isClickable = false
        view.buttonAnimContainer.setBackgroundColor(activity.resources.getColor(R.color.button5))
    }

    // Switches the button into its loading state and stores it in Calvinor.lastButtonActive. It
    // hides the label and icon, starts the progress bar that matches Tags.isIndeterminate, and
    // optionally shrinks the card into a circle.
    fun startAnim(view: View, resize: Boolean = true) {
        Calvinor.lastButtonActive = view

        /////////// inits ///////////
        (view.tag as Tags).finished = false
        // Both containers are hidden first, so only the matching one fades in once the resize
        // ends.
        view.buttonAnimationIndeterminateProgressBarContainer.visibility = View.GONE
        view.buttonAnimationDeterminateProgressBarContainer.visibility = View.GONE

        // Input stays off until endDo re-enables it, which prevents repeat taps while loading.
        view.isEnabled = false
        view.isClickable = false

        // The target width equals the button height, so the card becomes square. LARGE uses 40 sdp
        // and every other size uses 30 sdp, even though addButton gives sizes other than MEDIUM or
        // LARGE a height of 0.
        val buttonHeight =
            if ((view.tag as Tags).size == Enums.ButtonSize.LARGE) General().getSdp(view.context, 40)
            else General().getSdp(view.context, 30)

        /////////// hide ////////////
        view.buttonAnimText.visibility = View.GONE
        view.buttonAnimationIcon2.visibility = View.GONE

        /////////// progressbar ////////////
        if ((view.tag as Tags).isIndeterminate){
            // The indeterminate spinner only needs starting. It is shown later with its container.
            view.buttonAnimationIndeterminateProgressBar.start()
        }else{
            // Determinate mode restarts at 0, both on the bar, which uses a 0 to 1 scale, and on
            // the "0" label.
            view.buttonAnimationDeterminateProgressBar.start()
            view.buttonAnimationDeterminateProgressBar.progress = 0f
            view.buttonAnimationDeterminateProgressValue.text = "0"
            view.buttonAnimationDeterminateProgressValue.visibility = View.VISIBLE
        }

        // When resize is set, the card's width shrinks from its measured width to buttonHeight
        // over 400 ms, while its radius grows.
        if (resize) {
            /////////// animate size ///////////
            val buttonResize = ValueAnimator.ofInt(view.buttonAnimCard.measuredWidth, buttonHeight)
            buttonResize.duration = 400
            // Each frame writes the animated width into the card's layout params. Values below
            // buttonHeight are skipped. If the measured width is smaller, for example 0 before
            // layout, the width only changes on the last frame.
            buttonResize.addUpdateListener { updatedAnimation ->
                val value = updatedAnimation.animatedValue.toString().toFloat().toInt()

                if (value >= buttonHeight) {
                    val layoutParams = view.buttonAnimCard.layoutParams
                    layoutParams.width = value
                    view.buttonAnimCard.layoutParams = layoutParams
                }

                // The fade-in runs only on the frame where the width reaches buttonHeight, which
                // is the animator's final value.
                if (buttonHeight == value) {
                    //////////// progress bar in ////////////
                    if ((view.tag as Tags).isIndeterminate){
                        view.buttonAnimationIndeterminateProgressBarContainer.visibility = View.VISIBLE
                        view.buttonAnimationIndeterminateProgressBarContainer.alpha = 0f
                    }else{
                        view.buttonAnimationDeterminateProgressBarContainer.visibility = View.VISIBLE
                        view.buttonAnimationDeterminateProgressBarContainer.alpha = 0f
                    }
                    // The view alpha is set back to 1 so the container stays visible after the 150
                    // ms AlphaAnimation from 0.1 to 1 finishes.
                    val animation = AlphaAnimation(0.1f, 1.0f)
                    animation.duration = 150
                    if ((view.tag as Tags).isIndeterminate){
                        view.buttonAnimationIndeterminateProgressBarContainer.alpha = 1f
                        view.buttonAnimationIndeterminateProgressBarContainer.startAnimation(animation)
                    }else{
                        view.buttonAnimationDeterminateProgressBarContainer.alpha = 1f
                        view.buttonAnimationDeterminateProgressBarContainer.startAnimation(animation)
                    }
                }
            }
            buttonResize.start()

            /////////// animate roundness ////////////
            val from = General().getSdp(view.context, 3)
            // The radius goes from 3 sdp to half the button height: 20 sdp for LARGE, whose height
            // is 40, and 15 sdp otherwise, whose height is 30. This turns the square card into a
            // circle.
            val to: Int =
                if ((view.tag as Tags).size == Enums.ButtonSize.LARGE) General().getSdp(view.context, 20)
                else General().getSdp(view.context, 15)

            val roundProperties = ValueAnimator.ofInt(from, to)
            roundProperties.duration = 400
            roundProperties.addUpdateListener { updatedAnimation ->
                val value = updatedAnimation.animatedValue.toString().toFloat()
                view.buttonAnimCard.radius = value
            }
            roundProperties.start()
        } else {
            //////////// progress bar in ////////////
            if ((view.tag as Tags).isIndeterminate){
                // Without resize, the progress container fades in at once over the full-width
                // button.
                view.buttonAnimationIndeterminateProgressBarContainer.visibility = View.VISIBLE
                view.buttonAnimationIndeterminateProgressBarContainer.alpha = 0f
            }else{
                view.buttonAnimationDeterminateProgressBarContainer.visibility = View.VISIBLE
                view.buttonAnimationDeterminateProgressBarContainer.alpha = 0f
            }
            val animation = AlphaAnimation(0.1f, 1.0f)
            animation.duration = 150
            if ((view.tag as Tags).isIndeterminate){
                view.buttonAnimationIndeterminateProgressBarContainer.alpha = 1f
                view.buttonAnimationIndeterminateProgressBarContainer.startAnimation(animation)
            }else{
                view.buttonAnimationDeterminateProgressBarContainer.alpha = 1f
                view.buttonAnimationDeterminateProgressBarContainer.startAnimation(animation)
            }
        }
    }

    // Success uses colour button1 with a checkmark. Error uses colour button3 with a close icon.
    // Both pass animate and resize to endDo in its own parameter order.
    fun endSuccessAnim(view: View, resize: Boolean = true, animate: Boolean = true, disabled: Boolean = false) = endDo(view, R.color.button1, R.drawable.ic_checkmark, animate, resize, disabled)
    fun endErrorAnim(view: View, resize: Boolean = true, animate: Boolean = true, disabled: Boolean = false) = endDo(view, R.color.button3, R.drawable.ic_close, animate, resize, disabled)

    // Ends the loading state. It marks finished, hides both progress containers, shows the result
    // colour and icon, then restores the original look through a Handler callback after a delay.
    private fun endDo(view: View, backColor: Int, res: Int, animate: Boolean = true, resize: Boolean = true, disabled: Boolean = false){
        /////////// inits ///////////
        (view.tag as Tags).finished = true
        // Hiding both containers covers either progress mode, so this method does not need to
        // check which one is active.
        view.buttonAnimationIndeterminateProgressBarContainer.visibility = View.GONE
        view.buttonAnimationDeterminateProgressBarContainer.visibility = View.GONE
        // The current background is saved before it is overwritten, so the delayed callback can
        // restore it. A background that is not a ColorDrawable leaves 0, which is transparent.
        var originalBackColor = 0
        val buttonColor = view.buttonAnimContainer.background
        if (buttonColor is ColorDrawable) {
            originalBackColor = buttonColor.color
        }

        /////////// image /////////////
        if (animate) view.buttonAnimationIcon.setImageResource(res)

        /////////// reset progress ////////////
        if (!(view.tag as Tags).isIndeterminate){
            // Determinate progress is cleared now so the next startAnim begins from 0.
            view.buttonAnimationDeterminateProgressBar.progress = 0f
            view.buttonAnimationDeterminateProgressValue.text = "0"
        }

        /////////// back color /////////////
        view.buttonAnimContainer.setBackgroundColor(view.context.resources.getColor(backColor))

        /////////// image in ////////////
        view.buttonAnimationIcon.visibility = View.VISIBLE
        view.buttonAnimationIcon.alpha = 0f
        // The icon's alpha is set to 1 before a 250 ms fade-in from 0.1 to 1, so it stays visible
        // after the animation.
        val animation = AlphaAnimation(0.1f, 1.0f)
        animation.duration = 250
        view.buttonAnimationIcon.alpha = 1f
        view.buttonAnimationIcon.startAnimation(animation)
        animation.start()

        /////////// back color disabled /////////////
        if (disabled) {
            // The disabled option replaces the result colour with button5 immediately.
            view.buttonAnimContainer.setBackgroundColor(view.resources.getColor(R.color.button5))
        }

        // The callback runs after 1500 ms when animate is true, and immediately otherwise.
        // Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, such as the UI thread.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                /////////// return back color /////////////
                view.buttonAnimContainer.setBackgroundColor(originalBackColor)

                // When resize is set, the card grows back from the square size to the outer view's
                // width. The outer view keeps its full width because startAnim only changed the
                // card.
                if (resize) {
                    /////////// animate size ///////////
                    val buttonHeight =
                        if ((view.tag as Tags).size == Enums.ButtonSize.LARGE) General().getSdp(view.context, 40)
                        else General().getSdp(view.context, 30)
                    view.buttonAnimationIcon.visibility = View.GONE

                    // The target width is view.measuredWidth, read when the animator is built. The
                    // end check below compares against the same property each frame.
                    val buttonResize = ValueAnimator.ofInt(buttonHeight, view.measuredWidth)
                    buttonResize.duration = 400
                    buttonResize.addUpdateListener { updatedAnimation ->
                        val value = updatedAnimation.animatedValue.toString().toFloat().toInt()

                        if (buttonHeight <= value) {
                            val layoutParams = view.buttonAnimCard.layoutParams
                            layoutParams.width = value
                            view.buttonAnimCard.layoutParams = layoutParams
                        }

                        // On the frame that reaches full width, the label fades back in, and so
                        // does the icon if Tags.hasIcon is set. Input is re-enabled unless
                        // disabled was requested.
                        if (view.measuredWidth == value) {
                            //////////// text in ////////////
                            view.buttonAnimText.visibility = View.VISIBLE
                            view.buttonAnimText.alpha = 0f
                            if ((view.tag as Tags).hasIcon){
                                view.buttonAnimationIcon2.visibility = View.VISIBLE
                                view.buttonAnimationIcon2.alpha = 0f
                            }
                            val animation = AlphaAnimation(0.1f, 1.0f)
                            animation.duration = 150
                            view.buttonAnimText.alpha = 1f
                            view.buttonAnimText.startAnimation(animation)
                            if ((view.tag as Tags).hasIcon){
                                view.buttonAnimationIcon2.alpha = 1f
                                view.buttonAnimationIcon2.startAnimation(animation)
                            }
                            // When disabled is true, the button stays non-clickable after the
                            // animation.
                            if (!disabled) {
                                view.isEnabled = true
                                view.isClickable = true
                            }
                        }
                    }
                    buttonResize.start()

                    /////////// animate roundness ////////////
                    val from: Int =
                        if ((view.tag as Tags).size == Enums.ButtonSize.LARGE) General().getSdp(view.context, 20)
                        else General().getSdp(view.context, 15)

                    // The radius reverses from 20 or 15 sdp back to 3 sdp, over the same 400 ms as
                    // the width animation.
                    val roundProperties =
                        ValueAnimator.ofInt(from, General().getSdp(view.context, 3))
                    roundProperties.duration = 400
                    roundProperties.addUpdateListener { updatedAnimation ->
                        val value = updatedAnimation.animatedValue.toString().toFloat()
                        view.buttonAnimCard.radius = value
                    }
                    roundProperties.start()
                }else{
                    // Without resize, the result icon is removed and the label fades in straight
                    // away, with no width change.
                    view.buttonAnimationIcon.visibility = View.GONE
                    //////////// text in ////////////
                    view.buttonAnimText.visibility = View.VISIBLE
                    view.buttonAnimText.alpha = 0f
                    if ((view.tag as Tags).hasIcon){
                        view.buttonAnimationIcon2.visibility = View.VISIBLE
                        view.buttonAnimationIcon2.alpha = 0f
                    }
                    val animation = AlphaAnimation(0.1f, 1.0f)
                    animation.duration = 150
                    view.buttonAnimText.alpha = 1f
                    view.buttonAnimText.startAnimation(animation)
                    if ((view.tag as Tags).hasIcon){
                        view.buttonAnimationIcon2.alpha = 1f
                        view.buttonAnimationIcon2.startAnimation(animation)
                    }
                    if (!disabled) {
                        view.isEnabled = true
                        view.isClickable = true
                    }
                }
            }
        }, if (animate) 1500 else 0)
    }

    // Animates the determinate bar toward progress, a percentage from 0 to 100. The bar itself
    // stores values from 0 to 1, so its current value is multiplied by 100 to get the starting
    // point. For example, a bar at 0.25 called with 60 animates from 25 to 60 over 200 ms and ends
    // at 0.6.
    fun progressAnim(progressBar: View, progress: Float){
        val animator = ValueAnimator.ofFloat(progressBar.buttonAnimationDeterminateProgressBar.progress * 100, progress)

        animator.addUpdateListener (ValueAnimator.AnimatorUpdateListener {
            // toInt truncates, so a value of 59.8 is shown as "59".
            progressBar.buttonAnimationDeterminateProgressValue.text = animator.animatedValue.toString().toFloat().toInt().toString()
            progressBar.buttonAnimationDeterminateProgressBar.progress = animator.animatedValue.toString().toFloat()/100
        })

        animator.duration = 200
        animator.start()

        // Only exactly 100f schedules this check, 750 ms later. If endDo has not yet marked the
        // button finished, the view switches to the indeterminate spinner while waiting. Otherwise
        // it clears finished for the next run.
        if (progress == 100f) Handler().postDelayed({
            if (!(progressBar.tag as AnimatedButton.Tags).finished){
                progressBar.buttonAnimationIndeterminateProgressBarContainer.visibility = View.VISIBLE
                progressBar.buttonAnimationIndeterminateProgressBar.start()
                progressBar.buttonAnimationDeterminateProgressBarContainer.visibility = View.GONE

            }else (progressBar.tag as AnimatedButton.Tags).finished = false

        }, 750)
    }

    // Per-button state held in View.tag. size picks dimensions, isIndeterminate picks the progress
    // view, finished is set by startAnim and endDo and read by progressAnim, and hasIcon controls
    // whether the second icon is restored.
    class Tags(var size: Enums.ButtonSize, var isIndeterminate: Boolean, var finished: Boolean, var hasIcon: Boolean)
}
