/*
 * Callback that delivers a loaded list of App.OtherImages.
 */
package Helpers;

import java.util.List;

public interface IOnMediaLoadCompleted
{
    void OnMediaCompleted(List<App.OtherImages> Items);
}
