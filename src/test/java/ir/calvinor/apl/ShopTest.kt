/*
 * Exercises the shop through its real screens against the test server: the paged product list, a
 * product's colour and quantity choice, and the cart's steps (items, address, review). It also
 * covers coupons, the bank return and the member's order history. Server state is seeded directly:
 * products, orders, and carts keyed by "s:" plus the session id for a guest or "u:" plus the user
 * id for a member. server.failing makes the named endpoints fail. No screen is launched on its
 * own; each is built by open from the intent the previous screen started, while server replies are
 * held behind server.gate until its first frame. Several tests close a screen through afterClosing
 * while a request fails.
 */
package ir.calvinor.apl

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rakshakhegde.stepperindicator.StepperIndicator
import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Orders as OrderRow
import ir.calvinor.apl.server.Cart as ServerCart
import ir.calvinor.apl.server.CartItem
import ir.calvinor.apl.server.Colour
import ir.calvinor.apl.server.Order
import ir.calvinor.apl.server.OrderItem
import ir.calvinor.apl.server.Product
import ir.calvinor.apl.server.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch

class ShopTest : AppTest() {

    /** The Shop tab lists the first page of products and fetches the next when scrolled to the end. */
    @Test
    fun shopTabListsProductsPageByPage() {
        // The twelve added products and the seeded ones make 15 in all, so the list grows from 10
        // to 15.
        twelveMoreProducts()
        val app = shopTab()
        val list = app.findViewById<RecyclerView>(R.id.products)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        assertTrue(app.cartMenuItem!!.isVisible)

        // Positions recorded from here on must be exactly 10 to 14, so the second page is inserted
        // after the first and does not replace it.
        val inserted = insertions(list)
        val scroll = app.findViewById<NestedScrollView>(R.id.storeContainer)
        // Scrolling to the content's measured height reaches the bottom, which asks for the next
        // page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight)
        waitFor("the second page") { list.adapter!!.itemCount == 15 }
        // Waiting for the last product's text shows the new rows were bound and drawn, not just
        // counted.
        waitFor("the last product drawn") { texts(list).contains("محصول 15") }
        assertEquals(listOf(10, 11, 12, 13, 14), inserted)
    }

    /** A next page that fails lifts the spinner, and the next scroll asks for that page again. */
    @Test
    fun failedNextPageIsAskedAgain() {
        twelveMoreProducts()
        val app = shopTab()
        val list = app.findViewById<RecyclerView>(R.id.products)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        val scroll = app.findViewById<NestedScrollView>(R.id.storeContainer)
        // The products endpoint fails once, and the helper scrolls again; the count reaching 15
        // afterwards shows the page was asked for a second time.
        failNextPageThenScrollAgain(scroll, "mobile/get/products/1")
        waitFor("the second page") { list.adapter!!.itemCount == 15 }
    }

