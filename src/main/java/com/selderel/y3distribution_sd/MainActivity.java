package com.selderel.y3distribution_sd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selderel.y3distribution_sd.fragments.consumer.ConsumerEditFragment;
import com.selderel.y3distribution_sd.fragments.consumer.ConsumerViewFragment;

/**
 * Shows the "CONSUMER" extra in the view screen and, for ACTION_EDIT, the edit screen over it.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the screens itself; adding them again would
        // stack duplicates.
        if (savedInstanceState != null) {
            return;
        }
        // One Bundle for both screens, so the edit writes into the consumer that the view shows.
        Bundle args = getIntent().getExtras();
        ConsumerViewFragment view = new ConsumerViewFragment();
        view.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, view).commit();
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            ConsumerEditFragment edit = new ConsumerEditFragment();
            edit.setArguments(args);
            // On the back stack, so Back, or a pop after saving, returns to the view screen.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, edit)
                    .addToBackStack(null).commit();
        }
    }
}
