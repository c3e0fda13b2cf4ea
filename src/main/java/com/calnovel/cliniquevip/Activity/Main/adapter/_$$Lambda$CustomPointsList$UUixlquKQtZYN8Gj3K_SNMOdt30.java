package com.calnovel.cliniquevip.Activity.Main.adapter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Runnable that keeps the values it is built with and, when run, hands them to
 * _lambda$CargarMembresias$11$CustomPointsList on the held CustomPointsList.
 */
public final class _$$Lambda$CustomPointsList$UUixlquKQtZYN8Gj3K_SNMOdt30 implements Runnable {
    private final CustomPointsList f$0;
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

    public _$$Lambda$CustomPointsList$UUixlquKQtZYN8Gj3K_SNMOdt30(CustomPointsList customPointsList, Drawable drawable, String str, Drawable drawable2, String str2, String str3, TextView textView, Integer num, Integer num2, TextView textView2, Integer num3, ImageView imageView) {
        this.f$0 = customPointsList;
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
    }

    /**
     * Fields are forwarded in declaration order, which has to match the target's parameter list.
     * The fields are final, so repeated runs pass identical values.
     */
    @Override
    public final void run() {
        this.f$0._lambda$CargarMembresias$11$CustomPointsList(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
