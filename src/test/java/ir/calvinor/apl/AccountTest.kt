/*
 * Runs Startup and its LoginFragment under Robolectric against server, whose recorded state
 * (users, sentSms, files) each test inspects after its steps. Every test opens the account tab
 * with openAccountTab and works the screens through helpers that find inputs and buttons by their
 * position in a container. Each test then checks the UI (visibility up the parent chain, toast
 * text, field error tags) together with what the server stored. Codes sent by SMS are taken from
 * the last entry in server.sentSms and replayed as an SMS Retriever broadcast. failAfterLeaving
 * makes a request fail only after the activity is destroyed.
 */
package ir.calvinor.apl

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.makeramen.roundedimageview.RoundedDrawable
import com.makeramen.roundedimageview.RoundedImageView
import com.naver.android.helloyako.imagecrop.view.ImageCropView
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Utils.CryptLib
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

/** The account tab: sign in, register, SMS activation, forgotten password, My Account, photo, password, sign out. */
class AccountTest : AppTest() {
    private lateinit var app: Startup
    private lateinit var tab: LoginFragment
    /**
     * requireView() throws if the tab has no view, so root is valid only after openAccountTab.
     */
    private val root get() = tab.requireView()

    @Test
    fun signInShowsMyAccountAndAWrongPasswordTheServersMessage() {
        openAccountTab()
        // A wrong password comes first: the toast must carry the server's message, and no account
        // may be stored.
        login("sara@example.org", "wrong-pass")
        settle("the error toast") { ShadowToast.getTextOfLatestToast() == "ایمیل / تلفن همراه یا رمز عبور اشتباه است." }
        assertNull(General().getAccount(app))

        login("sara@example.org", "sara1234")
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        val stored = General().getAccount(app)!!
        assertEquals("sara@example.org", stored.name)
        // The AccountManager password is stored encrypted with CryptLib's default key. It must
        // decrypt to the user's server-side secret, not to the typed password.
        assertEquals(server.state.users[0].secret, CryptLib().decrypt(AccountManager.get(app).getPassword(stored)))
        assertTrue(texts(root).contains("سارا احمدی"))
    }

    @Test
    fun signInWithAnEmptyPasswordShowsTheFieldErrorAndSendsNothing() {
        openAccountTab()
        login("09120000001", "")
        val password = inputs(R.id.loginInputsContainer)[1]
        // Validation catches the empty password on the second input before any request is made.
        assertEquals("Can't be empty!", fieldError(password))
        idleFor(1000)
        // After a second of idling there is no toast and no account, so no request went out.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(General().getAccount(app))
    }

    @Test
    fun registerCreatesAPendingUserAndOpensTheActivationSection() {
        openAccountTab()
        val before = server.state.users.size
        register("نگار", "رحیمی", "09121112233", "negar@example.org", "negar123")
        settle("the activation section") { shown(R.id.activationRootContainer) && General().getAccount(app) != null }
        val user = server.state.users.last()
        assertEquals(before + 1, server.state.users.size)
        assertEquals("09121112233" to "pending", user.mobile to user.status)
        // The stored account is named by the mobile number even though an email was given.
        assertEquals("09121112233", General().getAccount(app)!!.name)
        assertTrue(shown(R.id.activationRegisterHasEmail))
    }

    @Test
    fun registerChecksTheFormAndSendsNothing() {
        openAccountTab()
        val before = server.state.users.size
        // The form gets a one-letter first name, a 7-digit mobile and an empty email; fields 0, 2
        // and 3 hold the first name, mobile and email.
        register("ن", "رحیمی", "0912111", "", "negar123")
        val fields = inputs(R.id.registerInputsContainer)
        assertEquals("Should be at least 2 characters long!", fieldError(fields[0]))
        assertEquals("Should be at least 11 characters long!", fieldError(fields[2]))
        // An empty email gets no error, so the email is optional.
        assertNull(fieldError(fields[3]))
        val email = fields[3].findViewById<EditText>(R.id.inputItemEditText).inputType
        // Only the class and variation bits are compared, so extra flags on the input do not
        // matter.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION))
        idleFor(1000)
        assertEquals(before, server.state.users.size)
        assertTrue(shown(R.id.registerRootContainer))
    }

