package com.brarelia.newsappui.utils

/**
 * Values a mobile app may set beyond ApplicationVals; every one has a default.
 */
interface MobileAppVals
