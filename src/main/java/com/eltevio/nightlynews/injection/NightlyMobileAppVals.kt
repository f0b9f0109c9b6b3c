/*
 * Implements the MobileAppVals interface with no members, using its defaults.
 */
package com.eltevio.nightlynews.injection

import com.brarelia.newsappui.utils.MobileAppVals

class NightlyMobileAppVals : MobileAppVals
