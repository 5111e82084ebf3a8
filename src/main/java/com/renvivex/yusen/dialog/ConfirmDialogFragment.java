/*
 * Two-button confirm dialog whose title, optional content and confirm callback are set through
 * chained setters before display. Pressing confirm disables both buttons and hands the fragment to
 * the listener; this class does not dismiss on confirm, so the listener decides what happens next.
 * Cancel goes to onCancelListener from the base class, and show re-enables the buttons so a reused
 * instance accepts clicks again.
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

public class ConfirmDialogFragment extends CBSDialogFragment {

    public ConfirmDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialogFragment setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    public ConfirmDialogFragment setContent(String content) {
        this.content = content;
        return this;
    }

    private String title;
    private String content;
    private OnConfirmListener onConfirmListener;

    private Button cancelView, submitView;

    /**
     * Receives the dialog itself so the handler can dismiss it or otherwise act on it.
     */
    public static interface OnConfirmListener {
        void onConfirm(CBSDialogFragment dialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_confirm_title);
        // Unlike content, the title is set with no null or "null" check.
        titleView.setText(this.title);
        TextView contentView = (TextView) view.findViewById(R.id.dialog_confirm_content);
        if (content != null && !content.equals("null")) {
            contentView.setText(this.content);
            contentView.setVisibility(View.VISIBLE);
        }
        cancelView = (Button) view.findViewById(R.id.dialog_confirm_cancel);
        submitView = (Button) view.findViewById(R.id.dialog_confirm_submit);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this fragment, not the clicked view, to the base class listener.
                onCancelListener.onClick(ConfirmDialogFragment.this);
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止重复点击
                submitView.setEnabled(false);
                // Both buttons are disabled together so a cancel cannot follow a confirm that is
                // already being handled.
                cancelView.setEnabled(false);
                onConfirmListener.onConfirm(ConfirmDialogFragment.this);
            }
        });
        return view;
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // buttons only exist once the view has been created
        if (submitView != null) {
            // Undoes the disabling done by the confirm click, so a dialog shown again after a
            // confirm is clickable.
            submitView.setEnabled(true);
        }
        if (cancelView != null) {
            cancelView.setEnabled(true);
        }
        return super.show(transaction, tag);
    }
}
