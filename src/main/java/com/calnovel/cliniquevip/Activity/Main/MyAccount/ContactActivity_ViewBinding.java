/*
 * Looks up ContactActivity's buttons and its phone TextView by id, stores them in the activity's
 * fields, and clears them again on unbind. The one-argument constructor searches the whole window,
 * so it has to run after setContentView has inflated the layout. The target reference marks the
 * binding as live, so unbind can run only once.
 */
package com.calnovel.cliniquevip.Activity.Main.MyAccount;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calnovel.cliniquevip.R;

public class ContactActivity_ViewBinding implements Unbinder {
    private ContactActivity target;
    public ContactActivity_ViewBinding(ContactActivity target) {
        // The decor view is the window's root, so every id in the content layout can be found
        // under it.
        this(target, target.getWindow().getDecorView());
    }
    public ContactActivity_ViewBinding(ContactActivity target, View source) {
        this.target = target;
        // Each lookup throws if the id is missing or the view is not of the given class; the
        // quoted text names the field in that error message.
        target._emailUsButton = Utils.findRequiredViewAsType(source, R.id.id_email_us, "field '_emailUsButton'", Button.class);
        target._faqButton = Utils.findRequiredViewAsType(source, R.id.id_faq_button, "field '_faqButton'", Button.class);
        target._contactformButton = Utils.findRequiredViewAsType(source, R.id.id_contact_form_button, "field '_contactformButton'", Button.class);
        target.privacyPolicy = Utils.findRequiredViewAsType(source, R.id.id_privacy_policy, "field 'privacyPolicy'", Button.class);
        target.termsConditions = Utils.findRequiredViewAsType(source, R.id.id_terms_conditions, "field 'termsConditions'", Button.class);
        target.telefono_funcion = Utils.findRequiredViewAsType(source, R.id.telefono_funcion, "field 'telefono_funcion'", TextView.class);
    }
    @Override
    public void unbind() {
        ContactActivity target = this.target;
        // A second unbind finds target already null and throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target._emailUsButton = null;
        target._faqButton = null;
        target._contactformButton = null;
        target.privacyPolicy = null;
        target.termsConditions = null;
        target.telefono_funcion = null;
    }
}
