/*
 * Reads guide XML as a stream of pull-parser events and returns, per wanted channel id, the
 * programmes that overlap a time window. Local variables carry state across events: inProgramme
 * says whether the current programme element is being kept, start and stop hold its parsed times,
 * and textTarget routes text events into the title or description builder. A programme is only
 * added when its closing tag arrives, and every list keeps document order.
 */
package com.example.tvmate.data

import android.util.Xml
import com.example.tvmate.model.Programme
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object EpgParser {

    fun parse(
        input: InputStream,
        wantedChannelIds: Set<String>,
        windowStartMillis: Long,
        windowEndMillis: Long
    ): Map<String, List<Programme>> {
        // The pattern is fourteen digits, a space, then a numeric zone offset. The format is built
        // on each call, so separate parses never share this non-thread-safe object.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val grouped = HashMap<String, MutableList<Programme>>()
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, "UTF-8")

        var inProgramme = false
        var channelId: String? = null
        var start = 0L
        var stop = 0L
        var title: StringBuilder? = null
        var description: StringBuilder? = null
        // Builder of the element whose text is currently being read
        var textTarget: StringBuilder? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel")
                        // When the channel is unwanted, every title, desc and text event until the
                        // closing tag is ignored.
                        inProgramme = channelId != null && channelId in wantedChannelIds
                        if (inProgramme) {
                            // Missing or unparseable times become 0, and a stop of 0 fails the
                            // window test for any positive window start.
                            start = parseTime(dateFormat, parser.getAttributeValue(null, "start"))
                            stop = parseTime(dateFormat, parser.getAttributeValue(null, "stop"))
                            // Clearing the builders stops a previous programme's title or
                            // description from carrying over.
                            title = null
                            description = null
                        }
                    }
                    "title" -> if (inProgramme) {
                        // If a programme has more than one title, each new one replaces the
                        // builder, so only the last is kept.
                        title = StringBuilder()
                        textTarget = title
                    }
                    "desc" -> if (inProgramme) {
                        description = StringBuilder()
                        textTarget = description
                    }
                }
                XmlPullParser.TEXT -> if (inProgramme) {
                    // Text can arrive in several events, so it is appended. Text outside a title
                    // or desc is dropped because textTarget is null there.
                    textTarget?.append(parser.text)
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "programme" -> {
                        val id = channelId
                        val programmeTitle = title?.toString()?.trim()
                        // Overlap test: with a 10:00–20:00 window, a 09:00–10:30 programme is kept
                        // and an 08:00–09:30 one is dropped. A blank title also drops the
                        // programme.
                        if (inProgramme && id != null && !programmeTitle.isNullOrEmpty() && stop >= windowStartMillis && start <= windowEndMillis) {
                            grouped.getOrPut(id) { mutableListOf() }.add(
                                Programme(programmeTitle, start, stop, description?.toString()?.trim()?.takeIf { it.isNotEmpty() })
                            )
                        }
                        inProgramme = false
                        channelId = null
                    }
                    "title", "desc" -> textTarget = null
                }
            }
            event = parser.next()
        }
        return grouped
    }

    private fun parseTime(dateFormat: SimpleDateFormat, raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return try {
            dateFormat.parse(raw)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
}