    @Test
    fun theActivationSmsIsReadFilledInAndSubmitted() {
        openAccountTab()
        register("نگار", "رحیمی", "09121112233", "", "negar123")
        settle("the activation section") { shown(R.id.activationRootContainer) && General().getAccount(app) != null }
        val user = server.state.users.last()
        // The code arrives only inside the last SMS the server sent. Replaying that text as an SMS
        // Retriever broadcast makes the app fill in and submit the code with no typing.
        deliverSms(server.sentSms.last().text)
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        assertEquals("active", user.status)
        assertEquals(user.mobile, server.sentSms.last().mobile)
        // The app's in-memory account is updated as well as the server's user.
        assertEquals("active", (app.account as ir.calvinor.apl.Models.Account).status)
        // The activation text no longer appears anywhere in the tab.
        assertFalse(texts(root).contains("فعال سازی حساب"))
    }

    @Test
    fun resendWaitsForTheCountdownAndActivateLaterLeadsToMyAccount() {
        openAccountTab()
        register("نگار", "رحیمی", "09121112233", "", "negar123")
        settle("the activation section") { shown(R.id.activationRootContainer) && General().getAccount(app) != null }
        val user = server.state.users.last()
        // no `remained` after registering: the resend link shows at once; too early, it only starts the countdown
        root.findViewById<View>(R.id.activationResendCode).performClick()
        settle("the countdown") { shown(R.id.activationRemainingContainer) }
        // The text shows minutes then seconds, and the minutes must be 01 or 02.
        assertTrue(text(R.id.activationTimeRemaining), text(R.id.activationTimeRemaining).matches(Regex("0[12] : \\d\\d")))
        assertEquals(1, server.sentSms.size)
        // Advancing the main looper 121 seconds lets the app's countdown run out, after which the
        // resend link shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertTrue(shown(R.id.activationResendCode))
        // the stand-in's clock is the real one: let it see the wait as over too
        user.activationSentAt -= 120_000
        root.findViewById<View>(R.id.activationResendCode).performClick()
        // This time the server accepts the resend: a second SMS goes out and a new countdown
        // starts.
        settle("a second code") { server.sentSms.size == 2 && shown(R.id.activationRemainingContainer) }

        settle("the later button") { root.findViewById<LinearLayout>(R.id.laterActivationButtonContainer).childCount == 1 }
        // The single child is the later button, which leads to My Account without activating.
        root.findViewById<LinearLayout>(R.id.laterActivationButtonContainer).getChildAt(0).performClick()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        assertTrue(texts(root).contains("فعال سازی حساب"))
        // The user is still pending, so My Account offers activation again.
        assertEquals("pending", user.status)
        // My Account's activate button asks for a code and opens the section again, counting down
        inputs(R.id.myAccountDetails).last().performClick()
        settle("the activation section") { shown(R.id.activationRootContainer) && shown(R.id.activationRemainingContainer) }
        // Still two SMS: asking again this soon after the second code sent no third one.
        assertEquals(2, server.sentSms.size)
    }

    @Test
    fun aShortActivationCodeShowsTheFieldErrorAndSendsNothing() {
        openAccountTab()
        register("نگار", "رحیمی", "09121112233", "", "negar123")
        settle("the activation section") { shown(R.id.activationRootContainer) && General().getAccount(app) != null }
        val code = inputs(R.id.activationInputsContainer)[0]
        // Three characters, where at least five are required.
        code.findViewById<EditText>(R.id.inputItemEditText).setText("123")
        root.findViewById<LinearLayout>(R.id.activationButtonsContainer).getChildAt(0).performClick()
        assertEquals("Should be at least 5 characters long!", fieldError(code))
        idleFor(1000)
        // The user is still pending, because the short code was never sent.
        assertEquals("pending", server.state.users.last().status)
    }

