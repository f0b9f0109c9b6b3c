/*
 * Groups an optional text color, text style and background color, each of which may be null.
 */
package com.brarelia.newsappui.adapters.component

class TextStyle(val color: Int?, val textStyle: Int?, val backgroundColor: Int? = null)
