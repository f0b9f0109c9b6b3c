/*
 * Wraps a cursor so its rows can be walked with for-loops or map, each step advancing the shared
 * cursor and yielding itself.
 */
package com.brarelia.newsappcommon.sql

import android.database.Cursor

class IterableCursor(cursor: Cursor) : Cursor by cursor, Iterable<Cursor> {
    override fun iterator(): Iterator<Cursor> {
        return object : Iterator<Cursor> {

            /**
             * A cursor starts at -1, so a count of 3 gives three steps.
             */
            override fun hasNext() = position < count - 1

            override fun next(): Cursor {
                if (!this@IterableCursor.moveToNext()) throw IllegalStateException()
                return this@IterableCursor
            }
        }
    }
}
