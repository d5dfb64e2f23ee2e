/*
 * Backend stand-in: the charity site's data (what its database would hold), seeded from
 * seed.json on the class path and grown by what users do through the API.
 * Field names follow seed.json in camel case (Gson maps snake_case onto them).
 */
package ir.calvinor.apl.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

const val DAY = 86_400_000L

/** A record that is paid on the bank's page: donation, order, aid, event registration, card fee. */
interface Payable {
    val id: Int
    var paid: Boolean
    var resNum: String
    var at: Long
}

class User {
    var id = 0; var uniqueId = 0; var name = ""; var family = ""; var mobile = ""; var email = ""
    var gender = ""; var password = ""; var secret = ""; var status = "active"; var role = ""; var rank = 0
    var avatar = ""; var nationalCard = ""; var aidObligation = false; var aidAmount = 0L; var reagentCode = ""
    var cardStatus = "none"; var cardPostBarcode = ""; var returnedReasons = ""; var deleted = false
    var profile = mutableMapOf<String, String>()
    var teams = mutableMapOf<String, Boolean>()
    var addressBook = mutableListOf<Address>()
    var activationCode = ""; var activationSentAt = 0L
    val fullName get() = "$name $family".trim()
}

class Address {
    var fullName = ""; var state = ""; var city = ""; var address = ""; var postalCode = ""
    var telephoneCode = ""; var telephone = ""; var mobile = ""
}

class Comment {
    var userId = 0; var name = ""; var contact = ""; var comment = ""; var reply = ""; var daysAgo = 0.0; var at = 0L
}

class Update { var image = ""; var description = ""; var daysAgo = 0.0; var at = 0L }

class Category { var id = 0; var name = ""; var slug = ""; var image = "" }

class Project {
    var id = 0; var categoryId = 0; var title = ""; var shortDesc = ""; var description = ""; var image = ""
    var images = mutableListOf<String>(); var goal = 0L; var startedDaysAgo = 0.0; var endsInDays = 0.0
    var finalized = false
    var comments = mutableListOf<Comment>(); var updates = mutableListOf<Update>()
    var donors = mutableListOf<Donation>()
    var startAt = 0L; var endAt = 0L
}

class Donation : Payable {
    override var id = 0; var projectId = 0; var userId = 0; var fullname = ""; var email = ""; var mobile = ""
    var amount = 0L; var anonymous = false; var anonymousPrice = false; var anonymousProfile = false
    var comment = ""; var isFund = false; override var paid = false; override var resNum = ""
    var daysAgo = 0.0; override var at = 0L
}

class BlogCategory { var id = 0; var name = ""; var color = "" }

class Post {
    var id = 0; var categoryId = 0; var title = ""; var image = ""; var summary = ""; var author = ""
    var content = ""; var sourceName = ""; var sourceLink = ""; var daysAgo = 0.0; var at = 0L
    var comments = mutableListOf<Comment>()
}

class Page { var id = 0; var title = ""; var content = "" }

class Event {
    var id = 0; var title = ""; var image = ""; var images = mutableListOf<String>(); var price = 0L
    var summary = ""; var description = ""; var state = ""; var city = ""; var moveLocation = ""
    var appliances = mutableListOf<String>(); var appliancesOptional = mutableListOf<String>()
    var opensDaysAgo = 0.0; var departsInDays = 0.0; var periodDays = 1; var capacity = 0
    var payType = "online"; var depositDetails = ""; var updates = mutableListOf<Update>()
    var openAt = 0L; var departAt = 0L
}

class Registration : Payable {
    override var id = 0; var eventId = 0; var userId = 0; var name = ""; var family = ""; var father = ""
    var gender = ""; var marital = ""; var nationalCode = ""; var mobile = ""; var mobileEmergency = ""
    var telephoneEmergency = ""; var description = ""; override var paid = false; override var resNum = ""
    override var at = 0L; var depositId = 0
}

class Colour { var color = ""; var stock = 0 }

class Product {
    var id = 0; var name = ""; var category = ""; var categoryColor = ""; var image = ""
    var images = mutableListOf<String>(); var summary = ""; var description = ""; var weight = 0
    var oldPrice = 0; var price = 0; var colors = mutableListOf<Colour>()
}

