/*
 * Reads and writes strings, integers, booleans and integer lists in Android shared preferences,
 * and every write is committed synchronously. The scalar getters and setters all use one named
 * preferences file. saveArray and loadArray use the default preferences instead, so neither group
 * sees the other's keys. A list is stored as a size entry plus one string entry per index, named
 * key_0, key_1 and so on. loadArray must get the same key and size key that saveArray was given.
 */
package com.obrorix.dinle.infrastructure.localstorage

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import androidx.fragment.app.FragmentActivity

object SaveToLocalUtil {

    /**
     * Named file shared by every scalar getter and setter here; changing it leaves values saved
     * earlier behind in the old file.
     */
    private var SHARED_PREFERENCES_NAME = "RunningAssistant.preferences"

    // region [GetString]

    fun GetString(activity: FragmentActivity, key: String): String? {
        val mSharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // An absent key yields an empty string as the default.
        return mSharedPreferences.getString(key, "")
    }

    fun SaveString(activity: Context, key: String, myValue: String) {
        val mSharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val mSharedPreferencesEdit = mSharedPreferences.edit()
        mSharedPreferencesEdit.putString(key, myValue)
        // commit writes on the calling thread and blocks until the write finishes, returning
        // whether it succeeded.
        mSharedPreferencesEdit.commit()
    }

    // endregion

    // region [GetInteger]

    fun GetInteger(activity: FragmentActivity, key: String): Int? {
        val pref = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // An absent key reads as -1, so a stored -1 cannot be told apart from a missing value.
        return pref.getInt(key, -1)
    }

    fun SaveInteger(activity: Context, key: String, myValue: Int?) {
        val pref = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val editor = pref.edit()
        // A null value throws here before anything is put or committed.
        editor.putInt(key, myValue!!)
        editor.commit()
    }

    // endregion

    // region [GetBoolean]

    fun GetBool(activity: FragmentActivity, key: String): Boolean? {
        val mSharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // An absent key reads as false, the same as a stored false.
        return mSharedPreferences.getBoolean(key, false)
    }

    fun GetBool(activity: Application, key: String): Boolean? {
        val mSharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        return mSharedPreferences.getBoolean(key, false)
    }

    fun SetBool(activity: Context, key: String, myValue: Boolean) {
        val mSharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val mSharedPreferencesEdit = mSharedPreferences.edit()
        mSharedPreferencesEdit.putBoolean(key, myValue)
        mSharedPreferencesEdit.commit()
    }

    fun SetBool(activity: Application, key: String, myValue: Boolean) {
        val mSharedPreferences =
            activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val mSharedPreferencesEdit = mSharedPreferences.edit()
        mSharedPreferencesEdit.putBoolean(key, myValue)
        mSharedPreferencesEdit.commit()
    }

    // endregion

    // region [Save And Get Array]

    fun saveArray(
        activity: Context,
        array: ArrayList<Int>,
        key: String,
        keySize: String
    ): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        // Only the size is overwritten; entries past the new size left by an earlier, longer list
        // stay stored, and loadArray ignores them.
        editor.putInt(keySize, array.size)
        for (i in array.indices) {
            editor.remove(key + "_" + i)
            // Each number is stored as its decimal string, e.g. [7, 42] with key ids gives ids_0 =
            // "7" and ids_1 = "42".
            editor.putString(key + "_" + i, array[i].toString())
        }
        return editor.commit()
    }

    fun loadArray(
        activity: Context,
        key: String,
        keySize: String
    ): ArrayList<Int> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // A missing size entry yields 0, so the result is an empty list.
        val size = prefs.getInt(keySize, 0)
        val array = ArrayList<Int>()
        for (i in 0 until size) {
            // Throws if an entry below the stored size is missing or does not parse as an integer.
            array.add(prefs.getString(key + "_" + i, null)!!.toInt())
        }
        return array
    }

    // endregion
}
