/*
 * Wraps a layout whose root is a lone TextView, so getRoot and text1 return the same view. bind
 * does no child lookup; it only rejects null and casts.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.belvetec.ang.R;

public final class SpinnerItemRoutingBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView text1;

    private SpinnerItemRoutingBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static SpinnerItemRoutingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SpinnerItemRoutingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_item_routing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpinnerItemRoutingBinding bind(View rootView) {
        // No ID lookup exists to catch a null, so it is rejected explicitly.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // text1 is the root itself; a non-TextView root throws ClassCastException.
        TextView text1 = (TextView) rootView;
        return new SpinnerItemRoutingBinding((TextView) rootView, text1);
    }
}