    /** Closing the app just after a next page has come is quiet. */
    @Test
    fun closingRightAfterNextPage() {
        twelveMoreProducts()
        // The controller is kept so the screen can be paused, stopped and destroyed right after
        // the page arrives.
        val controller = startApp()
        val app = controller.get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navShop
        val list = app.findViewById<RecyclerView>(R.id.products)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        scrollToEnd(app.findViewById(R.id.storeContainer))
        // Only what is due runs, so the screen's delayed steps after the page are still to come.
        val looper = shadowOf(Looper.getMainLooper())
        // The loop stops after 60 seconds of wall time if the page never comes. When the looper is
        // idle the thread sleeps, so replies from other threads can post.
        val end = System.currentTimeMillis() + 60000
        // runOneTask runs one due task at a time and stops as soon as 15 rows exist, so tasks
        // queued after the page stay unrun.
        while (list.adapter!!.itemCount < 15 && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        assertEquals(15, list.adapter!!.itemCount)
        // The screen is destroyed while its later steps are still queued; the next 300 ms runs
        // them, and any exception they throw surfaces here.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** A guest picks a colour and a quantity; the stand-in's cart, the badge and the kept session agree. */
    @Test
    fun guestAddsProductWithColourToCart() {
        val app = shopTab()
        // Tapping the product's title starts ProductView, which open then builds from that intent.
        tap(app.findViewById<RecyclerView>(R.id.products), "کتاب پرندگان ایران")
        val view = open(app, ProductView::class.java).get()
        // The title is compared because it appears only after the product's reply has been bound.
        waitFor("the product") { view.findViewById<TextView>(R.id.productViewTitle).text == "کتاب پرندگان ایران" }
        assertTrue(texts(view).contains("کتاب"))

        view.findViewById<LinearLayout>(R.id.productViewColorsContainer).getChildAt(1).performClick()  // جلد نرم
        // This row opens a list dialog, and pick chooses from it.
        view.findViewById<FrameLayout>(R.id.productViewStockItemContainer).getChildAt(0).performClick()
        pick(1)  // quantity 2
        tap(view.window.decorView, "افزودن به سبد خرید")
        // Both the server's cart and the app-wide count must reach 2, the picked quantity.
        waitFor("the add") { server.state.carts.isNotEmpty() && Calvinor.cartTotal == 2 }

        // A guest's cart is stored under "s:" plus the session id the app kept in Preferences.
        val session = Preferences().getSessionId(view)
        val cart = server.state.carts["s:$session"]!!
        assertEquals(listOf("جلد نرم" to 2), cart.items.map { it.color to it.quantity })
        // The badge on the cart menu item's action view shows the same count as a string.
        assertEquals("2", view.cartMenuItem!!.actionView.findViewById<TextView>(R.id.cartBadgeText).text.toString())

        // the description tab
        view.findViewById<View>(R.id.descriptionTabItem).performClick()
        // The description tab starts ProductViewDetails, whose toolbar carries the tab's title.
        val details = open(view, ProductViewDetails::class.java).get()
        assertEquals("توضیحات", details.findViewById<androidx.appcompat.widget.Toolbar>(R.id.productViewDetailsToolbar).title)
    }

    /** The cart from the Shop tab's icon; a quantity change and a delete go to the stand-in. */
    @Test
    fun cartChangesQuantityAndDeletes() {
        // The session id is set before the app starts, so the cart that opens is the seeded
        // "s:guest-1".
        Preferences().setSessionId(RuntimeEnvironment.getApplication(), "guest-1")
        // Through cartOf the book (product 3) gets quantity 1 and the mug (product 2) gets 2.
        server.state.carts["s:guest-1"] = cartOf(3 to "جلد سخت", 2 to "سفید")
        val cart = openCart().get()
        val list = cart.findViewById<RecyclerView>(R.id.cart1RecyclerView)
        waitFor("the cart") { list.childCount == 2 }

        // The first child of the row's quantity container opens the quantity list dialog.
        rowWith(list, "کتاب پرندگان ایران").findViewById<LinearLayout>(R.id.cartItemQuantityContainer).getChildAt(0).performClick()
        pick(2)  // quantity 3
        // Both the server's new quantity and a list still holding two rows are required, so the
        // check runs on the redrawn list.
        waitFor("the change") { server.state.carts["s:guest-1"]!!.items[0].quantity == 3 && list.childCount == 2 }
        // 750000 is formatted with General.populatePrice, so the comparison follows the app's own
        // price format.
        waitFor("the new total") { texts(list).contains(General().populatePrice(cart, 750000)) }

        rowWith(list, "ماگ سرامیکی").findViewById<View>(R.id.cartItemDelete).performClick()
        waitFor("the delete") { server.state.carts["s:guest-1"]!!.items.size == 1 && list.childCount == 1 }
        assertFalse(texts(list).contains("ماگ سرامیکی"))
        // Once the mug is deleted only the book's three remain, so the app-wide count is 3.
        assertEquals(3, Calvinor.cartTotal)
    }

    /** A quantity change or a delete that fails lifts the loading and keeps the list. */
    @Test
    fun failedChangesLiftTheLoading() {
        Preferences().setSessionId(RuntimeEnvironment.getApplication(), "guest-1")
        server.state.carts["s:guest-1"] = cartOf(3 to "جلد سخت", 2 to "سفید")
        val cart = openCart().get()
        val list = cart.findViewById<RecyclerView>(R.id.cart1RecyclerView)
        waitFor("the cart") { list.childCount == 2 }
        // From here both the change and the delete endpoints fail, so each attempt should give
        // exactly one toast.
        server.failing.addAll(listOf("mobile/post/cart/change", "mobile/post/cart/delete"))

        rowWith(list, "کتاب پرندگان ایران").findViewById<LinearLayout>(R.id.cartItemQuantityContainer).getChildAt(0).performClick()
        pick(2)
        waitFor("the error") { ShadowToast.shownToastCount() == 1 }
        assertEquals(View.GONE, cart.findViewById<View>(R.id.cartLoading).visibility)
        rowWith(list, "ماگ سرامیکی").findViewById<View>(R.id.cartItemDelete).performClick()
        waitFor("the error") { ShadowToast.shownToastCount() == 2 }
        assertEquals(View.GONE, cart.findViewById<View>(R.id.cartLoading).visibility)
        // The content stays visible after both failures, so an error never swaps the list out.
        assertEquals(View.VISIBLE, cart.findViewById<View>(R.id.cartContent).visibility)
    }

    /** A delete that fails after the cart was closed is quiet. */
    @Test
    fun deleteFailingAfterCartClosed() {
        Preferences().setSessionId(RuntimeEnvironment.getApplication(), "guest-1")
        server.state.carts["s:guest-1"] = cartOf(3 to "جلد سخت")
        val controller = openCart()
        val list = controller.get().findViewById<RecyclerView>(R.id.cart1RecyclerView)
        waitFor("the cart") { list.childCount == 1 }
        server.failing.add("mobile/post/cart/delete")
        // The delete is clicked inside afterClosing's block while the delete endpoint fails.
        afterClosing(controller) { list.getChildAt(0).findViewById<View>(R.id.cartItemDelete).performClick() }
    }

    /** The cart recreated (e.g. turned) still goes through its steps. */
    @Test
    fun recreatedCartGoesThroughSteps() {
        val sara = member()
        signIn(sara)
        // A member's cart is stored under "u:" plus the user id.
        server.state.carts["u:${sara.id}"] = cartOf(3 to "جلد سخت")
        val controller = openCart()
        // recreate destroys the activity and builds a new instance, as a configuration change
        // does; controller.get() then returns the new instance, and every step below runs on it.
        controller.recreate()
        val cart = controller.get()
        waitFor("the cart") { cart.findViewById<View>(R.id.cartLoading).visibility == View.GONE }
        // The next step, the stored address card named after the member, and the next step again
        // lead to the stepper's review position, 2.
        tap(cart, "مرحله بعد")
        tap(cart, "سارا احمدی")
        tap(cart, "مرحله بعد")
        assertEquals(2, cart.findViewById<StepperIndicator>(R.id.cartStepper).currentStep)
        assertEquals("سارا احمدی", cart.findViewById<TextView>(R.id.cart3NameFamily).text.toString())
    }

    /** A guest has no address book, so the form shows; a valid address reaches the review step. */
    @Test
    fun newAddressReachesReview() {
        val cart = guestCart()
        tap(cart, "مرحله بعد")
        fillAddress(cart, "علی رضایی")
        row(cart, "استان").performClick()
        // The province row's dialog is answered with its second entry, and the review later shows
        // the state and city built from it.
        pick(1)  // تهران
        tap(cart, "مرحله بعد")
        assertEquals(2, cart.findViewById<StepperIndicator>(R.id.cartStepper).currentStep)
        assertEquals("علی رضایی", cart.findViewById<TextView>(R.id.cart3NameFamily).text.toString())
        assertEquals("تهران - تهران", cart.findViewById<TextView>(R.id.cart3StateCity).text.toString())
    }

    /** A too-short name keeps the step, shows the check's own message and sends nothing. */
    @Test
    fun shortNameIsRefused() {
        val cart = guestCart()
        tap(cart, "مرحله بعد")
        // A name of three characters is shorter than the five the check needs, so the stepper must
        // stay at 1.
        fillAddress(cart, "علی")
        tap(cart, "مرحله بعد")
        assertEquals(1, cart.findViewById<StepperIndicator>(R.id.cartStepper).currentStep)
        val name = row(cart, "نام و نام خانوادگی")
        // The check's message is kept as a tag under R.string.error_text on the row, which is why
        // the test reads the tag and not a text.
        assertEquals("Should be at least 5 characters long!", name.getTag(R.string.error_text))
        // No order reached the server, since the step was refused before anything was sent.
        assertTrue(server.state.orders.isEmpty())
    }

    /** After the new-address card, choosing a stored address opens the stored cards again. */
    @Test
    fun storedCardsOpenAgain() {
        val sara = member()
        signIn(sara)
        server.state.carts["u:${sara.id}"] = cartOf(3 to "جلد سخت")
        val cart = openCart().get()
        tap(cart, "مرحله بعد")
        tap(cart, "ثبت آدرس جدید")
        // Advancing the looper 500 ms lets the work queued by each card tap finish before the next
        // look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        tap(cart, "سارا احمدی")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The climb goes from the name's text view up to its CardView; a height above 75 sdp means
        // the stored cards are open again.
        var card = findText(cart.window.decorView, "سارا احمدی") as View
        while (card !is androidx.cardview.widget.CardView) card = card.parent as View
        assertTrue(card.height > General().getSdp(cart, 75))
    }

    /** A stored address, its state's delivery fee, a coupon refused then applied, the order and the bank's answer. */
    @Test
    fun memberPaysForCartWithCoupon() {
        val sara = member()
        val controller = cartAtReview(sara)
        val cart = controller.get()
        // price reads a summary text view's current text by its id.
        val price = { id: Int -> cart.findViewById<TextView>(id).text.toString() }
        assertEquals(General().populatePrice(cart, 15000), price(R.id.cart3SummaryDelivery))   // آذربایجان شرقی
        // The total is items, the 5000, and the delivery fee: 250000 + 5000 + 15000 = 270000.
        assertEquals(General().populatePrice(cart, 250000 + 5000 + 15000), price(R.id.cart3SummaryTotal))

        val coupon = cart.findViewById<LinearLayout>(R.id.cart3DiscountContainer).getChildAt(0).findViewById<TextView>(R.id.inputItemEditText)
        coupon.text = "nothing1"
        tap(cart, "اعمال")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "کد تخفیف معتبر نیست." }
        // Two seconds of looper time pass after the refusal, so its queued work is done before the
        // second code is tried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        coupon.text = "nature10"
        tap(cart, "اعمال")
        waitFor("the discount") { price(R.id.cart3SummaryDiscount) == General().populatePrice(cart, 25000) }
        // The 25000 discount comes off before the fee is added: 250000 + 5000 − 25000 + 15000 =
        // 245000.
        assertEquals(General().populatePrice(cart, 250000 + 5000 - 25000 + 15000), price(R.id.cart3SummaryTotal))

        tap(cart, "پرداخت")
        waitFor("the order") { shadowOf(cart).peekNextStartedActivity() != null }
        // single fails if paying created no order or more than one.
        val order = server.state.orders.single()
        assertEquals(sara.id, order.userId)
        assertEquals(listOf(3 to 1), order.items.map { it.productId to it.quantity })
        assertEquals(25000, order.discount)
        val bank = shadowOf(cart).nextStartedActivity
        // The bank intent opens the server's page for this order id.
        assertEquals(server.url + "mobile/order/${order.id}", bank.dataString)

        // The bank stand-in answers unpaid: the cart stays open.
        val unpaid = Regex("calvinor://[^\"]+").find(URL(bank.dataString).readText())!!.value
        // The cart is paused while Payment handles the link and resumed afterwards, as when
        // another screen covers it; only then is isFinishing checked.
        controller.pause()
        Robolectric.buildActivity(Payment::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(unpaid))).setup()
        controller.resume()
        assertFalse(cart.isFinishing)

        // Paid (the test's own call on the stand-in): the return closes the cart.
        val paid = server.markPaid("order", order.id)
        controller.pause()
        Robolectric.buildActivity(Payment::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(paid))).setup()
        controller.resume()
        assertTrue(cart.isFinishing)
        // A paid return also brings the app-wide cart count to 0.
        assertEquals(0, Calvinor.cartTotal)
    }

    /** A coupon check that fails at the review step lifts its loading. */
    @Test
    fun failedCouponCheckLiftsTheLoading() {
        val cart = cartAtReview(member()).get()
        cart.findViewById<LinearLayout>(R.id.cart3DiscountContainer).getChildAt(0).findViewById<TextView>(R.id.inputItemEditText).text = "nature10"
        tap(cart, "اعمال")
        // A non-zero discount on the screen shows the first coupon was applied.
        waitFor("the discount") { cart.discount != 0 }
        // Two steps back lead to the item list, where the quantity change sets cartItemChanged.
        // Coming forward again then reaches the review with the coupon check endpoint failing.
        tap(cart, "مرحله قبل")
        tap(cart, "مرحله قبل")
        val list = cart.findViewById<RecyclerView>(R.id.cart1RecyclerView)
        list.getChildAt(0).findViewById<LinearLayout>(R.id.cartItemQuantityContainer).getChildAt(0).performClick()
        pick(2)
        waitFor("the change") { cart.cartItemChanged }
        server.failing.add("mobile/post/cart/coupon/check")
        tap(cart, "مرحله بعد")
        tap(cart, "مرحله بعد")
        waitFor("the loading to go") { cart.findViewById<View>(R.id.cart3Loading).visibility == View.GONE }
    }

    /** A coupon that fails after the cart was closed is quiet. */
    @Test
    fun couponFailingAfterCartClosed() {
        val controller = cartAtReview(member())
        val cart = controller.get()
        server.failing.add("mobile/post/cart/coupon/apply")
        // Apply is tapped inside afterClosing's block while the apply endpoint fails.
        afterClosing(controller) { tap(cart, "اعمال") }
    }

    /** My Account's orders row lists the member's orders; details show the products and carry the delivery. */
    @Test
    fun memberSeesOrderHistory() {
        val sara = member()
        server.state.orders.add(Order().apply {
            // The order's address is the member's first stored address, so the details intent
            // carries her name in its delivery extra.
            id = 4242; userId = sara.id; address = sara.addressBook[0]; total = 85000; deliveryFee = 15000; resNum = "123456789012"
            at = System.currentTimeMillis(); status = 1
            items = mutableListOf(OrderItem().apply { productId = 2; name = "ماگ سرامیکی"; color = "سفید"; price = 80000; quantity = 1 })
        })
        signIn(sara)
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        waitFor("my account") { findText(app.window.decorView, "سفارش ها") != null }
        tap(app.window.decorView, "سفارش ها")
        val orders = open(app, Orders::class.java).get()
        // The order id appears as text in the list, which shows the seeded order came back for
        // this member.
        waitFor("the orders") { texts(orders).contains("4242") }

        tap(orders.window.decorView, "مشاهده جزئیات")
        val intent = shadowOf(orders).peekNextStartedActivity()
        // The delivery travels as a Serializable extra of the app's Orders.Delivery model, read
        // here through the OrderRow alias.
        assertEquals("سارا احمدی", (intent.getSerializableExtra("delivery") as OrderRow.Delivery).full_name)
        val view = open(orders, OrderView::class.java).get()
        waitFor("the products") { texts(view).contains("ماگ سرامیکی") }
    }

    /** The member's orders come a page at a time (a failed page is asked again); the list is told of each new row in its place. */
    @Test
    fun memberOrdersNextPage() {
        val sara = member()
        // Twelve orders, ids 5001 to 5012, each with a distinct resNum and ascending times, make a
        // first page of 10 and a second page of 2.
        for (n in 1..12) server.state.orders.add(Order().apply {
            id = 5000 + n; userId = sara.id; address = sara.addressBook[0]; total = 85000; resNum = "12345678901$n"; at = n * 1000L; status = 1
            items = mutableListOf(OrderItem().apply { productId = 2; name = "ماگ سرامیکی"; color = "سفید"; price = 80000; quantity = 1 })
        })
        signIn(sara)
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navLogin
        waitFor("my account") { findText(app.window.decorView, "سفارش ها") != null }
        tap(app.window.decorView, "سفارش ها")
        val orders = open(app, Orders::class.java).get()
        val list = orders.findViewById<RecyclerView>(R.id.ordersList)
        waitFor("the orders") { list.adapter?.itemCount == 10 }
        val inserted = insertions(list)
        val scroll = orders.findViewById<NestedScrollView>(R.id.ordersContent)
        // The orders endpoint fails once before the scroll is repeated, so the second page is only
        // reached on the second ask.
        failNextPageThenScrollAgain(scroll, "mobile/post/user/orders")
        waitFor("the next page") { list.adapter!!.itemCount == 12 }
        // Only positions 10 and 11 are reported, so the two new rows go after the first ten.
        assertEquals(listOf(10, 11), inserted)
    }

    // ------------------------------------------------------------ helpers


    /** Twelve more products: two pages in the Shop tab. */
    private fun twelveMoreProducts() {
        // Ids 104 to 115 and names 4 to 15 follow the seeded products; each has a single colour
        // with a stock of 1.
        for (n in 4..15) server.state.products.add(Product().apply {
            id = 100 + n; name = "محصول $n"; image = "img/product-1.png"; price = 1000 * n; colors = mutableListOf(Colour().apply { color = "آبی"; stock = 1 })
        })
    }

    private fun cartOf(vararg lines: Pair<Int, String>) = ServerCart().apply {
        // Product 2 always gets quantity 2 and any other product gets 1; the colour is taken from
        // the pair.
        lines.forEach { (p, c) -> items.add(CartItem().apply { productId = p; color = c; quantity = if (p == 2) 2 else 1 }) }
    }

    /** [sara] signed in with one book in her cart, the cart open at its review step. */
    private fun cartAtReview(sara: User): ActivityController<Cart> {
        signIn(sara)
        server.state.carts["u:${sara.id}"] = cartOf(3 to "جلد سخت")
        // Taps the next step, the stored address named after the member, and the next step again,
        // leaving the stepper at review.
        return openCart().also { c -> listOf("مرحله بعد", "سارا احمدی", "مرحله بعد").forEach { tap(c.get(), it) } }
    }

    /** A guest with one book in the cart, on the cart's first step. */
    private fun guestCart(): Cart {
        // The guest gets its own session id and its own seeded cart key.
        Preferences().setSessionId(RuntimeEnvironment.getApplication(), "guest-2")
        server.state.carts["s:guest-2"] = cartOf(3 to "جلد سخت")
        return openCart().get()
    }

    /** Starts the app and selects the Shop tab (shown: the seed settings have shop_show). */
    private fun shopTab(): Startup {
        val app = startApp().get()
        app.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navShop
        return app
    }

    /** The cart, from the Shop tab's cart icon, once its items have come. */
    private fun openCart(): ActivityController<Cart> {
        val app = shopTab()
        // The cart icon is the menu item's action view; clicking it starts Cart.
        app.cartMenuItem!!.actionView.performClick()
        val controller = open(app, Cart::class.java)
        // The loading view hides once the cart's items have come, and callers rely on the list
        // being filled from here on.
        waitFor("the cart") { controller.get().findViewById<View>(R.id.cartLoading).visibility == View.GONE }
        return controller
    }

    private fun fillAddress(cart: Activity, name: String) {
        // Six input rows are filled by their titles; the postal code has ten digits and the mobile
        // starts with 09.
        for ((title, value) in listOf("نام و نام خانوادگی" to name, "آدرس" to "تهران، خیابان آزادی، پلاک ۳", "کد پستی" to "1234567890",
                "کد استان" to "021", "تلفن ثابت" to "44445555", "تلفن همراه" to "09121112233"))
            row(cart, title).findViewById<TextView>(R.id.inputItemEditText).text = value
    }

    /** The input row (General.addInputItem / addSpinnerItem) titled [title]. */
    private fun row(activity: Activity, title: String): View =
        descendants(activity.window.decorView).first { it.id == R.id.inputItemTitle && (it as TextView).text.toString() == title }.parent as View

    private fun pick(index: Int) {
        // The latest dialog must be an AlertDialog with a list; performItemClick with a null view
        // still fires the item listener for that index.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        waitFor("the choice") { true }
    }

    /** Opens the screen [from] started; its replies wait for its first frame, as on a device. */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): ActivityController<T> {
        // nextStartedActivity takes the intent off the queue, so each started screen is opened
        // once and the class must match.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // A new latch closes the gate before the build. After 50 ms of looper time, standing for
        // the first frame, it is counted down and the held replies go out.
        server.gate = CountDownLatch(1)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        server.gate.countDown()
        return controller
    }

    /** Clicks the nearest clickable holder of the text [text] under [root]. */
    private fun tap(root: View, text: String) {
        // findText is tried first; failing that, the first TextView whose text equals the given
        // text exactly is used.
        var v = findText(root, text) ?: descendants(root).first { it is TextView && it.text.toString() == text }
        // The climb goes up through parents to the first view with a click listener; past the root
        // the cast to View fails.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        waitFor("the tap") { true }
    }

    /**
     * The activity version starts the same search at the window's decor view.
     */
    private fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)
}
