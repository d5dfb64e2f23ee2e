/*
 * Models one event, built either from a short list-item form or from a full detail form that adds
 * JSON appliance lists, an update list, images and a nested User state. The class implements
 * Serializable for Java object streams. The two JSONArray fields are transient and go through a
 * custom writeObject/readObject pair as JSON text, written and read back in the same order. Fields
 * that a constructor does not set stay null.
 */
package ir.calvinor.apl.Models

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.ArrayList

import org.json.JSONArray

class Event : Serializable {
    /**
     * Nullable, but both constructors always assign it.
     */
    var active: Boolean? = false
    var id = 0
    lateinit var title: String
    var image: String? = null
    lateinit var price: String
    lateinit var departureDate: String
    lateinit var remain: String
    lateinit var period: String
    var status: String? = null
    var statusColor: String? = null
    var return_date: String? = null
    var move_location: String? = null
    // JSONArray is not Serializable: these two travel as their JSON text (writeObject/readObject).
    @Transient var appliances: JSONArray? = null
    @Transient var appliances_optional: JSONArray? = null
    var state: String? = null
    var city: String? = null
    var summary: String? = null
    var description: String? = null
    /**
     * These three are set only by the full constructor and stay null after the short one.
     */
    var images: ArrayList<String>? = null
    var updates: ArrayList<Update>? = null
    var user: User? = null

    /**
     * Short form for list display: status, summary, description, the appliance arrays, images,
     * updates and user all stay null.
     */
    internal constructor(
            id: Int,
            title: String,
            image: String,
            price: String,
            departureDate: String,
            remain: String,
            period: String,
            active: Boolean
    ) {
        this.id = id
        this.title = title
        this.image = image
        this.price = price
        this.departureDate = departureDate
        this.remain = remain
        this.period = period
        this.active = active
    }

    /**
     * Full detail form; unlike the short form it takes no image, so image stays null here.
     */
    internal constructor(
            id: Int,
            title: String,
            price: String,
            status: String,
            statusColor: String,
            active: Boolean,
            departureDate: String,
            remain: String,
            period: String,
            summary: String,
            description: String,
            returnDate: String,
            moveLocation: String,
            appliances: JSONArray,
            appliancesOptional: JSONArray,
            state: String,
            city: String,
            images: ArrayList<String>?,
            updates: ArrayList<Update>?,
            user: User?
    ) {
        this.id = id
        this.title = title
        this.price = price
        this.active = active
        this.status = status
        this.statusColor = statusColor
        this.departureDate = departureDate
        this.remain = remain
        this.period = period
        return_date = returnDate
        move_location = moveLocation
        this.appliances = appliances
        appliances_optional = appliancesOptional
        this.state = state
        this.city = city
        this.summary = summary
        this.description = description
        this.images = images
        this.updates = updates
        this.user = user
    }

    /**
     * Writes the default fields first, then appliances and appliances_optional as JSON strings,
     * writing null when a field is absent; readObject depends on this exact order.
     */
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeObject(appliances?.toString())
        out.writeObject(appliances_optional?.toString())
    }

    /**
     * Mirrors writeObject: after the default fields it reads two strings in the same order and
     * parses each back into a JSONArray, keeping null where null was written.
     */
    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        appliances = (input.readObject() as String?)?.let { JSONArray(it) }
        appliances_optional = (input.readObject() as String?)?.let { JSONArray(it) }
    }

    /**
     * The constructor parameters shadow the properties of the same name and are copied in by init,
     * so the defaults are false, false and null.
     */
    class User(
            registered: Boolean? = false,
            allow: Boolean? = false,
            error: String? = null
    ) : Serializable {
        var registered: Boolean? = false
        var allow: Boolean? = false
        var error: String? = null

        init {
            this.registered = registered
            this.allow = allow
            this.error = error
        }

    }
}
