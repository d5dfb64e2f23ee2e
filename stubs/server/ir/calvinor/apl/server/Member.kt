/*
 * Backend stand-in, what visitors and members send: donations, comments, contact form, payment
 * history, orders list, support tickets and attachments, trip reservation and trip fee.
 */
package ir.calvinor.apl.server

import com.google.gson.JsonParser

private class Paid(val title: String, val amount: Long, val paid: Boolean, val resNum: String, val at: Long)

private fun Backend.onlinePayments(u: User): List<Paid> =
    (state.donations.filter { it.userId == u.id }.map { Paid(state.project(it.projectId)?.title ?: "", it.amount, it.paid, it.resNum, it.at) } +
        state.aids.filter { it.userId == u.id }.map { Paid("پرداخت ماهیانه", it.amount, it.paid, it.resNum, it.at) })
        .sortedByDescending { it.at }

private fun Backend.paidItem(p: Paid) = j("title" to p.title, "transactionId" to p.resNum, "price" to state.money(p.amount),
    "status" to (if (p.paid) 1 else 0), "statusString" to (if (p.paid) "موفق" else "ناموفق"),
    "dateString" to jDay(p.at), "date" to jDateTime(p.at))

private fun Backend.depositsOf(u: User) = state.deposits.filter { it.userId == u.id }.sortedByDescending { it.at }

private fun Backend.depositItem(d: Deposit) = j(
    "transferType" to when (d.transferType) { "card" -> "کارت به کارت"; "account" -> "انتقال به حساب"; else -> "کد USSD" },
    "trackingCode" to d.trackingCode, "price" to state.money(d.amount), "status" to d.status,
    "statusString" to when (d.status) { 1 -> "تایید شده"; 0 -> "رد شده"; else -> "در انتظار بررسی" },
    "dateString" to jDay(d.at), "date" to d.date.ifEmpty { jDate(d.at) })

val ORDER_STATUS = mapOf(0 to "تحویل شده", 1 to "پرداخت شده", 2 to "در حال آماده سازی", 3 to "ارسال شده", 4 to "پرداخت نشده", 5 to "لغو شده")

private fun Backend.orderItem(o: Order) = j("orderId" to o.id.toLong(), "transactionId" to o.resNum,
    "price" to state.money(o.total + o.deliveryFee), "status" to o.status, "statusString" to (ORDER_STATUS[o.status] ?: ""),
    "dateString" to jDay(o.at), "date" to jDateTime(o.at),
    "items" to j("products" to o.items.map { j("name" to it.name, "price" to it.price, "quantity" to it.quantity, "color" to it.color) },
        "delivery" to addressItem(o.address)))

fun addressItem(a: Address) = j("full_name" to a.fullName, "state" to a.state, "city" to a.city, "address" to a.address,
    "postal_code" to a.postalCode, "telephone_code" to a.telephoneCode, "telephone" to a.telephone, "mobile" to a.mobile)

fun Backend.ticketItem(t: Ticket) = j("id" to t.id.toLong(), "subject" to t.subject, "status" to t.status,
    "statusString" to when (t.status) { 1 -> "پاسخ داده شده"; 2 -> "بسته شده"; else -> "در انتظار پاسخ" },
    "dateString" to jDay(t.messages.last().at), "date" to jDateTime(t.messages.first().at),
    "messages" to t.messages.map { m ->
        j("id" to m.id, "writer" to m.writer, "full_name" to m.fullName, "message" to m.message, "date" to jDateTime(m.at),
            "attachs" to m.attachs.map { j("name" to it.name, "link" to it.link) })
    })

private fun Backend.ticketsOf(u: User) = state.tickets.filter { it.userId == u.id }.sortedByDescending { it.messages.last().at }

private fun genderLabel(g: String) = when (g) { "1" -> "مرد"; "2" -> "زن"; else -> "" }
private fun maritalLabel(m: String) = when (m) { "1" -> "مجرد"; "2" -> "متاهل"; else -> "" }

