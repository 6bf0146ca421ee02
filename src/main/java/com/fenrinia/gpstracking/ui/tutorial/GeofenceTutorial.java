/*
 * Runs a three-screen walkthrough inside a TutorialDialog. The constructor builds screen 1 and
 * then sets step to 2, so step names the screen that the next advance() will build. advance()
 * builds the screen for step and then moves step on, stopping at 3. Building screen 3 sets
 * finalStepShown. After that, a tap on the dialog's content area dismisses the dialog instead of
 * advancing. Taps reach advance() through the touch listener on the content layout or through the
 * public nextListener.
 */
package com.fenrinia.gpstracking.ui.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenrinia.gpstracking.R;

public final class GeofenceTutorial {
    private int step;
    private TutorialDialog dialog;
    private Context context;

    /**
     * Set only while screen 3 is being built; from then on a tap on the content area closes the
     * dialog instead of advancing.
     */
    private Boolean finalStepShown;

    public GeofenceTutorial(Context context, TutorialDialog dialog) {
        step = 1;
        this.dialog = dialog;
        this.context = context;

        this.finalStepShown = false;

        RelativeLayout stepLayout = this.createStepLayout(this.step);
        // Screen 1 is built before this line, so the first tap shows screen 2 rather than
        // rebuilding screen 1.
        this.step = 2;
        this.dialog.setContent(stepLayout);

        this.dialog.getContentLayout().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (finalStepShown) {
                        dismiss();
                    } else {
                        advance();
                    }
                }
                // Returning true on ACTION_DOWN is what lets the matching ACTION_UP reach this
                // listener.
                return true;
            }
        });
    }

    public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public final void  onClick(View v) {
            advance();
        }
    };

    public View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public final void  onClick(View v) {
            dismiss();
        }
    };

    public final void advance() {
        // The layout is built from step before step is moved on; once step reaches 3 it stays
        // there, so later calls rebuild screen 3.
        RelativeLayout stepLayout = this.createStepLayout(this.step);

        switch (this.step) {
            case 1:
                this.step = 2;
                break;

            case 2:
                this.step = 3;
                break;

            default:
                break;
        }

        this.dialog.setContent(stepLayout);
    }

    /*
            |=========================|
            | DISMISS TUTORIAL DIALOG |
            |=========================|
         */
    public final void dismiss() {
        this.dialog.dismiss();
    }

    /*
            |================================================|
            | FILLS STEP LAYOUT ACCORDING TO THE GIVEN STEP |
            |================================================|
         */
    private RelativeLayout createStepLayout(int intStep) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        RelativeLayout stepLayout;

        int tutoView;

        switch (intStep) {

            case 2:
                tutoView = R.layout.geofence_tutorial_2;
                break;

            case 3:
                tutoView = R.layout.geofence_tutorial_3;
                this.finalStepShown = true;
                break;

            // Any step other than 2 or 3, including 1, shows the first screen.
            default:
                tutoView = R.layout.geofence_tutorial_1;
                break;
        }

        stepLayout = (RelativeLayout) inflater.inflate(tutoView, null);
        TutorialUtils.styleTexts(stepLayout);
        TutorialUtils.animateChildren(stepLayout);

        return stepLayout;
    }
}
