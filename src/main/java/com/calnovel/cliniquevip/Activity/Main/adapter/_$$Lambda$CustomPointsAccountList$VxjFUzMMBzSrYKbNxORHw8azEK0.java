package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Runnable that keeps the values it is built with and, when run, hands them to
 * _lambda$CargarMembresias$7$CustomPointsAccountList. It takes one more trailing TextView than the
 * other CustomPointsAccountList runnables.
 */
public final class _$$Lambda$CustomPointsAccountList$VxjFUzMMBzSrYKbNxORHw8azEK0 implements Runnable {
    private final CustomPointsAccountList f$0;
    private final Drawable f$1;
    private final String f$2;
    private final Drawable f$3;
    private final String f$4;
    private final String f$5;
    private final TextView f$6;
    private final Integer f$7;
    private final Integer f$8;
    private final TextView f$9;
    private final Integer f$10;
    private final ImageView f$11;
    private final TextView f$12;

    public _$$Lambda$CustomPointsAccountList$VxjFUzMMBzSrYKbNxORHw8azEK0(CustomPointsAccountList customPointsAccountList, Drawable drawable, String str, Drawable drawable2, String str2, String str3, TextView textView, Integer num, Integer num2, TextView textView2, Integer num3, ImageView imageView, TextView textView3) {
        this.f$0 = customPointsAccountList;
        this.f$1 = drawable;
        this.f$2 = str;
        this.f$3 = drawable2;
        this.f$4 = str2;
        this.f$5 = str3;
        this.f$6 = textView;
        this.f$7 = num;
        this.f$8 = num2;
        this.f$9 = textView2;
        this.f$10 = num3;
        this.f$11 = imageView;
        this.f$12 = textView3;
    }

    /**
     * Fields are forwarded in declaration order, with the extra TextView last. That order has to
     * match the target's parameter list, and since the fields are final every run repeats the same
     * call.
     */
    @Override
    public final void run() {
        this.f$0._lambda$CargarMembresias$7$CustomPointsAccountList(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
