package apprunner;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: a text toast as Android makes it for this app's target SDK (28), with its text view
 * (android.R.id.message), which the app's ToastUtil looks up; Robolectric's own toasts have no view.
 */
@Implements(Toast.class)
public class ToastWithView extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        TextView view = new TextView(context);
        view.setId(android.R.id.message);
        view.setText(text);
        toast.setView(view);
        toast.setText(text); // Robolectric's record of the toast's text
        toast.setDuration(duration);
        return toast;
    }
}
