/*
 * Binds HistorialActivity's catalog button: the constructor finds the required ImageView under the
 * source view, which defaults to the window's decor view, and stores it in the activity's field.
 * unbind clears that field and the target reference, and throws if it is called a second time.
 */
package com.calnovel.cliniquevip.Activity.Main.Points;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class HistorialActivity_ViewBinding implements Unbinder {
    private HistorialActivity target;
    public HistorialActivity_ViewBinding(HistorialActivity target) {
        this(target, target.getWindow().getDecorView());
    }
    public HistorialActivity_ViewBinding(HistorialActivity target, View source) {
        this.target = target;
        target._cliniqueCatalogButton = Utils.findRequiredViewAsType(source, R.id.id_clinique_catalog, "field '_cliniqueCatalogButton'", ImageView.class);
    }
    @Override
    public void unbind() {
        HistorialActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target._cliniqueCatalogButton = null;
    }
}
