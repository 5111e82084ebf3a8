/*
 * Shows a one-button dialog with an optional message set through setContent; onCreateView inflates
 * the layout, shows the message when present and makes the button dismiss the dialog.
 */
package com.renvivex.yusen.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.yusen.R;

/**
 * 生日确认框
 */
public class BirthdayDialogFragment extends CBSDialogFragment {

    private String content;

    private Button submitView;

    /**
     * Chainable; must run before onCreateView, which is where the field is read.
     */
    public BirthdayDialogFragment setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_confirm_birthday, container, false);
        TextView contentView = (TextView) view.findViewById(R.id.dialog_confirm_content);
        // Null and the text "null" both leave the content view's visibility as the layout defines
        // it.
        if (content != null && !content.equals("null")) {
            contentView.setText(this.content);
            contentView.setVisibility(View.VISIBLE);
        }
        submitView = (Button) view.findViewById(R.id.dialog_confirm_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Adds nothing to the base class; the result of the base show is passed straight back.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

}
