/*
 * Backend stand-in, shop: product page, cart (kept per member, or per guest session_id),
 * delivery fees by state, packing, discount coupons and placing the order.
 */
package ir.calvinor.apl.server

import com.google.gson.JsonObject

/** The cart a shop call names: the member's (users_id = encrypted id) or the guest session's. */
private class CartRef(val key: String, val cart: Cart, val user: User?, val session: String)

private fun Backend.cartOf(c: Call, create: Boolean): CartRef? {
    val user = if (c.p("users_id").isEmpty()) null else
        state.user(dec(c.p("users_id"))?.toIntOrNull() ?: throw fail("شناسه کاربر نامعتبر است.", 400))
    var session = c.p("session_id")
    if (user == null && session.isEmpty()) {
        if (!create) return null
        session = newToken(24)
    }
    val key = if (user != null) "u:${user.id}" else "s:$session"
    val cart = state.carts.getOrPut(key) { Cart() }
    // a guest cart joins the member's cart once he is signed in
    if (user != null && session.isNotEmpty()) state.carts.remove("s:$session")?.items?.forEach { add(cart, it.productId, it.color, it.quantity) }
    return CartRef(key, cart, user, session)
}

private fun add(cart: Cart, productId: Int, color: String, quantity: Int) {
    val line = cart.items.firstOrNull { it.productId == productId && it.color == color }
    if (line != null) line.quantity += quantity
    else cart.items.add(CartItem().apply { this.productId = productId; this.color = color; this.quantity = quantity })
}

private fun inCart(cart: Cart?, productId: Int, color: String) =
    cart?.items?.filter { it.productId == productId && it.color == color }?.sumOf { it.quantity } ?: 0

/** The product's colour named by the app ("" when it shows no choice, i.e. a single colour). */
private fun colour(p: Product, name: String) =
    p.colors.firstOrNull { it.color == name } ?: p.colors.singleOrNull()?.takeIf { name.isEmpty() } ?: throw fail("رنگ انتخاب شده موجود نیست.", 422)

private fun Backend.subtotal(cart: Cart) = cart.items.sumOf { (state.product(it.productId)?.price ?: 0) * it.quantity }

/** null when the coupon is good for this cart (and state, when one is chosen), else why not. */
private fun Backend.couponError(code: String, cart: Cart, area: String): String? {
    val k = state.coupons.firstOrNull { it.code.equals(code.trim(), true) } ?: return "کد تخفیف معتبر نیست."
    return when {
        subtotal(cart) < k.minTotal -> "این کد تخفیف برای سبد خرید از ${state.money(k.minTotal)} به بالا است."
        area.isNotEmpty() && k.states.isNotEmpty() && area !in k.states -> "این کد تخفیف برای استان انتخاب شده معتبر نیست."
        else -> null
    }
}

private fun Backend.summary(cart: Cart, area: String = ""): JsonObject {
    if (cart.coupon.isNotEmpty() && couponError(cart.coupon, cart, area) != null) cart.coupon = ""
    val sub = subtotal(cart)
    val k = state.coupons.firstOrNull { it.code == cart.coupon }
    val discount = if (k == null) 0 else minOf(sub, sub * k.percent / 100 + k.amount)
    val packing = if (cart.items.isEmpty()) 0 else state.packing
    return j("delivery" to state.states.associate { it.name to (if (cart.items.isEmpty()) 0 else it.delivery) },
        "packing" to packing, "discount" to discount, "total" to maxOf(0, sub + packing - discount))
}

private fun Backend.items(cart: Cart) = cart.items.mapNotNull { line ->
    state.product(line.productId)?.let { p ->
        j("id" to p.id, "name" to p.name, "image" to abs(p.image), "color" to line.color, "price" to p.price,
            "totalPrice" to p.price * line.quantity, "quantity" to line.quantity,
            "availStocks" to (p.colors.firstOrNull { it.color == line.color }?.stock ?: 0))
    }
}

private fun count(cart: Cart?) = cart?.items?.sumOf { it.quantity } ?: 0

private fun Backend.colours(p: Product, cart: Cart?) =
    p.colors.map { j("color" to it.color, "stock" to maxOf(0, it.stock - inCart(cart, p.id, it.color))) }