private fun Backend.addComment(list: MutableList<Comment>, c: Call) {
    val error = when {
        c.v("name").isEmpty() || c.v("name").length > 30 -> "نام خود را وارد کنید."
        c.v("email_or_mobile").isEmpty() || c.v("email_or_mobile").length > 100 -> "ایمیل یا تلفن همراه خود را وارد کنید."
        c.v("comment").isEmpty() || c.v("comment").length > 1000 -> "متن نظر را وارد کنید."
        else -> null
    }
    if (error != null) throw fail(error)
    list.add(Comment().apply {
        userId = c.p("users_id").toIntOrNull() ?: 0; name = c.v("name"); contact = c.v("email_or_mobile"); comment = c.v("comment"); at = now()
    })
}

fun Backend.memberRoutes() {
    post("mobile/post/submit/donation", Guard.CSRF) { c ->
        val p = state.project(c.p("projects_id").toIntOrNull() ?: 0)
        val amount = digits(c.p("amount")).toLongOrNull() ?: 0
        when {
            p == null || state.isFinalized(p) -> throw fail("این پروژه حمایت نمی پذیرد.")
            !amountOk(amount) -> throw fail(amountError())
            c.v("email").isNotEmpty() && !c.v("email").contains("@") -> throw fail("ایمیل معتبر نیست.")
        }
        val d = Donation().apply {
            id = state.nextId(); projectId = p!!.id; userId = c.p("users_id").toIntOrNull() ?: 0; fullname = c.v("fullname")
            email = c.v("email"); mobile = digits(c.v("mobile")); this.amount = amount
            anonymous = c.p("anonymous").toBoolean(); anonymousPrice = c.p("anonymous_price").toBoolean()
            anonymousProfile = c.p("anonymous_profile").toBoolean() || anonymous; comment = c.v("comment")
            resNum = newResNum(); at = now()
        }
        state.donations.add(d)
        j("status" to true, "id" to d.id.toString(), "amount" to d.amount.toString())
    }

    post("mobile/post/submit/comment", Guard.CSRF) { c ->
        val p = state.project(c.p("campaigns_id").toIntOrNull() ?: 0) ?: throw fail("پروژه یافت نشد.")
        addComment(p.comments, c)
        j("result" to true, "message" to "نظر شما ثبت شد.")
    }

    post("mobile/post/submit/blog/comment", Guard.CSRF) { c ->
        val p = state.posts.firstOrNull { it.id == c.p("blog_id").toIntOrNull() } ?: throw fail("مطلب یافت نشد.")
        addComment(p.comments, c)
        j("result" to true, "message" to "نظر شما ثبت شد.")
    }

    post("mobile/post/submit/contact", Guard.CSRF) { c ->
        val error = when {
            c.v("name").length !in 3..50 -> "نام و نام خانوادگی را وارد کنید."
            c.v("mobile").isNotEmpty() && !elevenDigits(c.v("mobile")) -> "شماره تلفن همراه معتبر نیست."
            c.v("subject").length !in 3..100 -> "موضوع پیام را وارد کنید."
            c.v("message").isEmpty() || c.v("message").length > 5000 -> "متن پیام را وارد کنید."
            else -> null
        }
        if (error != null) return@post j("result" to false, "message" to error)
        state.contacts.add(ContactMessage().apply {
            userId = c.p("user_id").toIntOrNull() ?: 0; name = c.v("name"); email = c.v("email"); mobile = c.v("mobile")
            subject = c.v("subject"); message = c.v("message"); platform = c.p("platform"); at = now()
        })
        j("result" to true, "message" to "پیام شما ارسال شد.")
    }

    post("mobile/post/user/payments", Guard.MEMBER) { c ->
        val u = c.user
        val online = onlinePayments(u); val deposits = depositsOf(u)
        val paid = online.filter { it.paid }.map { it.at to it.amount } + deposits.filter { it.status == 1 }.map { it.at to it.amount }
        val nowJ = jalali(now())
        val months = (0 until 6).map { i ->
            val k = nowJ[0] * 12 + nowJ[1] - 1 - i
            val count = paid.count { (at, _) -> jalali(at).let { it[0] * 12 + it[1] - 1 } == k }
            j("month" to listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")[k % 12], "count" to count)
        }
        j("donations" to online.page(0).map { paidItem(it) }, "donationsTotal" to online.size,
            "deposits" to deposits.page(0).map { depositItem(it) }, "depositsTotal" to deposits.size,
            "lastPaymentDate" to (paid.maxOfOrNull { it.first }?.let { jDate(it) } ?: "-"),
            "paymentsPrice" to state.money(paid.sumOf { it.second }), "paymentsCount" to paid.size.toString(),
            "lastPayments" to months, "hasDonations" to online.isNotEmpty(), "hasDeposits" to deposits.isNotEmpty())
    }

    post("mobile/post/user/donations", Guard.MEMBER) { c ->
        j("donations" to onlinePayments(c.user).page(c.p("currentPage").toIntOrNull() ?: 0).map { paidItem(it) })
    }

    post("mobile/post/user/deposits", Guard.MEMBER) { c ->
        j("deposits" to depositsOf(c.user).page(c.p("currentPage").toIntOrNull() ?: 0).map { depositItem(it) })
    }

    post("mobile/post/user/orders", Guard.MEMBER) { c ->
        val list = state.orders.filter { it.userId == c.user.id }.sortedByDescending { it.at }
        j("orders" to list.page(c.p("currentPage").toIntOrNull() ?: 0).map { orderItem(it) }, "ordersTotal" to list.size)
    }

    post("mobile/post/user/messages", Guard.MEMBER) { c ->
        val list = ticketsOf(c.user)
        val single = list.filter { it.id == (c.p("ticket_id").toIntOrNull() ?: 0) }
        j("tickets" to list.page(c.p("currentPage").toIntOrNull() ?: 0).map { ticketItem(it) },
            "ticketSingle" to single.map { ticketItem(it) }, "ticketsTotal" to list.size)
    }

    post("mobile/post/upload/file", Guard.MEMBER) { c ->
        val f = c.files["file"] ?: throw fail("فایلی ارسال نشد.")
        val ext = f.name.substringAfterLast('.', "").lowercase()
        if (ext !in listOf("jpg", "jpeg", "png", "gif", "zip", "pdf")) throw fail("این نوع فایل پذیرفته نمی شود.")
        if (f.bytes.size > 10 * 1024 * 1024) throw fail("حجم فایل نباید بیشتر از 10 مگابایت باشد.")
        j("result" to true, "file" to store("ticket-${c.user.id}", f, c.user.id).removePrefix("uploads/"))
    }

    post("mobile/post/submit/message", Guard.MEMBER) { c ->
        val u = c.user
        if (c.v("message").isEmpty() || c.v("message").length > 1000) throw fail("متن پیام را وارد کنید.")
        // attachs comes as the text of a JSON array of file references
        val refs = if (c.v("attachs").isEmpty()) emptyList() else
            try { JsonParser().parse(c.p("attachs")).asJsonArray.map { it.asString } } catch (e: Exception) { throw fail("پیوست نامعتبر است.") }
        val attachs = refs.map { ref ->
            val f = state.files[ref]?.takeIf { it.userId == u.id } ?: throw fail("پیوست یافت نشد.")
            Attach().apply { name = f.name; link = abs("uploads/$ref") }
        }
        val msg = TicketMessage().apply { id = state.nextId(); fullName = u.fullName; message = c.v("message"); at = now(); this.attachs.addAll(attachs) }
        val ticketId = c.p("ticket_id").toIntOrNull() ?: 0
        val t: Ticket
        if (ticketId == 0) {
            if (c.v("subject").isEmpty() || c.v("subject").length > 100) throw fail("موضوع پیام را وارد کنید.")
            t = Ticket().apply { id = state.nextId(); userId = u.id; subject = c.v("subject") }
            state.tickets.add(t)
        } else {
            t = state.tickets.firstOrNull { it.id == ticketId && it.userId == u.id } ?: throw fail("پیام یافت نشد.")
            if (t.status == 2) throw fail("این گفتگو بسته شده است.")
        }
        t.messages.add(msg); t.status = 0
        j("result" to true, "message" to "پیام شما ارسال شد.", "ticket" to ticketItem(t))
    }

    post("mobile/post/submit/event/reserve", Guard.MEMBER) { c ->
        val u = c.user
        val e = state.event(c.p("event_id").toIntOrNull() ?: 0) ?: throw fail("سفر یافت نشد.")
        val error = when {
            now() >= e.departAt -> "مهلت ثبت نام در این سفر به پایان رسیده است."
            u.status == "pending" -> "برای ثبت نام در سفر ابتدا حساب کاربری خود را فعال کنید."
            state.registrations.any { it.eventId == e.id && it.userId == u.id } -> "شما قبلا در این سفر ثبت نام کرده اید."
            e.capacity > 0 && state.registrations.count { it.eventId == e.id } >= e.capacity -> "ظرفیت این سفر تکمیل شده است."
            listOf("name", "family", "father").any { c.v(it).isEmpty() || c.v(it).length > 30 } -> "نام، نام خانوادگی و نام پدر را وارد کنید."
            c.v("gender") !in listOf("1", "2") || c.v("marital") !in listOf("1", "2") -> "جنسیت و وضعیت تاهل را انتخاب کنید."
            !Regex("\\d{10}").matches(digits(c.v("national_code"))) -> "کد ملی معتبر نیست."
            listOf("mobile", "mobile_emergency", "telephone_emergency").any { !elevenDigits(c.v(it)) } -> "شماره های تماس باید ۱۱ رقم باشند."
            c.v("description").length > 1000 -> "توضیحات طولانی است."
            else -> null
        }
        if (error != null) throw fail(error)
        val r = Registration().apply {
            id = state.nextId(); eventId = e.id; userId = u.id; name = c.v("name"); family = c.v("family"); father = c.v("father")
            gender = c.v("gender"); marital = c.v("marital"); nationalCode = digits(c.v("national_code")); mobile = digits(c.v("mobile"))
            mobileEmergency = digits(c.v("mobile_emergency")); telephoneEmergency = digits(c.v("telephone_emergency"))
            description = c.v("description"); paid = e.price == 0L; resNum = newResNum(); at = now()
        }
        state.registrations.add(r)
        j("result" to true, "message" to if (r.paid) "ثبت نام شما انجام شد." else "ثبت نام موقت شما انجام شد. برای قطعی شدن، هزینه سفر را از صفحه اصلی پرداخت کنید.")
    }

    post("mobile/get/event/user", Guard.MEMBER) { c ->
        val r = state.registrations.firstOrNull { it.id == c.p("event_reg_id").toIntOrNull() && it.userId == c.user.id }
        val e = r?.let { state.event(it.eventId) }
        when {
            r == null || e == null -> j("result" to false, "message" to "ثبت نامی با این مشخصات یافت نشد.")
            r.paid -> j("result" to false, "message" to "هزینه این سفر پرداخت شده است.")
            r.depositId != 0 -> j("result" to false, "message" to "فیش واریزی شما ثبت شده و در حال بررسی است.")
            else -> j("result" to true, "pay_type" to e.payType, "deposit_details" to e.depositDetails, "id" to r.id.toString(),
                "price" to e.price.toInt(), "name" to r.name, "family" to r.family, "father" to r.father,
                "gender" to genderLabel(r.gender), "marital" to maritalLabel(r.marital), "national_code" to r.nationalCode,
                "mobile" to r.mobile, "mobile_emergency" to r.mobileEmergency, "telephone_emergency" to r.telephoneEmergency,
                "description" to r.description)
        }
    }

    post("mobile/post/submit/event/pay/deposit", Guard.MEMBER) { c ->
        val r = state.registrations.firstOrNull { it.id == c.p("event_id").toIntOrNull() && it.userId == c.user.id }
            ?: throw fail("ثبت نامی با این مشخصات یافت نشد.")
        val amount = digits(c.p("deposit")).toLongOrNull() ?: 0
        val error = when {
            r.paid || r.depositId != 0 -> "هزینه این سفر قبلا پرداخت یا ثبت شده است."
            amount <= 0 -> "مبلغ واریزی را وارد کنید."
            c.v("tracking_code").isEmpty() || c.v("tracking_code").length > 30 -> "کد پیگیری را وارد کنید."
            !dateOk(c.p("date")) -> "تاریخ واریز معتبر نیست."
            c.p("transfer_type") !in listOf("card", "account") -> "روش واریز را انتخاب کنید."
            else -> null
        }
        if (error != null) throw fail(error)
        val d = Deposit().apply {
            id = state.nextId(); userId = c.user.id; this.amount = amount; trackingCode = c.v("tracking_code")
            date = digits(c.p("date")); transferType = c.p("transfer_type"); purpose = "event"; at = now()
        }
        state.deposits.add(d); r.depositId = d.id
        j("result" to true, "message" to "فیش واریزی شما ثبت شد و پس از بررسی، ثبت نام شما قطعی می شود.")
    }
}