class Coupon { var code = ""; var percent = 0; var amount = 0; var minTotal = 0; var states = mutableListOf<String>() }

class StateArea { var name = ""; var delivery = 0; var cities = mutableListOf<String>() }

class FundEntry { var projectId = 0; var amount = 0L; var status = 1; var statusString = ""; var daysAgo = 0.0; var at = 0L }

class Attach { var name = ""; var link = "" }

class TicketMessage {
    var id = 0; var writer = "USER"; var fullName = ""; var message = ""; var daysAgo = 0.0; var at = 0L
    var attachs = mutableListOf<Attach>()
}

class Ticket {
    var id = 0; var userId = 0; var subject = ""; var status = 0; var messages = mutableListOf<TicketMessage>()
}

class Deposit {
    var id = 0; var userId = 0; var mobile = ""; var amount = 0L; var trackingCode = ""; var date = ""
    var transferType = ""; var status = 2; var purpose = "aid"; var daysAgo = 0.0; var at = 0L
}

class AidPayment : Payable {
    override var id = 0; var userId = 0; var mobile = ""; var amount = 0L
    override var paid = false; override var resNum = ""; override var at = 0L
}

class CardPayment : Payable {
    override var id = 0; var userId = 0; var amount = 0L
    override var paid = false; override var resNum = ""; override var at = 0L
}

class CartItem { var productId = 0; var color = ""; var quantity = 0 }

class Cart { var items = mutableListOf<CartItem>(); var coupon = "" }

class OrderItem { var productId = 0; var name = ""; var color = ""; var price = 0; var quantity = 0 }

class Order : Payable {
    override var id = 0; var userId = 0; var cartKey = ""; var items = mutableListOf<OrderItem>()
    var address = Address(); var deliveryFee = 0; var packing = 0; var discount = 0; var total = 0
    var status = 4; override var paid = false; override var resNum = ""; override var at = 0L
}

class ContactMessage {
    var userId = 0; var name = ""; var email = ""; var mobile = ""; var subject = ""; var message = ""
    var platform = ""; var at = 0L
}

class FileRef(val name: String, val type: String, val bytes: ByteArray, val userId: Int)

class Sms(val mobile: String, val text: String) {
    override fun toString() = "SMS to $mobile: $text"
}

/** Everything the site knows; public so that tests can look at it and change it. */
class State {
    var settings = JsonObject()
    var cardPrice = 0L; var packing = 0; var activationWait = 120
    var banners = mutableListOf<JsonObject>()
    var pages = mutableListOf<Page>()
    var categories = mutableListOf<Category>()
    var projects = mutableListOf<Project>()
    var blogCategories = mutableListOf<BlogCategory>()
    var posts = mutableListOf<Post>()
    var events = mutableListOf<Event>()
    var registrations = mutableListOf<Registration>()
    var products = mutableListOf<Product>()
    var coupons = mutableListOf<Coupon>()
    var states = mutableListOf<StateArea>()
    var fundCredit = 0L
    var funds = mutableListOf<FundEntry>()
    var users = mutableListOf<User>()
    var tickets = mutableListOf<Ticket>()
    var deposits = mutableListOf<Deposit>()
    var donations = mutableListOf<Donation>()
    var aids = mutableListOf<AidPayment>()
    var cards = mutableListOf<CardPayment>()
    var orders = mutableListOf<Order>()
    var carts = mutableMapOf<String, Cart>()
    var contacts = mutableListOf<ContactMessage>()
    @Transient var files = mutableMapOf<String, FileRef>()

    private var lastId = 1000
    fun nextId() = ++lastId

    fun user(id: Int) = users.firstOrNull { it.id == id && !it.deleted }
    fun project(id: Int) = projects.firstOrNull { it.id == id }
    fun event(id: Int) = events.firstOrNull { it.id == id }
    fun product(id: Int) = products.firstOrNull { it.id == id }

