package Helpers;

import android.content.Context;

public class Utils
{
    /**
     * Width of the screen in pixels.
     */
    public static int GetScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
