/*
 * Inflates or wraps the login screen layout and holds direct references to its two buttons, two
 * text fields and register text view. Both inflate overloads end in bind, which looks up each
 * child by ID in a fixed order and builds the object only when all five are found. The first
 * missing view stops the lookup, and its resource name is reported in a NullPointerException.
 * getRoot returns the root that bind casts to LinearLayout.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityLoginBinding implements ViewBinding {

    private final LinearLayout rootView;
    public final Button btnLogin;
    public final Button btnPrivacyPolicy;
    public final EditText etPassword;
    public final EditText etUsername;
    public final TextView tvRegister;

    private ActivityLoginBinding(LinearLayout rootView, Button btnLogin, Button btnPrivacyPolicy,
                                 EditText etPassword, EditText etUsername, TextView tvRegister) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnPrivacyPolicy = btnPrivacyPolicy;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.tvRegister = tvRegister;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        // A null parent with false means the view is not attached and gets no layout params from a
        // parent.
        return inflate(inflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false and adding the view by hand keeps the return value the layout's own
        // root, which bind needs; passing true would return the parent instead. The parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View rootView) {
        int id;
        // The loop body runs once; break skips the constructor while id still holds the failing
        // ID, e.g. a missing et_password leaves id as R.id.et_password.
        do {
        id = R.id.btn_login;
        Button btnLogin = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnLogin == null) break;

        id = R.id.btn_privacy_policy;
        Button btnPrivacyPolicy = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnPrivacyPolicy == null) break;

        id = R.id.et_password;
        EditText etPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null) break;

        id = R.id.et_username;
        EditText etUsername = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etUsername == null) break;

        id = R.id.tv_register;
        TextView tvRegister = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvRegister == null) break;

        // A root that is not a LinearLayout throws ClassCastException here.
        return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, btnPrivacyPolicy, etPassword, etUsername, tvRegister);
        } while (false);
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
