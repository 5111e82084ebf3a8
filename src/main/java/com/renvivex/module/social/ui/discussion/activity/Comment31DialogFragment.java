/*
 * Builds a three-button dialog from the cbs_discussion_comment31 layout and forwards the tapped
 * button's Action to a single listener. The dialog never dismisses itself, so the listener has to
 * do that for every action, Cancel included. setChooseListener must be called before any button
 * can be tapped, because each click calls the listener directly.
 */
package com.renvivex.module.social.ui.discussion.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.module.social.ui.discussion.R;

/**
 * Chooser for a comment or a reply: reply, report or cancel. Each choice is handed to the
 * listener together with this dialog, and the listener dismisses it.
 */
public class Comment31DialogFragment extends CBSDialogFragment {

    public enum Action {
        Reply, Report, Cancel
    }

    public interface OnChooseListener {
        void onChoose(CBSDialogFragment dialogFragment, Action action);
    }

    private OnChooseListener chooseListener;

    /**
     * Returns this so the call can be chained after construction, before the dialog is shown.
     */
    public Comment31DialogFragment setChooseListener(OnChooseListener chooseListener) {
        this.chooseListener = chooseListener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view that super returns is dropped. The inflated layout is not attached to container
        // because the dialog window adds it.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.cbs_discussion_comment31, container, false);
        view.findViewById(R.id.cbs_discussion_comment31_reply).setOnClickListener(new ChooseClickListener(Action.Reply));
        view.findViewById(R.id.cbs_discussion_comment31_report).setOnClickListener(new ChooseClickListener(Action.Report));
        view.findViewById(R.id.cbs_discussion_comment31_cancel).setOnClickListener(new ChooseClickListener(Action.Cancel));
        return view;
    }

    /**
     * There is one instance per button, and each one is bound to the Action it reports. The
     * listener gets this dialog so it can dismiss it or read its state.
     */
    private class ChooseClickListener implements View.OnClickListener {
        private Action action;

        ChooseClickListener(Action action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            chooseListener.onChoose(Comment31DialogFragment.this, action);
        }
    }
}
