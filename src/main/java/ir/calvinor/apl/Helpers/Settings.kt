/*
 * Holds the app settings that Preferences writes as one JSON string and reads back with Gson,
 * including the nested Aid and Messages groups.
 */
package ir.calvinor.apl.Helpers

/**
 * Gson uses these property names as JSON keys, so renaming one leaves the value already stored
 * under the old name unread.
 */
class Settings(var currency: String,
               var contact: ArrayList<Array<String>>,
               var shopShow: Boolean,
               var shopBannerShow: Boolean,
               var eventShow: Boolean,
               var donationMin: Long,
               var donationMax: Long,
               var aid: Aid,
               var messages: Messages) {

    /**
     * With the no-arg constructor, any lateinit property whose key is missing from the JSON stays
     * unset and throws UninitializedPropertyAccessException when read.
     */
    class Aid {
        lateinit var cardNumber: String
        lateinit var accountNumber: String
        lateinit var sheba: String
        lateinit var ussd: String

        constructor()
        constructor(cardNumber: String, accountNumber: String, sheba: String, ussd: String) {
            this.cardNumber = cardNumber
            this.accountNumber = accountNumber
            this.sheba = sheba
            this.ussd = ussd
        }
    }
    /**
     * Every text defaults to "", so a key missing from the stored JSON reads as empty rather than
     * unset.
     */
    class Messages {
        var aid : String = ""
        var aid_online : String = ""
        var card_returned_title : String = ""
        var card_consent_text : String = ""
        var card_price_text : String = ""
        var card_price_value : String = ""
        var event_reserve_note : String = ""
        var event_reserve_description_title: String = ""
        var share_text : String = ""

        constructor()
        /**
         * All nine parameters are Strings, so swapping two arguments still compiles and puts each
         * text into the wrong property.
         */
        constructor(aid: String, aid_online: String, card_returned_title: String, card_consent_text: String, card_price_text: String, card_price_value: String, event_reserve_note: String, event_reserve_description_title: String, share_text: String) {
            this.aid = aid
            this.aid_online = aid_online
            this.card_returned_title = card_returned_title
            this.card_consent_text = card_consent_text
            this.card_price_text = card_price_text
            this.card_price_value = card_price_value
            this.event_reserve_note = event_reserve_note
            this.event_reserve_description_title = event_reserve_description_title
            this.share_text = share_text
        }

    }
}
