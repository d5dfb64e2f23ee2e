/*
 * Keeps app flags, a session id, the global settings and a list of States in the default
 * SharedPreferences. Gson turns the two object values into JSON strings. Each setter takes its own
 * editor and commits one key, and each getter falls back to a default when its key is absent.
 */
package ir.calvinor.apl.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ir.calvinor.apl.Models.States
import ir.calvinor.apl.Calvinor

class Preferences {

    /**
     * Each call returns a new editor, so changes made on it take effect only when that same editor
     * is committed.
     */
    fun getEditor(context: Context): SharedPreferences.Editor {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        return preference.edit()
    }

    fun getPreference(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun setAidOfflineGuide(context: Context, value: Boolean) {
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        getEditor(context).putBoolean("guid_aid_offline", value).commit()
    }

    fun isAidOfflineGuide(context: Context): Boolean {
        return getPreference(context).getBoolean("guid_aid_offline", false)
    }

    fun setReportsEnabled(context: Context, value: Boolean) {
        getEditor(context).putBoolean("reports", value).commit()
    }

    fun isReportsEnabled(context: Context): Boolean {
        // Defaults to true, so reports stay enabled until they are explicitly set to false.
        return getPreference(context).getBoolean("reports", true)
    }

    fun setSessionId(context: Context, value: String) {
        getEditor(context).putString("session_id", value).commit()
    }

    fun getSessionId(context: Context): String {
        // A missing key yields the "" default, so the !! only satisfies the nullable platform
        // return type.
        return getPreference(context).getString("session_id", "")!!
    }

    fun setPrefs(context: Context) {
        // Saves the global Calvinor.settings rather than an argument; getPrefs reads it back as
        // Settings.
        val json = Gson().toJson(Calvinor.settings)
        getEditor(context).putString("prefs", json).commit()
    }

    /**
     * Gson returns null for the "" default, which picks the fallback: blank currency and aid
     * fields, no contacts, all flags false, both donation bounds 0 and default Messages.
     */
    fun getPrefs(context: Context): Settings {
        val json = getPreference(context).getString("prefs", "")!!
        // Nothing stored yet (before the first start has loaded the settings) gives empty settings.
        return Gson().fromJson<Settings>(json, Settings::class.java)
            ?: Settings("", ArrayList(), false, false, false, 0, 0, Settings.Aid("", "", "", ""), Settings.Messages())
    }

    fun setStates(context: Context, states: ArrayList<States>) {
        val json = Gson().toJson(states)
        getEditor(context).putString("states", json).commit()
    }

    fun getStates(context: Context): ArrayList<States> {
        val json = getPreference(context).getString("states", "")!!
        // The anonymous TypeToken keeps the States element type that erasure would drop, so Gson
        // builds States objects rather than generic maps.
        val type = object : TypeToken<ArrayList<States>>() {
        }.type
        // An absent key gives "", which Gson parses to null, so the result is an empty list.
        return Gson().fromJson<ArrayList<States>>(json, type) ?: ArrayList()
    }

}
