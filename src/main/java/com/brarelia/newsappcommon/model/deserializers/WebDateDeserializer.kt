/*
 * Converts a JSON date value into java.util.Date. A string is read either as a "/Date(ms...)/"
 * form or as an ISO-8601 date-time, and an integer is taken as epoch milliseconds. The string
 * helpers return 0 for text they cannot read, and deserialize turns that 0 into null.
 */
package com.brarelia.newsappcommon.model.deserializers

import android.text.TextUtils
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonTokenId
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.brarelia.newsappcommon.instrumentation.NBCLog
import java.io.IOException
import java.util.Date
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeParseException

class WebDateDeserializer : StdDeserializer<Date>(Date::class.java) {
    @Throws(IOException::class)

    override fun deserialize(jp: JsonParser, ctxt: DeserializationContext): Date? {
        return when (jp.currentTokenId) {
            JsonTokenId.ID_STRING -> {
                val epochMilli = dateStringToEpochMs(jp.text)
                // Because 0 marks unreadable text, a string naming exactly epoch zero also yields
                // null.
                if (epochMilli != 0L) {
                    Date(epochMilli)
                } else {
                    null
                }
            }
            JsonTokenId.ID_NUMBER_INT -> {
                Date(jp.longValue)
            }
            else -> null
        }
    }

    private fun microsoftDateStringToEpochMs(s: String): Long {
        try {
            // For "/Date(1234+0000)/" group 1 is "1234", giving 1234 ms; text without a closing
            // slash does not match and gives 0.
            return Regex("\\/Date\\((-?[0-9]+).*/").find(s)?.groups?.get(1)?.value?.toLong() ?: 0
        } catch (e: NumberFormatException) {
            NBCLog.w("DEBUG", "Failed to parse microsoft date: " + s, e)
            return -1
        }
    }

    private fun iso8601DateStringToEpochMs(s: String): Long {
        if (TextUtils.isEmpty(s)) {
            return 0
        }

        try {
            // ZonedDateTime.parse needs an offset or zone in the text, so a local date-time
            // without one throws DateTimeParseException and yields 0.
            return ZonedDateTime.parse(s).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            NBCLog.w("DEBUG", "Error parsing ISO-8601 date string: " + s, e)
            return 0
        } catch (e: ArithmeticException) {
            NBCLog.w("DEBUG", "Overflow in expressing ISO-8601 date string as long: " + s, e)
            return 0
        }

    }

    private fun dateStringToEpochMs(s: String): Long {
        return if (TextUtils.isEmpty(s)) 0 else if (isMicrosoftDateString(s)) microsoftDateStringToEpochMs(s) else iso8601DateStringToEpochMs(s)
    }

    private fun isMicrosoftDateString(s: String): Boolean {
        return s.startsWith("/Date(")
    }
}
