/*
 * Inflates or wraps the registration screen layout and holds its back image button, register
 * button, three text fields and login text view as fields. Each inflate overload passes the
 * layout's own root to bind. bind checks the six children by ID in declared order and stops at the
 * first null. It then throws a NullPointerException naming that resource, so no binding exists
 * with a missing field.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityRegisterBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageButton btnBack;
    public final Button btnRegister;
    public final EditText etConfirmPassword;
    public final EditText etPassword;
    public final EditText etUsername;
    public final TextView tvLogin;

    private ActivityRegisterBinding(LinearLayout rootView, ImageButton btnBack, Button btnRegister,
                                    EditText etConfirmPassword, EditText etPassword, EditText etUsername, TextView tvLogin) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnRegister = btnRegister;
        this.etConfirmPassword = etConfirmPassword;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.tvLogin = tvLogin;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityRegisterBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the view stays detached and has no parent-derived layout params.
        return inflate(inflater, null, false);
    }

    public static ActivityRegisterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by hand after inflating with false so the root handed to bind
        // is the inflated view, not the parent; parent must be non-null if true.
        View root = inflater.inflate(R.layout.activity_register, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRegisterBinding bind(View rootView) {
        int id;
        // A single-pass loop used as a jump target: break leaves id set to the view that failed,
        // so if btn_register is absent the message names btn_register and later lookups are never
        // made.
        do {
        id = R.id.btn_back;
        ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null) break;

        id = R.id.btn_register;
        Button btnRegister = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnRegister == null) break;

        id = R.id.et_confirm_password;
        EditText etConfirmPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etConfirmPassword == null) break;

        id = R.id.et_password;
        EditText etPassword = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null) break;

        id = R.id.et_username;
        EditText etUsername = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (etUsername == null) break;

        id = R.id.tv_login;
        TextView tvLogin = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvLogin == null) break;

        // The cast fails with ClassCastException if the layout root is not a LinearLayout.
        return new ActivityRegisterBinding((LinearLayout) rootView, btnBack, btnRegister,
            etConfirmPassword, etPassword, etUsername, tvLogin);
        } while (false);
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