fun Backend.shopRoutes() {
    post("mobile/get/product", Guard.NONE) { c ->
        val p = state.product(c.p("product_id").toIntOrNull() ?: 0) ?: throw fail("محصول یافت نشد.", 404)
        val cart = cartOf(c, false)?.cart
        j("id" to p.id, "name" to p.name, "category" to p.category, "category_color" to p.categoryColor,
            "description" to p.description, "summary" to p.summary, "weight" to p.weight, "old_price" to p.oldPrice,
            "new_price" to p.price, "discount" to (if (p.oldPrice > p.price) "${(p.oldPrice - p.price) * 100 / p.oldPrice}%" else ""),
            "images" to (listOf(p.image) + p.images).map { j("url" to abs(it)) }, "colors" to colours(p, cart), "cart_total" to count(cart))
    }

    post("mobile/post/cart/add", Guard.NONE) { c ->
        val p = state.product(c.p("product_id").toIntOrNull() ?: 0) ?: throw fail("محصول یافت نشد.", 404)
        val ref = cartOf(c, true)!!
        val col = colour(p, c.p("color"))
        val quantity = c.p("quantity").toIntOrNull() ?: 0
        if (quantity < 1 || quantity > col.stock - inCart(ref.cart, p.id, col.color)) throw fail("موجودی کافی نیست.", 422)
        add(ref.cart, p.id, col.color, quantity)
        j("colors" to colours(p, ref.cart), "total" to count(ref.cart), "session_id" to ref.session)
    }

    post("mobile/get/cart", Guard.NONE) { c ->
        val ref = cartOf(c, false)
        val cart = ref?.cart ?: Cart()
        j("address_book" to (ref?.user?.addressBook ?: emptyList<Address>()).map { addressItem(it) },
            "states" to state.states.map { s -> j("name" to s.name, "Cities" to s.cities.map { j("name" to it) }) },
            "items" to items(cart), "total" to count(cart), "summary" to summary(cart))
    }

    post("mobile/post/cart/change", Guard.NONE) { c ->
        val cart = cartOf(c, false)?.cart ?: throw fail("سبد خرید یافت نشد.", 404)
        val line = cart.items.firstOrNull { it.productId == c.p("product_id").toIntOrNull() && it.color == c.p("color") }
            ?: throw fail("این کالا در سبد خرید نیست.", 404)
        val stock = state.product(line.productId)?.colors?.firstOrNull { it.color == line.color }?.stock ?: 0
        val quantity = c.p("quantity").toIntOrNull() ?: 0
        if (quantity < 1 || quantity > stock) throw fail("موجودی کافی نیست.", 422)
        line.quantity = quantity
        j("items" to items(cart), "total" to count(cart), "summary" to summary(cart))
    }

    post("mobile/post/cart/delete", Guard.NONE) { c ->
        val cart = cartOf(c, false)?.cart ?: throw fail("سبد خرید یافت نشد.", 404)
        cart.items.removeAll { it.productId == c.p("product_id").toIntOrNull() && it.color == c.p("color") }
        j("items" to items(cart), "total" to count(cart), "summary" to summary(cart))
    }

    post("mobile/post/cart/coupon/check", Guard.NONE) { c ->
        val cart = cartOf(c, false)?.cart ?: Cart()
        j("summary" to summary(cart, c.p("state")))
    }

    post("mobile/post/cart/coupon/apply", Guard.NONE) { c ->
        val cart = cartOf(c, false)?.cart ?: Cart()
        val code = c.p("coupon_code").trim().uppercase()
        val error = if (code.isEmpty()) "کد تخفیف را وارد کنید." else couponError(code, cart, c.p("state"))
        if (error != null) return@post j("result" to false, "message" to error)
        cart.coupon = state.coupons.first { it.code.equals(code, true) }.code
        j("result" to true, "summary" to summary(cart, c.p("state")))
    }

    post("mobile/post/submit/cart", Guard.CSRF) { c ->
        val ref = cartOf(c, false)
        val cart = ref?.cart
        val area = state.states.firstOrNull { it.name == c.p("state") }
        val address = Address().apply {
            fullName = c.v("full_name"); state = c.v("state"); city = c.v("city"); this.address = c.v("address")
            postalCode = c.v("postal_code"); telephoneCode = c.v("telephone_code"); telephone = c.v("telephone"); mobile = c.v("mobile")
        }
        val error = when {
            cart == null || cart.items.isEmpty() -> "سبد خرید شما خالی است."
            area == null || address.city !in area.cities -> "استان و شهر را انتخاب کنید."
            listOf(address.fullName, address.address, address.postalCode, address.telephone, address.telephoneCode).any { it.isEmpty() } -> "مشخصات تحویل را کامل کنید."
            !elevenDigits(address.mobile) -> "شماره تلفن همراه معتبر نیست."
            cart.items.any { line -> line.quantity > (state.product(line.productId)?.colors?.firstOrNull { it.color == line.color }?.stock ?: 0) } -> "موجودی برخی از کالاها کافی نیست."
            else -> null
        }
        if (error != null) throw fail(error)
        val sum = summary(cart!!, area!!.name)
        val order = Order().apply {
            id = state.nextId(); userId = ref!!.user?.id ?: 0; cartKey = ref.key; this.address = address
            items = cart.items.map { line ->
                val p = state.product(line.productId)!!
                OrderItem().apply { productId = p.id; name = p.name; color = line.color; price = p.price; quantity = line.quantity }
            }.toMutableList()
            deliveryFee = area.delivery; packing = sum.get("packing").asInt; discount = sum.get("discount").asInt
            total = sum.get("total").asInt; resNum = newResNum(); at = now()
        }
        state.orders.add(order)
        val u = ref!!.user
        if (u != null && c.p("new_address") == "true" && u.addressBook.none { addressItem(it) == addressItem(address) }) u.addressBook.add(address)
        j("status" to true, "id" to order.id.toString())
    }
}
