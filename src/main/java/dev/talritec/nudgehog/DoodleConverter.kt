/*
 * Lets Room store a Doodle in a single column by converting it to and from JSON text with Gson.
 */
package dev.talritec.nudgehog

import androidx.room.TypeConverter
import com.google.gson.Gson

class DoodleConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromDoodle(doodle: Doodle?): String {
        return gson.toJson(doodle)
    }

    @TypeConverter
    fun toDoodle(json: String): Doodle {
        return gson.fromJson(json, Doodle::class.java)
    }
}
