/*
 * Backend stand-in, public content: home data (both variants), projects, blog, static pages,
 * search, reserve fund, trips, product list, images and uploaded files.
 */
package ir.calvinor.apl.server

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

const val PAGE = 10

fun <T> List<T>.page(p: Int): List<T> = drop(p * PAGE).take(PAGE)

fun now() = System.currentTimeMillis()

// ------------------------------------------------------------ JSON shapes the app reads

fun Backend.projectItem(p: Project): JsonObject {
    val donated = state.donated(p)
    val fin = state.isFinalized(p)
    return j("id" to p.id, "title" to p.title, "image" to abs(p.image), "goal" to state.money(p.goal),
        "donates" to state.money(donated), "totalDonations" to state.paidDonations(p).size.toString(),
        "percentage" to (if (p.goal > 0) donated * 100 / p.goal else 0).toString(),
        "remain" to (if (fin) 0 else (p.endAt - now()) / 1000).toString(), "finalized" to fin)
}

fun commentItem(c: Comment) = j("name" to c.name, "comment" to c.comment, "reply" to c.reply, "date" to jDate(c.at))

fun Backend.donorItem(d: Donation): JsonObject {
    val u = if (d.userId > 0) state.user(d.userId) else null
    val hidden = d.anonymous || d.anonymousProfile
    val name = when {
        d.isFund -> "صندوق ذخیره"
        hidden -> "ناشناس"
        d.fullname.isNotBlank() -> d.fullname
        u != null -> u.fullName
        else -> "حامی"
    }
    val count = if (hidden || d.userId == 0) 1 else state.donations.count { it.paid && it.userId == d.userId }
    return j("campaigns_id" to d.projectId, "user_id" to (if (hidden) 0 else d.userId),
        "avatar" to abs(if (!hidden && u != null && u.avatar.isNotEmpty()) u.avatar else "img/avatar.png"),
        "fullname" to name, "anonymous" to listOf(d.anonymous, d.anonymousPrice, d.anonymousProfile),
        "price" to (if (d.anonymousPrice) "محفوظ" else state.money(d.amount)), "is_fund" to d.isFund,
        "date" to jDate(d.at), "details" to j("donationsCount" to "<font color='#e91e63'>$count</font> حمایت"))
}

fun Backend.postItem(p: Post) = j("id" to p.id, "title" to p.title, "image" to abs(p.image), "summary" to p.summary,
    "author" to p.author, "comments" to p.comments.size.toString(), "date" to jDate(p.at))

fun Backend.productItem(p: Product) = j("id" to p.id, "name" to p.name, "image" to abs(p.image), "price" to p.price)

fun Backend.eventItem(e: Event) = j("id" to e.id, "title" to e.title, "image" to abs(e.image),
    "price" to (if (e.price > 0) state.money(e.price) else "رایگان"), "departure_date" to jDate(e.departAt),
    "remain" to maxOf(0, (e.departAt - now()) / 1000).toString(), "period" to "${e.periodDays} روز", "active" to (now() < e.departAt))

fun updateItem(b: Backend, u: Update) = j("image" to b.abs(u.image), "description" to u.description, "date" to jDate(u.at))

fun Backend.postsSorted() = state.posts.sortedByDescending { it.at }
fun Backend.eventsSorted() = state.events.sortedByDescending { it.departAt }

/** Unpaid trip registrations of a member that still wait for a payment (the home "pay" buttons). */
fun Backend.eventsPay(u: User?) = if (u == null) emptyList() else state.registrations
    .filter { it.userId == u.id && !it.paid && it.depositId == 0 }
    .mapNotNull { r -> state.event(r.eventId)?.let { e -> j("id" to r.id, "title" to e.title, "price" to state.money(e.price)) } }

fun Backend.homeData(u: User?): JsonObject {
    val settings = state.settings.deepCopy().apply { remove("version_update_required"); remove("android_download") }
    val (finalized, active) = state.projects.partition { state.isFinalized(it) }
    return j(
        "status" to j("version_update_required" to enc(requiredVersion.toString()),
            "android_download" to state.settings.get("android_download").asString),
        "banners" to state.banners.map { b -> b.deepCopy().apply { addProperty("image", abs(get("image").asString)) } },
        "pages" to state.pages.map { j("id" to it.id, "title" to it.title) },
        "projects" to j("activeProjects" to active.map { projectItem(it) }, "finalizedProjects" to finalized.map { projectItem(it) }),
        "categories" to state.categories.map { c ->
            j("id" to c.id, "name" to c.name, "slug" to c.slug, "image" to abs(c.image),
                "projects" to active.count { it.categoryId == c.id })
        },
        "blog" to j("posts" to postsSorted().page(0).map { postItem(it) },
            "categories" to state.blogCategories.map { j("id" to it.id, "name" to it.name, "color" to it.color) },
            "postsTotal" to state.posts.size),
        "shop" to j("products" to state.products.page(0).map { productItem(it) }, "productsTotal" to state.products.size),
        "events_pay" to eventsPay(u),
        "settings" to settings)
}

