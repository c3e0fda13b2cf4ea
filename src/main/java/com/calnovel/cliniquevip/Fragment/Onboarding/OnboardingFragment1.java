/*
 * Shows the first onboarding page: it inflates its layout, then fills the title and two text lines
 * from string resources parsed as HTML. The title is always set; the two lines are set only when
 * Utils.isEstee() returns false, and otherwise they keep whatever the layout defines. The activity
 * reference is cached in onCreate and read later in addTexts.
 */
package com.calnovel.cliniquevip.Fragment.Onboarding;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.calnovel.cliniquevip.R;
import com.calnovel.cliniquevip.Utils;

public class OnboardingFragment1 extends Fragment {
    /**
     * Set in onCreate, which runs before onViewCreated, so addTexts can read it.
     */
    private Activity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.actitivity_onboarding_screen_1, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ButterKnife.bind(view);
        addTexts(view);
    }

    private void addTexts(View view)
    {
        TextView text_title = view.findViewById(R.id.text_title);
        TextView text_line_1 = view.findViewById(R.id.text_line_1);
        TextView text_line_2 = view.findViewById(R.id.text_line_2);

        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // one-argument form, which is deprecated on newer ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            text_title.setText(Html.fromHtml(activity.getResources().getString(R.string.onboarding_screen_1_title), Html.FROM_HTML_MODE_COMPACT));

            if (!Utils.isEstee())
            {
                text_line_1.setText(Html.fromHtml(activity.getResources().getString(R.string.onboarding_screen_1_text_1), Html.FROM_HTML_MODE_COMPACT));
                text_line_2.setText(Html.fromHtml(activity.getResources().getString(R.string.onboarding_screen_1_text_2), Html.FROM_HTML_MODE_COMPACT));
            }
        }
        else
        {
            text_title.setText(Html.fromHtml(activity.getResources().getString(R.string.onboarding_screen_1_title)));

            if (!Utils.isEstee())
            {
                text_line_1.setText(Html.fromHtml(activity.getResources().getString(R.string.onboarding_screen_1_text_1)));
                text_line_2.setText(Html.fromHtml(activity.getResources().getString(R.string.onboarding_screen_1_text_2)));
            }
        }
    }
}
