package com.brarelia.newsappui.application;

import com.brarelia.newsappcommon.application.NBCApplication;

/**
 * The Application of the phone and tablet apps.
 */
public abstract class NBCMobileApplication extends NBCApplication {
}
