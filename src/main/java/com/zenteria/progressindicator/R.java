package com.zenteria.progressindicator;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034147;
        public static final int white = 2131034371;
        public static final int coral_blue = 2131034193;
        public static final int dark_blue = 2131034194;
        public static final int light_gray = 2131034249;
        public static final int text_gray = 2131034365;
        public static final int circleProgressIncompleteStartGradient = 2131034165;
        public static final int circleProgressIncompleteEndGradient = 2131034164;
        public static final int circleProgressCompleteStartGradient = 2131034163;
        public static final int circleProgressCompleteEndGradient = 2131034162;

        private color() {}
    }

    public static final class dimen {
        public static final int circleProgressRadius = 2131099734;
        public static final int circleProgressThickness = 2131099735;
        public static final int curvedTextPadding = 2131099762;
        public static final int curvedTextRadius = 2131099763;
        public static final int curvedTextViewTextSize = 2131099764;

        private dimen() {}
    }

    public static final class drawable {
        public static final int circle_progress_background = 2131165290;
        public static final int circle_progress_foreground = 2131165291;
        public static final int cardinal_bird = 2131165288;

        private drawable() {}
    }

    public static final class id {
        public static final int circle_progress_bar = 2131230848;
        public static final int compliance_layout = 2131230861;
        public static final int compliance_observations = 2131230862;
        public static final int compliance_observed_compliance = 2131230863;
        public static final int compliance_total_count = 2131230865;
        public static final int compliance_curved_text = 2131230860;
        public static final int activity_cardinal_bird = 2131230788;
        public static final int compliance_percentage = 2131230864;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427366;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131689503;
        public static final int home_screen_observed_compliance = 2131689624;
        public static final int total_observations = 2131689787;
        public static final int home_screen_observations = 2131689623;
        public static final int content_description = 2131689566;
        public static final int percent_value = 2131689706;
        public static final int curved_text_value = 2131689567;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131755016;

        private style() {}
    }
}