    @Test
    fun aForgottenPasswordComesBySmsAndTheAppSignsInWithIt() {
        val startup = openAccountTab()
        root.findViewById<View>(R.id.loginForgotPassword).performClick()
        // ForgotPassword is built from the intent the click started, so it gets whatever that
        // intent carries.
        val forgot = Robolectric.buildActivity(ForgotPassword::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Startup is paused while the other screen is in front and resumed once that screen
        // closes, as when going back.
        startup.pause()
        val user = server.state.users[0]
        forgot.findViewById<LinearLayout>(R.id.inputsContainer).getChildAt(0).findViewById<EditText>(R.id.inputItemEditText).setText(user.mobile)
        forgot.findViewById<LinearLayout>(R.id.forgotInputsContainer).getChildAt(0).performClick()
        settle("the new password") { ShadowToast.getTextOfLatestToast() == "رمز عبور جدید به تلفن همراه شما پیامک شد." }
        // The server has replaced the password with a new one.
        assertNotEquals("sara1234", user.password)

        // The new-password SMS goes to the ForgotPassword screen, which signs in with it and
        // finishes.
        deliverSms(server.sentSms.last().text, forgot)
        settle("the screen to close") { forgot.isFinishing }
        startup.resume()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        assertEquals(user.mobile, General().getAccount(app)!!.name)
        // After the sign-in, the stored secret is the user's current one.
        assertEquals(user.secret, CryptLib().decrypt(AccountManager.get(app).getPassword(General().getAccount(app))))
    }

    @Test
    fun anEmptyForgotPasswordFieldShowsTheFieldErrorAndSendsNothing() {
        // Built with no starting intent, so the form opens directly.
        val forgot = Robolectric.buildActivity(ForgotPassword::class.java).setup().get()
        val input = forgot.findViewById<LinearLayout>(R.id.inputsContainer).getChildAt(0)
        forgot.findViewById<LinearLayout>(R.id.forgotInputsContainer).getChildAt(0).performClick()
        assertEquals("Can't be empty!", fieldError(input))
        idleFor(1000)
        assertTrue(server.sentSms.isEmpty())
        // The stored password is untouched.
        assertEquals("sara1234", server.state.users[0].password)
    }

    @Test
    fun myAccountShowsTheMembersDataAndTheOrdersRowOpensOrders() {
        val user = member()
        // The user is signed in beforehand, so the tab opens straight on My Account.
        signIn(user)
        openAccountTab()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        val shown = texts(root)
        val s = server.state
        // The expected texts are the name, role, unique id, mobile, rank and email, this user's
        // paid donations and tickets counted from server state, and a fixed status text.
        for (v in listOf(user.fullName, user.role, user.uniqueId.toString(), user.mobile, user.rank.toString(), user.email,
                s.donations.count { it.paid && it.userId == user.id }.toString(), s.tickets.count { it.userId == user.id }.toString(), "درخواست نشده"))
            assertTrue("$v in $shown", shown.contains(v))
        // The orders row, found by its title, starts the Orders activity.
        detailRow("سفارش ها").findViewById<View>(R.id.detailCardView).performClick()
        assertEquals(Orders::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to see the picture My Account shows
    fun aCroppedPhotoIsUploadedAndShownInMyAccount() {
        val user = member()
        signIn(user)
        openAccountTab()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        // Storage permissions are granted first so that tapping the avatar opens the picker.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        root.findViewById<RoundedImageView>(R.id.myAccountAvatar).performClick()
        val pick = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)

        val png = File(app.cacheDir, "photo.png")
        ImageIO.write(BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 60) for (y in 0 until 80) setRGB(x, y, 0xFF0000) }, "png", png)
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val crop = app.findViewById<View>(R.id.startupAvatarCropLayout)
        // Send is pressed only after the crop view has loaded the picture.
        settle("the crop overlay") { crop.visibility == View.VISIBLE && crop.findViewById<ImageCropView>(R.id.sponsorCardCropAvatar).viewBitmap != null }
        app.sendImageButton.performClick()
        settle("the upload") { user.avatar.startsWith("uploads/") && crop.visibility == View.GONE }
        val stored = ImageIO.read(server.state.files[user.avatar.removePrefix("uploads/")]!!.bytes.inputStream())
        // The uploaded file must have a width-to-height ratio near 200:267 (about 0.749), within
        // 0.03.
        assertEquals(200.0 / 267, stored.width.toDouble() / stored.height, 0.03)

        val avatar = root.findViewById<RoundedImageView>(R.id.myAccountAvatar)
        // The centre pixel must be opaque red (0xFFFF0000), which shows that My Account now draws
        // the uploaded picture.
        settle("the new avatar") { avatarBitmap(avatar)?.let { it.getPixel(it.width / 2, it.height / 2) } == 0xFFFF0000.toInt() }
    }

