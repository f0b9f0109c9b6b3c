/*
 * Pairs each event category with its label in value, which is not the constant's name:
 * ERROR_EVENT_MISSING_STORIES, for example, carries "Error Missing Stories". Code that reports a
 * category should use value.
 */
package com.brarelia.newsappcommon.analyticssupport

/**
 * Google Analytics event categories.
 */
enum class EventCategory constructor(val value: String) {
    KPI_EVENT("KPI"),
    UX_EVENT("UX"),
    ERROR_EVENT("Error"),
    ERROR_EVENT_MISSING_STORIES("Error Missing Stories"),
    STORYLINE_EVENT("Storyline"),
    CAST_BEHAVIOR("Cast Behavior"),
    NOTIFICATION_BEHAVIOR("Notification Behavior"),
    DATABASE_BEHAVIOR("Database Behavior"),
    FEATURE_TABS("Feature Tabs"),
    FEATURE_SECTION_CELL("Feature Section Cell"),
    FEATURE_BACK_BUTTON("Feature Back Button")
}
