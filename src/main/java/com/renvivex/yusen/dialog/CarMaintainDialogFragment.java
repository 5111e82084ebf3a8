/*
 * Displays one CarMaintain record in a dialog: its timestamp formatted with the pattern
 * yyyy-MM-dd, its business code turned into a name by BusinessType, and its item text, with a
 * button that dismisses.
 */
package com.renvivex.yusen.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.utils.F;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.CarMaintain;
import com.renvivex.yusen.type.BusinessType;

public class CarMaintainDialogFragment extends CBSDialogFragment {

    /**
     * Read only in onCreateView, so setting it after the view exists does not refresh the shown
     * text.
     */
    private CarMaintain carMaintain;

    public CarMaintainDialogFragment setCarMaintain(CarMaintain carMaintain) {
        this.carMaintain = carMaintain;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_carmaintain, container, false);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        TextView businessView = (TextView) view.findViewById(R.id.business);
        TextView contentView = (TextView) view.findViewById(R.id.content);
        // With no record set, the three text views keep whatever the layout gives them.
        if(carMaintain != null) {
            timeView.setText(F.Date.format(carMaintain.getTimestamp(), "yyyy-MM-dd"));
            businessView.setText(BusinessType.getName(carMaintain.getBusiness()));
            contentView.setText(carMaintain.getItem());
        }
        // Held in a local because nothing outside this method uses it.
        Button submitView = (Button) view.findViewById(R.id.dialog_confirm_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

}
