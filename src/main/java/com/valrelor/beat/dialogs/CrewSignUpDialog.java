/*
 * A plain, untitled dialog with a transparent window that shows the crew sign-up completion layout
 * and closes when its exit button is tapped.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrelor.beat.R;

public class CrewSignUpDialog extends Dialog {

    public CrewSignUpDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_crew_sign_up_complete);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final CrewSignUpDialog dialog = this;
        ((TextView) findViewById(R.id.btn_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }
}
