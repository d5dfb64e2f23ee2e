/*
 * Checks the donation screen opened from a home project's support button. A signed-in member's
 * donation is stored with the typed amount, the comment and the privacy flags, and sends the
 * browser to the bank page. An amount under the minimum is stopped on the screen. `openDonation`
 * taps the button on the home list, checks that the started intent targets `Donation` and builds
 * that activity. `inputs` and `field` then reach the input rows by their position on screen.
 */
package ir.calvinor.apl

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ir.calvinor.apl.Utils.CustomCheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DonationTest : AppTest() {
    @Test
    fun memberDonatesAndIsSentToTheBankPage() {
        val sara = member()
        signIn(sara)
        val donation = openDonation()
        // The project comes from the intent's `projectId` extra, 0 when missing. The `!!` fails
        // the test if that names no known project.
        val project = server.state.project(donation.intent.getIntExtra("projectId", 0))!!
        assertEquals(project.title, donation.findViewById<TextView>(R.id.donationToolbarSubtitle).text.toString())
        // the account fills name, mobile and e-mail, and hides them
        assertEquals(listOf(true, false, false, false, true), inputs(donation).map { it.visibility == View.VISIBLE })
        // Indices follow `inputs`: 0 is the amount and 4 the comment. The hidden rows 1–3 keep
        // their places.
        field(donation, 0).setText("25000")
        field(donation, 4).setText("برای آبشخور کوهستان")
        // "hide amount" first, then "anonymous": that turns "hide profile" on and "hide amount" off and locks both
        donation.findViewById<View>(R.id.anonymousPriceContainer).performClick()
        donation.findViewById<View>(R.id.anonymousDonationContainer).performClick()
        donation.findViewById<View>(R.id.anonymousPriceContainer).performClick()
        assertFalse(donation.findViewById<CustomCheckBox>(R.id.anonymousPriceCheckbox).isChecked)
        assertTrue(donation.findViewById<CustomCheckBox>(R.id.anonymousProfileCheckbox).isChecked)

        click(donation.findViewById(R.id.donationButtonsContainer), "ورود به صفحه بانک")
        // Peeking leaves the intent in place, so the next line can take it.
        waitFor("the bank page") { shadowOf(donation).peekNextStartedActivity() != null }
        val bank = shadowOf(donation).nextStartedActivity
        val d = server.state.donations.last()
        assertEquals(Intent.ACTION_VIEW, bank.action)
        // The bank URL carries both the amount and the new donation's id. For example, id 42 gives
        // `mobile/donation/25000/42`.
        assertEquals("${server.url}mobile/donation/25000/${d.id}", bank.dataString)
        assertEquals(listOf(project.id, sara.id), listOf(d.projectId, d.userId))
        assertEquals(25000L, d.amount)
        assertEquals(listOf(sara.fullName, sara.mobile, sara.email, "برای آبشخور کوهستان"), listOf(d.fullname, d.mobile, d.email, d.comment))
        // The stored flags match the final checkbox states: anonymous and hide-profile on,
        // hide-amount off.
        assertEquals(listOf(true, false, true), listOf(d.anonymous, d.anonymousPrice, d.anonymousProfile))
        assertFalse("a donation stays pending until the bank confirms it", d.paid)
    }

    @Test
    fun anAmountBelowTheMinimumShowsTheErrorAndSendsNothing() {
        val donation = openDonation()
        val before = server.state.donations.size
        // 500 is below the 1,000 minimum named in the message. The amount field gets focus back,
        // and neither a donation record nor an activity follows.
        field(donation, 0).setText("500")
        click(donation.findViewById(R.id.donationButtonsContainer), "ورود به صفحه بانک")
        waitFor("the error") { donation.findViewById<TextView>(R.id.errorText)?.text?.isNotEmpty() == true }
        assertEquals("حداقل مبلغ حمایت 1،000\u2008تومان می باشد.", donation.findViewById<TextView>(R.id.errorText).text.toString())
        assertTrue(field(donation, 0).hasFocus())
        assertEquals(before, server.state.donations.size)
        assertNull(shadowOf(donation).nextStartedActivity)
    }

    /** Home, first active project's "I support" button, then the Donation screen it starts. */
    private fun openDonation(): Donation {
        val home = startApp().get()
        click(home.findViewById(R.id.startupActiveProjects), "حمایت می کنم")
        val started = shadowOf(home).nextStartedActivity
        assertEquals(Donation::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(Donation::class.java, started).setup().get()
    }

    /** The amount, full name, mobile, e-mail and comment items, in screen order. */
    private fun inputs(donation: Donation): List<View> {
        val c = donation.findViewById<LinearLayout>(R.id.donationInputsContainer)
        // Only children holding an `inputItemEditText` are kept, so other views in the container
        // do not shift the indices `field` uses.
        return (0 until c.childCount).map { c.getChildAt(it) }.filter { it.findViewById<View>(R.id.inputItemEditText) != null }
    }

    private fun field(donation: Donation, i: Int): EditText = inputs(donation)[i].findViewById(R.id.inputItemEditText)
}
