/*
 * Callback for a change in a compound button's checked state.
 */
package Helpers;

import android.widget.CompoundButton;

public interface IOnCheckChanged {
    void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
}
