package com.selderel.y3distribution_sd.fragments;

import android.location.Location;
import android.support.v4.app.Fragment;

import com.androidquery.callback.AjaxStatus;

/**
 * locationCB does nothing here; a fix arrives only where a subclass overrides it.
 */
public class SuperFragment extends Fragment {

    /** Gets the fix of a location request that the fragment started. */
    public void locationCB(String url, Location location, AjaxStatus status) {
    }
}
