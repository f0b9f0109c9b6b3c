package com.brarelia.newsappcommon.sql

/**
 * Makes a search text safe to put inside a LIKE '%...%' pattern: LIKE's own wildcards are
 * dropped, and white space is trimmed and collapsed.
 */
fun sanitizeQueryForDB(query: String): String =
        query.replace(Regex("[%_]"), "").trim().replace(Regex("\\s+"), " ")
