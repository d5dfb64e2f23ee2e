/*
 * Backend stand-in, membership: sign in, register, SMS activation, forgotten and changed
 * passwords, profile photo and national card uploads, sponsor card, monthly aid and deposits.
 */
package ir.calvinor.apl.server

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

val TEAMS = listOf("research", "public_relations", "religious", "developmental", "graphics", "veterinary", "ladies", "children", "legal", "documentation")
val CARD_FIELDS = listOf("state", "city", "national_code", "postal_code", "address", "martial", "education_level",
    "field_study", "job", "telphone_code", "telphone", "website", "instagram", "other", "cooperation")

fun mobileOk(s: String) = Regex("09\\d{9}").matches(digits(s))
fun elevenDigits(s: String) = Regex("\\d{11}").matches(digits(s))
fun dateOk(s: String) = Regex("\\d{4}/\\d{1,2}/\\d{1,2}").matches(digits(s))
/** A spinner the user never touched is sent as the text "null". */
fun Call.v(k: String) = p(k).let { if (it == "null") "" else it.trim() }

fun Backend.amountOk(n: Long) = n >= state.settings.get("donation_min").asLong && n <= state.settings.get("donation_max").asLong
fun Backend.amountError() = "مبلغ باید بین ${state.money(state.settings.get("donation_min").asLong)} و ${state.money(state.settings.get("donation_max").asLong)} باشد."

/** Login and registration reply: profile fields encrypted, the secret to store, the plain account. */
fun Backend.signedIn(u: User, message: String) = j("result" to true, "message" to message,
    "id" to enc(u.id.toString()), "unique_id" to enc(u.uniqueId.toString()), "mobile" to enc(u.mobile),
    "name" to enc(u.name), "family" to enc(u.family), "aid_obligation" to enc(u.aidObligation.toString()),
    "reagent_code" to enc(u.reagentCode), "has_card" to enc((u.cardStatus == "issued").toString()),
    "email" to (if (u.email.isEmpty()) "" else enc(u.email)), "gender" to (if (u.gender.isEmpty()) "" else enc(u.gender)),
    "password" to issuedSecret(u), "account" to accountItem(u))

fun Backend.sendActivation(u: User) {
    u.activationCode = numericCode(5)
    u.activationSentAt = now()
    sms(u.mobile, "<#> کد فعال سازی حساب شما: ${u.activationCode}")
}

/** Stores an upload under uploads/, cropping images when a crop box is given. */
fun Backend.store(prefix: String, up: Upload, userId: Int, crop: List<Float?>? = null): String {
    var bytes = up.bytes; var type = up.type; var ext = up.name.substringAfterLast('.', "bin").lowercase()
    if (crop != null) {
        val img = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null }
        if (img != null) {
            val x = (crop[0] ?: 0f).toInt().coerceIn(0, img.width - 1); val y = (crop[1] ?: 0f).toInt().coerceIn(0, img.height - 1)
            val w = (crop[2] ?: 0f).toInt().coerceAtMost(img.width - x); val h = (crop[3] ?: 0f).toInt().coerceAtMost(img.height - y)
            val part = if (w > 0 && h > 0) img.getSubimage(x, y, w, h) else img
            bytes = ByteArrayOutputStream().also { ImageIO.write(part, "png", it) }.toByteArray(); type = "image/png"; ext = "png"
        }
    }
    val key = "$prefix-${state.nextId()}.$ext"
    state.files[key] = FileRef(up.name, type, bytes, userId)
    return "uploads/$key"
}

