// Stand-in for Splitties' preferences module, which no registry here serves: only the members the
// app calls, over the platform's SharedPreferences.
package splitties.preferences

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KProperty
import splitties.init.appCtx

/** The SharedPreferences file [name] of the app. */
abstract class Preferences(private val name: String) {
    val prefs: SharedPreferences get() = appCtx.getSharedPreferences(name, Context.MODE_PRIVATE)
}

/** A property stored under [key]; [default] is read while none is stored. */
abstract class Pref<T>(private val preferences: Preferences, val key: String, val default: T) {
    protected abstract fun SharedPreferences.read(): T
    protected abstract fun SharedPreferences.Editor.write(value: T)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = preferences.prefs.read()
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
        preferences.prefs.edit().apply { write(value) }.apply()
}

class BoolPref(preferences: Preferences, key: String, default: Boolean) : Pref<Boolean>(preferences, key, default) {
    override fun SharedPreferences.read() = getBoolean(key, default)
    override fun SharedPreferences.Editor.write(value: Boolean) { putBoolean(key, value) }
}

class IntPref(preferences: Preferences, key: String, default: Int) : Pref<Int>(preferences, key, default) {
    override fun SharedPreferences.read() = getInt(key, default)
    override fun SharedPreferences.Editor.write(value: Int) { putInt(key, value) }
}

class StringOrNullPref(preferences: Preferences, key: String, default: String?) : Pref<String?>(preferences, key, default) {
    override fun SharedPreferences.read(): String? = getString(key, default)
    override fun SharedPreferences.Editor.write(value: String?) { putString(key, value) }
}

class StringSetPref(preferences: Preferences, key: String, default: Set<String>) : Pref<Set<String>>(preferences, key, default) {
    override fun SharedPreferences.read(): Set<String> = getStringSet(key, default)?.toSet() ?: default
    override fun SharedPreferences.Editor.write(value: Set<String>) { putStringSet(key, value) }
}
