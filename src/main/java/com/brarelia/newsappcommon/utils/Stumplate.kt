/*
 * Matches each placeholder lazily, so "{{a}}{{b}}" yields keys a and b, and copies the text
 * between matches unchanged.
 */
package com.brarelia.newsappcommon.utils

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Replaces {{key}} placeholders with the matching values from the map.
 */

private val pattern = Pattern.compile("\\{\\{(.+?)\\}\\}")

fun String.stumplate(vals: Map<String, String>): String {
  val m = pattern.matcher(this)
  val sb = StringBuffer()
  while (m.find()) {
    vals[m.group(1)]?.let {
      // Quoting keeps $ and backslashes in values literal.
      m.appendReplacement(sb, Matcher.quoteReplacement(it))
    } ?: throw MissingDataException("No substituion for ${m.group(1)}")
  }
  m.appendTail(sb)
  return sb.toString()
}
