/*
 * Converts epoch seconds into Russian-locale date text, millisecond counts into m:ss, second
 * counts into a day/hour/minute phrase, and produces the current Moscow timestamp and a
 * not-yet-expired check. The three top-level SimpleDateFormat objects are shared between calls and
 * keep their state, such as time zone, from one call to the next.
 */
package com.elrinex.parcoin.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val halfOfMinute = 30_000L
/**
 * Pattern gives a two-digit day, the full Russian month name, the year, the word "в", then 24-hour
 * time.
 */
val isoTimeDateFormat = SimpleDateFormat("dd MMMM yyyy в HH:mm", Locale("ru", "RU"))
val dateFormatDots = SimpleDateFormat("dd.MM.yyyy", Locale("ru", "RU"))
val dateFormatDash = SimpleDateFormat("dd-MM-yyyy", Locale("ru", "RU"))

fun secondsToIso(seconds: Long): String {
    // Re-reads the default zone on every call so a changed device zone is picked up; the other two
    // formatters keep the zone that was default when they were created.
    isoTimeDateFormat.timeZone = TimeZone.getDefault()
    // 90 s becomes 90000 ms.
    return isoTimeDateFormat.format(seconds * 1000)
}

fun secondsToDateFormatDots(seconds: Long): String {
    return dateFormatDots.format(seconds * 1000)
}

fun millisecondsToDateFormatDash(millis: Long): String {
    return dateFormatDash.format(millis * 1000)
}

/**
 * Seconds are zero-padded to two digits but minutes are not capped, so 125000 ms gives "2:05" and
 * 3725000 ms gives "62:05".
 */
fun millisecondToMinutesNSecond(millis: Long): String {
    val seconds: String = (millis / 1000 % 60).toString()
    val secondsRes = if (seconds.length != 2) "0$seconds" else seconds
    return "${millis / 1000 / 60}:$secondsRes"
}

/**
 * Traced: 90061 s is 1 day, rest 3661 s, 1 hour, 1 minute, giving "1 день 1 час 1 мин"; days 2..4
 * take дня, 0 or over 4 take дней, hours 21 take час.
 */
fun timeToString(secs: Long): String {
    val dayCount = secs / (24 * 3600)
    val rest = secs % (24 * 3600)
    val hourCount = rest / 3600
    val minuteCount = (rest % 3600) / 60
    val daysStr = when {
        dayCount > 4 || dayCount == 0L -> "$dayCount дней "
        dayCount == 1L -> "$dayCount день "
        else -> "$dayCount дня "
    }
    val hoursStr = when {
        hourCount in 5..20 || hourCount == 0L -> "$hourCount часов "
        hourCount == 1L || hourCount == 21L -> "$hourCount час "
        else -> "$hourCount часа "
    }
    return "$daysStr$hoursStr$minuteCount мин"
}

/**
 * Builds a new formatter on each call with a fixed Moscow zone, so the result does not depend on
 * the device zone; Locale.ROOT keeps the digits ASCII.
 */
fun getCurrentTimestamp(): String {
    val tz: TimeZone = TimeZone.getTimeZone("Europe/Moscow")
    val df: DateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ROOT)

    df.timeZone = tz

    return df.format(Date())
}

/**
 * A timestamp of 0 seconds is always in the past, so it always returns false.
 */
fun timeIsValid(seconds: Long) : Boolean {
    // The time is valid only while it is still in the future; equal counts as expired.
    return System.currentTimeMillis() < seconds * 1000
}