/** The profile the app keeps in plain text (home_data_w2 "account", and login's "account"). */
fun Backend.accountItem(u: User) = j("id" to u.id, "unique_id" to u.uniqueId, "full_name" to u.fullName, "role" to u.role,
    "avatar" to abs(u.avatar.ifEmpty { "img/avatar.png" }), "rank" to u.rank, "card_status" to cardStatusLabel(u.cardStatus),
    "card_post_barcode" to u.cardPostBarcode, "donations" to state.donations.count { it.paid && it.userId == u.id },
    "orders" to state.orders.count { it.userId == u.id }, "messages" to state.tickets.count { it.userId == u.id },
    "status" to u.status, "mobile" to u.mobile, "email" to u.email, "name" to u.name, "family" to u.family,
    "gender" to u.gender, "aid_obligation" to u.aidObligation.toString(), "reagent_code" to u.reagentCode)

fun cardStatusLabel(s: String) = when (s) {
    "queued" -> "در صف صدور"; "issued" -> "صادر شده"; "returned" -> "عودت داده شده"; else -> "درخواست نشده"
}

/** A small solid picture for any seeded image path, its colour taken from the name. */
private fun png(name: String): ByteArray {
    val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
    val rgb = (name.hashCode() and 0x7f7f7f) or 0x303030
    for (x in 0 until 48) for (y in 0 until 48) img.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

// ------------------------------------------------------------ routes

fun Backend.contentRoutes() {
    get("mobile/token") { token() }

    get("mobile/get/home_data_w1/([^/]*)/?([^/]*)") { homeData(null) }

    post("mobile/get/home_data_w2", Guard.CSRF) { c ->
        val (check, u) = checkMember(c, withKey2 = true)
        when (check) {
            Backend.KeyCheck.STALE -> throw unauthenticated()
            Backend.KeyCheck.OK -> homeData(u).apply {
                addProperty("account_deleted", ""); addProperty("account_data", ""); add("account", accountItem(u!!))
            }
            // unknown or deleted member, or a secret that is no longer his: the app signs out
            else -> homeData(null).apply {
                addProperty("account_deleted", enc("true")); addProperty("account_data", ""); add("account", JsonObject())
            }
        }
    }

    get("mobile/get/projects/(\\d+)/?(\\d*)") { c ->
        val list = state.projects.filter { it.categoryId == c.gi(0) && !state.isFinalized(it) }
        j("activeProjects" to list.page(c.gi(1)).map { projectItem(it) }, "activeProjectsTotal" to list.size)
    }

    get("mobile/get/project/(\\d+)") { c ->
        val p = state.project(c.gi(0)) ?: throw fail("پروژه یافت نشد", 404)
        val comments = p.comments.sortedByDescending { it.at }
        val donations = state.paidDonations(p)
        j("project" to projectItem(p).apply {
            addProperty("description", p.description); addProperty("short_desc", p.shortDesc)
            addProperty("enddays", maxOf(1, ((p.endAt - p.startAt) / DAY).toInt()))
        },
            "images" to (listOf(p.image) + p.images).map { j("url" to abs(it)) },
            "comments" to comments.page(0).map { commentItem(it) }, "commentsTotal" to comments.size,
            "donations" to donations.page(0).map { donorItem(it) }, "donationsTotal" to donations.size,
            "updates" to p.updates.sortedBy { it.at }.map { updateItem(this, it) })
    }

    get("mobile/get/comments/(\\d+)/(\\d+)") { c ->
        val p = state.project(c.gi(0)) ?: throw fail("پروژه یافت نشد", 404)
        j("comments" to p.comments.sortedByDescending { it.at }.page(c.gi(1)).map { commentItem(it) })
    }

    get("mobile/get/donations/(\\d+)/(\\d+)") { c ->
        val p = state.project(c.gi(0)) ?: throw fail("پروژه یافت نشد", 404)
        j("donations" to state.paidDonations(p).page(c.gi(1)).map { donorItem(it) })
    }

    get("mobile/get/blog/(\\d+)") { c -> j("blog" to postsSorted().page(c.gi(0)).map { postItem(it) }, "postsTotal" to state.posts.size) }

    get("mobile/get/blog/cat/(\\d+)/(\\d+)") { c ->
        val list = postsSorted().filter { it.categoryId == c.gi(0) }
        j("blog" to list.page(c.gi(1)).map { postItem(it) }, "postsTotal" to list.size)
    }

    get("mobile/get/blog_view/(\\d+)") { c ->
        val p = state.posts.firstOrNull { it.id == c.gi(0) } ?: throw fail("مطلب یافت نشد", 404)
        val cat = state.blogCategories.firstOrNull { it.id == p.categoryId }
        val comments = p.comments.sortedByDescending { it.at }
        j("post" to postItem(p).apply {
            addProperty("comments_total", comments.size)
            add("comments_list", el(comments.page(0).map { commentItem(it) }))
            addProperty("share_link", url + "blog/${p.id}")
            addProperty("category", cat?.name ?: ""); addProperty("category_color", cat?.color ?: "#607D8B")
            addProperty("source_name", p.sourceName); addProperty("source_link", p.sourceLink)
            addProperty("content", p.content)
        })
    }

    get("mobile/get/blog/comments/(\\d+)/(\\d+)") { c ->
        val p = state.posts.firstOrNull { it.id == c.gi(0) } ?: throw fail("مطلب یافت نشد", 404)
        j("comments" to p.comments.sortedByDescending { it.at }.page(c.gi(1)).map { commentItem(it) })
    }

    get("mobile/get/page/(\\d+)") { c ->
        j("content" to (state.pages.firstOrNull { it.id == c.gi(0) } ?: throw fail("صفحه یافت نشد", 404)).content)
    }

    get("mobile/get/global_search/([^/]*)/([^/]*)/(\\d+)") { c ->
        val term = c.g(0).trim()
        val types = c.g(1).split(",")
        fun hit(vararg s: String) = term.isNotEmpty() && s.any { it.contains(term, ignoreCase = true) }
        val results = mutableListOf<JsonObject>()
        if ("PROJECTS" in types) state.projects.filter { hit(it.title, it.shortDesc) }.forEach { p ->
            results.add(j("id" to p.id, "title" to p.title, "category" to (state.categories.firstOrNull { it.id == p.categoryId }?.name ?: ""),
                "image" to abs(p.image), "type" to "PROJECT"))
        }
        if ("BLOG" in types) postsSorted().filter { hit(it.title, it.summary) }.forEach { p ->
            results.add(j("id" to p.id, "title" to p.title, "category" to (state.blogCategories.firstOrNull { it.id == p.categoryId }?.name ?: ""),
                "image" to abs(p.image), "type" to "BLOG"))
        }
        if ("EVENT" in types) eventsSorted().filter { hit(it.title, it.summary) }.forEach { e ->
            results.add(j("id" to e.id, "title" to e.title, "category" to "سفر", "image" to abs(e.image), "type" to "EVENT"))
        }
        j("results" to results.page(c.gi(2)), "resultsTotal" to results.size)
    }

    get("mobile/get/funds/?(\\d*)") { c ->
        val list = state.funds.sortedByDescending { it.at }
        j("funds" to list.page(c.gi(0)).map { f ->
            j("project_id" to f.projectId, "title" to (state.project(f.projectId)?.title ?: ""), "price" to state.money(f.amount),
                "status" to f.status, "statusString" to f.statusString, "dateString" to jDay(f.at), "date" to jDate(f.at))
        }, "fundsTotal" to list.size, "credit" to state.money(state.fundCredit))
    }

    // page 0 names the list "events", later pages "event": both are given
    get("mobile/get/events/(\\d+)") { c ->
        val items = eventsSorted().page(c.gi(0)).map { eventItem(it) }
        j("events" to items, "event" to items, "eventsTotal" to state.events.size)
    }

    get("mobile/get/event/(\\d+)/?(\\d*)") { c ->
        val e = state.event(c.gi(0)) ?: throw fail("سفر یافت نشد", 404)
        val active = now() < e.departAt
        val full = e.capacity > 0 && state.registrations.count { it.eventId == e.id } >= e.capacity
        val (status, color) = when { !active -> "برگزار شده" to "#9E9E9E"; full -> "تکمیل ظرفیت" to "#FF9800"; else -> "در حال ثبت نام" to "#4CAF50" }
        val u = if (c.g(1).isNotEmpty()) state.user(c.gi(1)) else null
        val user = if (u == null) JsonNull.INSTANCE else {
            val registered = state.registrations.any { it.eventId == e.id && it.userId == u.id }
            val error = when {
                registered -> ""
                u.status == "pending" -> "برای ثبت نام در سفر ابتدا حساب کاربری خود را فعال کنید."
                full -> "ظرفیت این سفر تکمیل شده است."
                else -> ""
            }
            j("registered" to registered, "allow" to error.isEmpty(), "error" to error)
        }
        j("event" to eventItem(e).apply {
            addProperty("status", status); addProperty("statusColor", color)
            addProperty("return_date", jDate(e.departAt + (e.periodDays - 1) * DAY))
            addProperty("move_location", e.moveLocation)
            add("appliances", el(e.appliances)); add("appliances_optional", el(e.appliancesOptional))
            addProperty("state", e.state); addProperty("city", e.city)
            addProperty("summary", e.summary); addProperty("description", e.description)
            addProperty("end_days", maxOf(1, ((e.departAt - e.openAt) / DAY).toInt()))
        },
            "images" to (listOf(e.image) + e.images).map { j("url" to abs(it)) },
            "updates" to e.updates.sortedBy { it.at }.map { updateItem(this, it) },
            "user" to user)
    }

    // products are listed under "activeProjects", as the shop screen reads them
    get("mobile/get/products/(\\d+)") { c ->
        j("activeProjects" to state.products.page(c.gi(0)).map { productItem(it) }, "productsTotal" to state.products.size)
    }

    get("img/(.+)") { c -> Reply(200, "image/png", png(c.g(0))) }

    get("uploads/(.+)") { c ->
        val f = state.files[c.g(0)] ?: throw fail("فایل یافت نشد", 404)
        Reply(200, f.type, f.bytes)
    }
}