fun Backend.accountRoutes() {
    post("mobile/post/login", Guard.CSRF) { c ->
        val u = state.findUser(c.p("emailOrMobile"))
        if (u == null || u.password != c.p("password")) j("result" to false, "message" to "ایمیل / تلفن همراه یا رمز عبور اشتباه است.")
        else signedIn(u, "${u.name} عزیز، خوش آمدید.")
    }

    post("mobile/post/register", Guard.CSRF) { c ->
        val mobile = digits(c.p("mobile").trim()); val email = c.p("email").trim()
        val error = when {
            c.v("name").length !in 2..30 || c.v("family").length !in 2..30 -> "نام و نام خانوادگی باید بین ۲ تا ۳۰ حرف باشد."
            !mobileOk(mobile) -> "شماره تلفن همراه معتبر نیست."
            state.findUser(mobile) != null -> "این شماره تلفن همراه قبلا ثبت شده است."
            email.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "ایمیل معتبر نیست."
            email.isNotEmpty() && state.findUser(email) != null -> "این ایمیل قبلا ثبت شده است."
            c.p("password").length !in 6..30 -> "رمز عبور باید بین ۶ تا ۳۰ حرف باشد."
            else -> null
        }
        if (error != null) return@post j("result" to false, "message" to error)
        val u = User().apply {
            id = (state.users.maxOfOrNull { it.id } ?: 0) + 1; uniqueId = 10000 + id
            name = c.v("name"); family = c.v("family"); this.mobile = mobile; this.email = email
            password = c.p("password"); secret = newSecret(); status = "pending"; role = "عضو"
            reagentCode = "N$uniqueId"
        }
        state.users.add(u)
        sendActivation(u)
        signedIn(u, "ثبت نام شما انجام شد. کد فعال سازی برای شما پیامک شد.")
    }

    post("mobile/post/send_activation_code", Guard.MEMBER) { c ->
        val u = c.user
        if (u.status != "pending") return@post j("result" to false, "message" to "حساب شما قبلا فعال شده است.")
        val waited = (now() - u.activationSentAt) / 1000
        val remained = if (waited < state.activationWait) state.activationWait - waited
            else { sendActivation(u); state.activationWait.toLong() }
        j("result" to true, "message" to "کد فعال سازی ارسال شد.", "remained" to enc(remained.toString()))
    }

    post("mobile/post/activation_mobile", Guard.MEMBER) { c ->
        val u = c.user
        when {
            u.status != "pending" -> j("result" to false, "message" to "حساب شما قبلا فعال شده است.")
            u.activationCode.isEmpty() || digits(c.p("activation_code").trim()) != u.activationCode ->
                j("result" to false, "message" to "کد فعال سازی صحیح نیست.")
            else -> { u.status = "active"; u.activationCode = ""; j("result" to true, "message" to "حساب کاربری شما فعال شد.") }
        }
    }

    post("mobile/post/forgot_password", Guard.CSRF) { c ->
        val u = state.findUser(c.p("emailOrMobile")) ?: return@post j("result" to false, "message" to "کاربری با این مشخصات یافت نشد.")
        u.password = numericCode(6); u.secret = newSecret()
        sms(u.mobile, "<#> رمز عبور جدید شما: ${u.password}")
        j("result" to true, "message" to "رمز عبور جدید به تلفن همراه شما پیامک شد.")
    }

    post("mobile/post/user/change/password", Guard.MEMBER) { c ->
        if (c.p("password").length !in 6..30) return@post j("result" to false, "message" to "رمز عبور باید بین ۶ تا ۳۰ حرف باشد.")
        c.user.password = c.p("password"); c.user.secret = newSecret()
        j("result" to true, "message" to "رمز عبور شما تغییر کرد.", "password" to issuedSecret(c.user))
    }

    post("mobile/post/upload/avatar", Guard.CSRF) { c ->
        val u = state.user(c.p("users_id").toIntOrNull() ?: 0)
        val image = c.files["image"]
        if (u == null || image == null) return@post j("result" to false, "message" to "تصویر ارسال نشد.")
        u.avatar = store("avatar-${u.id}", image, u.id, listOf("x", "y", "width", "height").map { c.p(it).toFloatOrNull() })
        j("result" to true, "avatar" to abs(u.avatar))
    }

    post("mobile/post/upload/national_card", Guard.CSRF) { c ->
        val u = state.user(c.p("users_id").toIntOrNull() ?: 0)
        val image = c.files["image"]
        if (u == null || image == null) return@post j("result" to false, "message" to "تصویر ارسال نشد.")
        u.nationalCard = store("card-${u.id}", image, u.id)
        j("result" to true, "national_card" to abs(u.nationalCard))
    }

    post("mobile/post/check_sponsor_card", Guard.MEMBER) { c ->
        if (c.user.status == "pending") j("result" to false, "error" to "برای درخواست کارت حامی ابتدا حساب کاربری خود را فعال کنید.")
        else j("result" to true)
    }

    post("mobile/post/user_data", Guard.MEMBER) { c ->
        val u = c.user
        val edit = u.cardStatus in listOf("", "none", "returned")
        fun f(v: Any) = listOf(v, edit)
        val data = j("result" to true, "card_status" to u.cardStatus,
            "avatar" to f(u.avatar.isNotEmpty()), "national_card" to f(u.nationalCard.isNotEmpty()),
            "avatar_path" to abs(u.avatar), "national_card_path" to abs(u.nationalCard),
            "name" to f(u.name), "family" to f(u.family), "gender" to f(u.gender),
            "teams" to f(TEAMS.associateWith { u.teams[it] ?: false }), "aid_amount" to f(u.aidAmount.toString()),
            "states" to state.states.map { s -> j("name" to s.name, "Cities" to s.cities.map { j("name" to it) }) },
            "returned_reasons" to u.returnedReasons)
        CARD_FIELDS.forEach { k -> data.add(k, el(f(u.profile[k] ?: if (k == "martial" || k == "education_level") "0" else ""))) }
        data
    }

    post("mobile/post/submit/card", Guard.MEMBER) { c ->
        val u = c.user
        if (u.cardStatus !in listOf("", "none", "returned")) return@post j("result" to false, "message" to "درخواست کارت شما در حال بررسی است و قابل تغییر نیست.")
        if (c.v("name").isNotEmpty()) u.name = c.v("name")
        if (c.v("family").isNotEmpty()) u.family = c.v("family")
        u.gender = c.v("gender")
        CARD_FIELDS.forEach { u.profile[it] = c.v(it) }
        TEAMS.forEach { u.teams[it] = c.p(it).toBoolean() }
        u.aidAmount = digits(c.p("aid_amount")).filter { it.isDigit() }.toLongOrNull() ?: 0
        if (c.p("action") != "pay") return@post j("result" to true, "message" to "اطلاعات شما ذخیره شد.")
        val error = when {
            u.avatar.isEmpty() || u.nationalCard.isEmpty() -> "تصویر پرسنلی و تصویر کارت ملی را ارسال کنید."
            u.name.isEmpty() || u.family.isEmpty() -> "نام و نام خانوادگی را وارد کنید."
            u.gender !in listOf("1", "2") -> "جنسیت را انتخاب کنید."
            u.profile["state"].isNullOrEmpty() || u.profile["city"].isNullOrEmpty() -> "استان و شهر را انتخاب کنید."
            !Regex("\\d{10}").matches(digits(u.profile["national_code"] ?: "")) -> "کد ملی معتبر نیست."
            u.profile["address"].isNullOrEmpty() || u.profile["postal_code"].isNullOrEmpty() -> "نشانی و کد پستی را وارد کنید."
            !amountOk(u.aidAmount) -> amountError()
            else -> null
        }
        if (error != null) return@post j("result" to false, "message" to error)
        if (u.cardStatus == "returned") {
            u.cardStatus = "queued"; u.returnedReasons = ""
            return@post j("result" to true, "message" to "درخواست شما دوباره ثبت شد.")
        }
        val pay = CardPayment().apply { id = state.nextId(); userId = u.id; amount = state.cardPrice; resNum = newResNum(); at = now() }
        state.cards.add(pay)
        j("result" to true, "message" to "درخواست شما ثبت شد.", "id" to pay.id.toString())
    }

    post("mobile/post/check_aid", Guard.MEMBER) { c ->
        j("result" to true, "obligation" to c.user.aidObligation, "amount" to c.user.aidAmount.toInt())
    }

    post("mobile/post/submit/aid", Guard.CSRF) { c ->
        val amount = digits(c.p("amount")).toLongOrNull() ?: 0
        val u = if (c.has("username")) member(c) else null
        val pay = c.p("action") == "pay" || u == null
        if (u == null && !mobileOk(c.p("mobile"))) throw fail("شماره تلفن همراه معتبر نیست.")
        if (u != null && !pay) {
            val obligation = c.p("obligation").toBoolean()
            if (obligation && !amountOk(amount)) throw fail(amountError())
            u.aidObligation = obligation
            if (obligation) u.aidAmount = amount
            return@post j("result" to true, "message" to "تغییرات ذخیره شد.")
        }
        if (!amountOk(amount)) throw fail(amountError())
        if (u != null) {
            u.aidObligation = c.p("obligation").toBoolean()
            if (u.aidObligation) u.aidAmount = amount
        }
        val aid = AidPayment().apply { id = state.nextId(); userId = u?.id ?: 0; mobile = digits(c.p("mobile")); this.amount = amount; resNum = newResNum(); at = now() }
        state.aids.add(aid)
        j("result" to true, "id" to aid.id.toString())
    }

    post("mobile/post/submit/deposit", Guard.CSRF) { c ->
        val u = if (c.has("username")) member(c) else null
        val amount = digits(c.p("deposit")).toLongOrNull() ?: 0
        val error = when {
            u == null && !mobileOk(c.p("mobile")) -> "شماره تلفن همراه معتبر نیست."
            !amountOk(amount) -> amountError()
            c.v("tracking_code").isEmpty() || c.v("tracking_code").length > 30 -> "کد پیگیری را وارد کنید."
            !dateOk(c.p("date")) -> "تاریخ واریز معتبر نیست."
            c.p("transfer_type") !in listOf("card", "account", "ussd") -> "روش واریز را انتخاب کنید."
            else -> null
        }
        if (error != null) throw fail(error)
        state.deposits.add(Deposit().apply {
            id = state.nextId(); userId = u?.id ?: 0; mobile = digits(c.p("mobile")); this.amount = amount
            trackingCode = c.v("tracking_code"); date = digits(c.p("date")); transferType = c.p("transfer_type"); at = now()
        })
        j("result" to true, "message" to "اطلاعات واریز شما ثبت شد و پس از بررسی تایید می شود.")
    }
}