    @Test
    fun aPickedPhotoOver10MbIsRefused() {
        signIn(member())
        openAccountTab()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        root.findViewById<RoundedImageView>(R.id.myAccountAvatar).performClick()
        val pick = shadowOf(app).nextStartedActivityForResult
        // the gallery's provider hands the 11 MB picture over in 1 MB parts
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) {
            // Eleven zero-filled 1 MiB arrays make 11,534,336 bytes, over the 10 MB limit.
            SequenceInputStream(Collections.enumeration(List(11) { ByteArrayInputStream(ByteArray(1024 * 1024)) }))
        }
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        idleFor(500)
        assertEquals("حجم تصویر انتخاب شده نباید بیشتر از 10 مگابایت باشد!", ShadowToast.getTextOfLatestToast())
        // The crop overlay never opens for the refused picture.
        assertEquals(View.GONE, app.findViewById<View>(R.id.startupAvatarCropLayout).visibility)
    }

    @Test
    fun changingThePasswordReplacesTheStoredSecretAndTheNewOneSignsIn() {
        val user = member()
        signIn(user)
        openAccountTab()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        val dialog = changePassword("newpass99", "newpass99")
        settle("the change") { user.password == "newpass99" && !dialog.isShowing }
        // The stored secret is replaced by the user's current one.
        assertEquals(user.secret, CryptLib().decrypt(AccountManager.get(app).getPassword(General().getAccount(app))))

        signOut()
        // Signing out and back in with the new password must reach My Account.
        login(user.mobile, "newpass99")
        settle("My Account") { shown(R.id.myAccountRootContainer) }
    }

    @Test
    fun changePasswordChecksBothFieldsAndAKeyWithTheWrongSecretIsRefused() {
        val user = member()
        signIn(user)
        openAccountTab()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        val dialog = changePassword("newpass99", "newpass98")
        val fields = dialog.findViewById<LinearLayout>(R.id.submitCommentInputsContainer)!!
        // Both fields carry the mismatch error.
        assertEquals("رمز عبور با تکرار آن مطابقت ندارد!", fieldError(fields.getChildAt(0)))
        assertEquals("رمز عبور با تکرار آن مطابقت ندارد!", fieldError(fields.getChildAt(1)))
        idleFor(1000)
        // The mismatched form sent nothing, so the password is unchanged.
        assertEquals("sara1234", user.password)

        // the key is made with another member's secret: the stand-in refuses it
        val other = server.state.users.first { it.id != user.id }
        // issuedSecret(other) replaces what AccountManager holds for the signed-in account.
        AccountManager.get(app).setPassword(General().getAccount(app), server.issuedSecret(other))
        // Matching the repeat field lets validation pass, so the same dialog now really submits.
        fields.getChildAt(1).findViewById<EditText>(R.id.inputItemEditText).setText("newpass99")
        dialog.findViewById<ViewGroup>(R.id.commentButtonContainer)!!.getChildAt(0).performClick()
        // The refusal surfaces as the generic error toast.
        settle("the error toast") { ShadowToast.getTextOfLatestToast() == "خطایی رخ داد!" }
        assertEquals("sara1234", user.password)
        assertEquals("reza1234", other.password)
    }

    @Test
    fun signOutAfterConfirmingRemovesTheAccountAndShowsTheLogin() {
        signIn(member())
        openAccountTab()
        settle("My Account") { shown(R.id.myAccountRootContainer) }
        signOut()
        assertNull(General().getAccount(app))
        // The account menu item's title and the pay item show the signed-out state.
        assertEquals("عضویت", app.loginMenuItem.title.toString())
        assertTrue(app.payMenuItem.isVisible)
    }

    @Test
    fun aSignInOrActivationThatFailsAfterTheAppIsClosedIsDropped() {
        // The test passes when the late failure of each request is dropped without an exception
        // reaching the test.
        openAccountTab().also { c -> failAfterLeaving(c, "mobile/post/login") { login("sara@example.org", "sara1234") } }

        // A pending user, so My Account has the activate row clicked below.
        val user = member().apply { status = "pending" }
        signIn(user)
        openAccountTab().also { c ->
            settle("My Account") { shown(R.id.myAccountRootContainer) }
            // This is the same path SendActivationCodeTokenListener posts to; its onError returns
            // early when fragment.isOk() is false.
            failAfterLeaving(c, "mobile/post/send_activation_code") { inputs(R.id.myAccountDetails).last().performClick() }
        }
    }

    @Test
    fun aResentOrSubmittedActivationCodeThatFailsAfterTheAppIsClosedIsDropped() {
        openAccountTab().also { c ->
            register("نگار", "رحیمی", "09121112233", "", "negar123")
            settle("the activation section") { shown(R.id.activationRootContainer) && General().getAccount(app) != null }
            failAfterLeaving(c, "mobile/post/send_activation_code") { root.findViewById<View>(R.id.activationResendCode).performClick() }
        }
        // The account stored by registering is still there, so this second start opens on My
        // Account.
        openAccountTab().also { c ->
            settle("My Account") { shown(R.id.myAccountRootContainer) }
            inputs(R.id.myAccountDetails).last().performClick()
            settle("the activation section") { shown(R.id.activationRootContainer) }
            // Five characters pass validation, so the activation request is really sent.
            inputs(R.id.activationInputsContainer)[0].findViewById<EditText>(R.id.inputItemEditText).setText("12345")
            failAfterLeaving(c, "mobile/post/activation_mobile") { root.findViewById<LinearLayout>(R.id.activationButtonsContainer).getChildAt(0).performClick() }
        }
        // The activation countdowns of both closed screens run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
    }

    // ------------------------------------------------------------ helpers

    /** Holds the replies while [step] sends its request, closes the app, then lets that request's [path] fail. */
    private fun failAfterLeaving(startup: ActivityController<Startup>, path: String, step: () -> Unit) {
        server.gate = CountDownLatch(1)
        step()
        // The full lifecycle runs down to destroy, in the order Android uses.
        startup.pause().stop().destroy()
        // failing is set after the activity is destroyed but before the gate opens, so the held
        // request fails only once its screen is gone.
        server.failing.add(path)
        server.gate.countDown()
        // This gives the failure time to be delivered before the path stops failing.
        idleFor(1500)
        // Later steps of the same test can use the path again.
        server.failing.remove(path)
    }

    /** Starts the app and taps the account tab of the bottom navigation. */
    private fun openAccountTab() = startApp().also { c ->
        app = c.get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        // The tab switch commits on the main looper, so it must run before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        tab = app.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().first()
    }

    private fun shown(id: Int): Boolean {
        var v: View? = root.findViewById(id)
        // The loop walks up to the root, because a VISIBLE view inside a hidden container does not
        // count as shown.
        while (v != null) {
            if (v.visibility != View.VISIBLE) return false
            v = v.parent as? View
        }
        return true
    }

    private fun text(id: Int) = root.findViewById<android.widget.TextView>(id).text.toString()

    private fun inputs(container: Int): List<View> = root.findViewById<LinearLayout>(container).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    /** The error an input shows (its icon is up and the popout tells this text), or null. */
    private fun fieldError(input: View): String? {
        // The input keeps its error text as a tag under R.string.error_text. A non-empty text
        // without the visible error icon fails the test.
        val text = input.getTag(R.string.error_text) as String?
        if (text.isNullOrEmpty()) return null
        assertEquals(View.VISIBLE, input.findViewById<ImageView>(R.id.inputItemErrorIcon).visibility)
        return text
    }

    private fun login(name: String, password: String) {
        val fields = inputs(R.id.loginInputsContainer)
        fields[0].findViewById<EditText>(R.id.inputItemEditText).setText(name)
        fields[1].findViewById<EditText>(R.id.inputItemEditText).setText(password)
        // The first button of loginButtonsContainer submits; the second, used by register, opens
        // the register form.
        root.findViewById<LinearLayout>(R.id.loginButtonsContainer).getChildAt(0).performClick()
    }

    private fun register(vararg values: String) {
        root.findViewById<LinearLayout>(R.id.loginButtonsContainer).getChildAt(1).performClick()
        // zip pairs the values with the inputs in order and stops at the shorter list.
        inputs(R.id.registerInputsContainer).zip(values).forEach { (f, v) -> f.findViewById<EditText>(R.id.inputItemEditText).setText(v) }
        root.findViewById<LinearLayout>(R.id.registerButtonsContainer).getChildAt(0).performClick()
    }

    /** Hands [text] to the app as Play services' SMS Retriever does. */
    private fun deliverSms(text: String, to: Activity = app) {
        // Granted so that a receiver requiring SmsRetriever.SEND_PERMISSION accepts the broadcast.
        shadowOf(app.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // Sent through the given activity: the app by default, and the ForgotPassword screen in
        // that test.
        to.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text))
    }

    /**
     * Rows are found by title; rows without a detailTitle view are skipped by the safe call.
     */
    private fun detailRow(title: String): View = inputs(R.id.myAccountDetails)
        .first { it.findViewById<android.widget.TextView>(R.id.detailTitle)?.text == title }

    /**
     * Runs the toolbar menu item as a tap would.
     */
    private fun toolbarAction(id: Int) = root.findViewById<Toolbar>(R.id.myAccountToolbar).menu.performIdentifierAction(id, 0)

    private fun changePassword(password: String, repeat: String): AlertDialog {
        toolbarAction(R.id.action_change_password)
        // The latest dialog is the one the menu action just opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = dialog.findViewById<LinearLayout>(R.id.submitCommentInputsContainer)!!
        fields.getChildAt(0).findViewById<EditText>(R.id.inputItemEditText).setText(password)
        fields.getChildAt(1).findViewById<EditText>(R.id.inputItemEditText).setText(repeat)
        // The first button submits. The dialog is returned even when validation keeps it open.
        dialog.findViewById<ViewGroup>(R.id.commentButtonContainer)!!.getChildAt(0).performClick()
        return dialog
    }

    private fun signOut() {
        toolbarAction(R.id.action_logout)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation text is checked before the positive button signs out.
        assertTrue(texts(confirm.window!!.decorView).contains("آیا برای خروج مطمئن هستید؟"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle("the login section") { shown(R.id.loginRootContainer) }
    }

    /**
     * RoundedImageView wraps its picture in a RoundedDrawable, and any other kind of drawable
     * gives null.
     */
    private fun avatarBitmap(view: ImageView) = when (val d = view.drawable) {
        is RoundedDrawable -> d.sourceBitmap
        is BitmapDrawable -> d.bitmap
        else -> null
    }
}
