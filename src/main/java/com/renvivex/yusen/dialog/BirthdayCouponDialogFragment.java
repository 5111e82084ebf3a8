/*
 * Shows a dismiss-only dialog with a number and an optional text, both set through chained setters
 * before the view is built; onCreateView fills the views from those fields and makes the button
 * dismiss.
 */
package com.renvivex.yusen.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.yusen.R;

public class BirthdayCouponDialogFragment extends CBSDialogFragment {

    /**
     * Shown as text; stays 0 if setCount is never called.
     */
    private int count;
    private String content;

    private Button submitView;

    public BirthdayCouponDialogFragment setCount(int count) {
        this.count = count;
        return this;
    }

    public BirthdayCouponDialogFragment setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_birthday_coupon, container, false);
        TextView countView = (TextView) view.findViewById(R.id.count);
        // Concatenating with "" turns the int into text; passing the int alone would make setText
        // treat it as a resource id.
        countView.setText("" + this.count);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        // The literal "null" counts as missing, so only real text makes the content view visible.
        if (content != null && !content.equals("null")) {
            contentView.setText(this.content);
            contentView.setVisibility(View.VISIBLE);
        }
        submitView = (Button) view.findViewById(R.id.submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

}
