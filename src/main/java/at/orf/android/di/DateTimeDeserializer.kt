/*
 * Converts a JSON string primitive into a Joda DateTime by passing its text to the DateTime
 * constructor.
 */
package at.orf.android.di

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import org.joda.time.DateTime
import java.lang.reflect.Type

class DateTimeDeserializer : JsonDeserializer<DateTime> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime {
        // Elements that are not primitives, such as objects or arrays, throw here.
        val dateTimeAsString = json.asJsonPrimitive.asString
        return DateTime(dateTimeAsString)
    }

}
