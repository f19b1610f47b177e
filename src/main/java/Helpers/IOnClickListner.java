/*
 * Callback for normal and long taps on an item at a position.
 */
package Helpers;

import android.view.View;
import android.widget.ImageView;

public interface IOnClickListner
{
    void OnItemClick(int CurrentItem, View v);
    void OnLongItemClick(int CurrentItem,View v, ImageView VideoImage);
}
