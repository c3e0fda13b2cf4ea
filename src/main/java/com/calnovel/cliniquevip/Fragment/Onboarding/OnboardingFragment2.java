/*
 * Shows the second onboarding page by inflating a fixed layout with no logic of its own;
 * attachToRoot is false since the fragment manager attaches the view to the container.
 */
package com.calnovel.cliniquevip.Fragment.Onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calnovel.cliniquevip.R;

public class OnboardingFragment2 extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.actitivity_onboarding_screen_2, container, false);
    }
}