    /** Finds a member by the name the app signs in with: mobile (any digits) or e-mail. */
    fun findUser(name: String): User? {
        val n = digits(name).trim()
        return users.firstOrNull { !it.deleted && (it.mobile == n || (it.email.isNotEmpty() && it.email.equals(n, true))) }
    }

    fun paidDonations(p: Project) = donations.filter { it.projectId == p.id && it.paid }.sortedByDescending { it.at }
    fun donated(p: Project) = paidDonations(p).sumOf { it.amount }
    fun isFinalized(p: Project) = p.finalized || System.currentTimeMillis() > p.endAt

    fun money(n: Number) = group(n) + "\u2008" + settings.get("currency").asString

    companion object {
        fun load(resource: String = "/seed.json"): State {
            val text = State::class.java.getResourceAsStream(resource)!!.reader(Charsets.UTF_8).readText()
            val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            val s = gson.fromJson(text, State::class.java)
            s.files = mutableMapOf()
            val now = System.currentTimeMillis()
            fun ago(d: Double) = now - (d * DAY).toLong()
            s.projects.forEach { p ->
                p.startAt = ago(p.startedDaysAgo); p.endAt = now + (p.endsInDays * DAY).toLong()
                p.comments.forEach { it.at = ago(it.daysAgo) }; p.updates.forEach { it.at = ago(it.daysAgo) }
                p.donors.forEach { it.projectId = p.id; it.paid = true; it.at = ago(it.daysAgo); it.id = s.nextId(); it.resNum = newResNum(); s.donations.add(it) }
                p.donors.clear()
            }
            s.posts.forEach { p -> p.at = ago(p.daysAgo); p.comments.forEach { it.at = ago(it.daysAgo) } }
            s.events.forEach { e ->
                e.openAt = ago(e.opensDaysAgo); e.departAt = now + (e.departsInDays * DAY).toLong()
                e.updates.forEach { it.at = ago(it.daysAgo) }
            }
            s.funds.forEach { it.at = ago(it.daysAgo) }
            s.deposits.forEach { it.at = ago(it.daysAgo); it.id = s.nextId() }
            s.tickets.forEach { t -> t.messages.forEach { it.at = ago(it.daysAgo) } }
            s.users.forEach { if (it.secret.isEmpty()) it.secret = newSecret() }
            return s
        }
    }
}

// ---------------------------------------------------------------- small shared helpers

private val random = java.security.SecureRandom()

fun newSecret(): String = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
fun newToken(n: Int = 40): String = (1..n).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(62)] }.joinToString("")
fun numericCode(len: Int): String = (1..len).map { ('0' + random.nextInt(10)) }.joinToString("").let { if (it[0] == '0') "1" + it.drop(1) else it }
fun newResNum(): String = numericCode(12)

/** Persian and Arabic digits to ASCII. */
fun digits(s: String): String = s.map { c ->
    when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c }
}.joinToString("")

fun group(n: Number): String = DecimalFormat("#,###", DecimalFormatSymbols(Locale.US)).format(n).replace(",", "،")

private val months = listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

/** Gregorian to Solar Hijri (the usual 33-year arithmetic), as year, month, day. */
fun jalali(ms: Long): IntArray {
    val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).apply { timeInMillis = ms }
    val gy = c.get(Calendar.YEAR); val gm = c.get(Calendar.MONTH) + 1; val gd = c.get(Calendar.DAY_OF_MONTH)
    val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy2 = if (gm > 2) gy + 1 else gy
    var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1]
    var jy = -1595 + 33 * (days / 12053); days %= 12053
    jy += 4 * (days / 1461); days %= 1461
    if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365 }
    val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
    val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
    return intArrayOf(jy, jm, jd)
}

fun jDate(ms: Long) = jalali(ms).let { "%d/%02d/%02d".format(it[0], it[1], it[2]) }
fun jDateTime(ms: Long): String {
    val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).apply { timeInMillis = ms }
    return jDate(ms) + " %02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
}
/** Day and month name, e.g. "12 مهر" (the lists show the number and the word apart). */
fun jDay(ms: Long) = jalali(ms).let { "${it[2]} ${months[it[1] - 1]}" }
