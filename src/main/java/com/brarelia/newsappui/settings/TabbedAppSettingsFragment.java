/*
 * Extends the general settings with navigation entries for home, history, saved, search and font
 * size. Each entry calls the hosting NBCLeftDrawerActivity. Their listeners are attached directly
 * in findPreferences, after the superclass has loaded the XML and found the base entries. onResume
 * posts a recursive tint of every preference icon. getTitle returns null in place of the
 * "Settings" title.
 */
package com.brarelia.newsappui.settings;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;

import com.brarelia.newsappcommon.image.ImageUtilsKt;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;

public class TabbedAppSettingsFragment extends GeneralSettingsFragment {
    private Preference home;
    private Preference historyPref;
    private Preference saved;
    private Preference search;
    private Preference fontSize;

    /**
     * The host must be an NBCLeftDrawerActivity, or the cast throws a ClassCastException when a
     * navigation entry is clicked.
     */
    protected NBCLeftDrawerActivity getNBCActivity() {
        return (NBCLeftDrawerActivity) getActivity();
    }

    @Override
    protected void findPreferences(String rootKey) {
        super.findPreferences(rootKey);

        home = findPreference(getResources().getString(R.string.pref_key_home));
        historyPref = findPreference(getResources().getString(R.string.pref_key_history));
        saved = findPreference(getResources().getString(R.string.pref_key_saved));
        search = findPreference(getResources().getString(R.string.pref_key_search));
        fontSize = findPreference(getResources().getString(R.string.pref_key_launch_font_sizer));

        // These setup methods do not check for null, so each of the five keys must exist in the
        // loaded preferences, or a NullPointerException is thrown here.
        setupSaved();
        setupHistory();
        setupHome();
        setupSearch();
        setupFontSize();
    }

    @Override
    public void onResume() {
        super.onResume();

        // tint the icons in a post once the view is there
        if (getView() != null) {
            // Posting to the view's queue defers tinting until the work already queued on that
            // view has run.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    tintIcons(getPreferenceScreen());
                }
            });
        }
    }

    /**
     * Walks the tree depth-first, tinting nested groups as well as their children. isAdded guards
     * getResources, because the posted runnable can run after the fragment is detached.
     */
    private void tintIcons(PreferenceGroup preferenceGroup) {
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            final Preference preference = preferenceGroup.getPreference(i);

            if (preference instanceof PreferenceGroup) {
                tintIcons((PreferenceGroup) preference);
            }

            if (isAdded()) {
                ImageUtilsKt.tintDrawable(preference.getIcon(), getResources().getColor(R.color.settings_tint));
            }
        }
    }

    private void setupHistory() {
        historyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Passes a fixed section id string to the activity; returning true stops any
                // intent.
                getNBCActivity().showFrontUserInitiated("XXXhistory");
                return true;
            }
        });
    }

    private void setupSaved() {
        saved.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                getNBCActivity().showFrontUserInitiated("XXXsaved");
                return true;
            }
        });
    }

    private void setupHome() {
        home.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                getNBCActivity().goHome();
                return true;
            }
        });
    }

    private void setupSearch() {
        search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                getNBCActivity().showSearch();
                return true;
            }
        });
    }

    private void setupFontSize() {
        fontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                getNBCActivity().showTextSizer();
                return true;
            }
        });
    }

    @Override
    protected String getTitle() {
        // Null in place of the general "Settings" title.
        return null;
    }
}
