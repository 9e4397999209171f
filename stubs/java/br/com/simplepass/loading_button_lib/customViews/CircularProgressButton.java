// Stand-in for the loading button library (br.com.simplepass, not served in a usable form): while "animating" the
// button hides its text and takes no clicks; revertAnimation restores it.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {
    private CharSequence idleText;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (idleText == null) {
            idleText = getText();
            setText("");
            setEnabled(false);
        }
    }

    public void revertAnimation() {
        if (idleText != null) {
            setText(idleText);
            idleText = null;
            setEnabled(true);
        }
    }
}
