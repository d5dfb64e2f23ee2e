/*
 * Backend stand-in, the bank pages the app opens in a browser (donation, order, aid, trip fee,
 * sponsor card fee). No bank here: each page says the payment was not made and links back to the
 * app with calvinor://{mode}/0/...; Backend.markPaid (a test's own call) is the only way to pay.
 */
package ir.calvinor.apl.server

fun Backend.payable(mode: String, id: Int): Payable? = when (mode) {
    "donation" -> state.donations.firstOrNull { it.id == id }
    "order" -> state.orders.firstOrNull { it.id == id }
    "aid" -> state.aids.firstOrNull { it.id == id }
    "event" -> state.registrations.firstOrNull { it.id == id }
    "card" -> state.cards.firstOrNull { it.id == id }
    else -> null
}

fun Backend.amountOf(mode: String, p: Payable): Long = when (p) {
    is Donation -> p.amount
    is Order -> (p.total + p.deliveryFee).toLong()
    is AidPayment -> p.amount
    is Registration -> state.event(p.eventId)?.price ?: 0
    is CardPayment -> p.amount
    else -> throw IllegalArgumentException(mode)
}

/** What a confirmed payment changes besides its own record. */
fun Backend.paidEffects(mode: String, p: Payable) {
    when (p) {
        is CardPayment -> state.user(p.userId)?.apply { cardStatus = "queued"; returnedReasons = "" }
        is Order -> {
            p.status = 1
            p.items.forEach { line -> state.product(line.productId)?.colors?.firstOrNull { it.color == line.color }?.let { it.stock = maxOf(0, it.stock - line.quantity) } }
            state.carts.remove(p.cartKey)
        }
        else -> {}
    }
}

private fun Backend.bankPage(mode: String, id: Int): Reply {
    val p = payable(mode, id) ?: throw fail("پرداخت یافت نشد.", 404)
    val link = returnLink(mode, id)
    val text = if (p.paid) "این پرداخت قبلا انجام شده است." else "درگاه بانک در دسترس نیست؛ پرداخت انجام نشد."
    val html = """<!DOCTYPE html><html dir="rtl"><head><meta charset="utf-8"><title>پرداخت</title></head><body>
        |<p>$text</p><p>مبلغ: ${state.money(amountOf(mode, p))}</p>
        |<a id="return" href="$link">بازگشت به برنامه</a><script>location.href = document.getElementById('return').href;</script>
        |</body></html>""".trimMargin()
    return Reply(200, "text/html; charset=utf-8", html.toByteArray())
}

fun Backend.paymentRoutes() {
    get("mobile/donation/(\\d+)/(\\d+)") { c -> bankPage("donation", c.gi(1)) }
    get("mobile/order/(\\d+)") { c -> bankPage("order", c.gi(0)) }
    get("mobile/aid/(\\d+)") { c -> bankPage("aid", c.gi(0)) }
    get("mobile/event/(\\d+)") { c -> bankPage("event", c.gi(0)) }
    get("mobile/card/(\\d+)") { c -> bankPage("card", c.gi(0)) }
}
