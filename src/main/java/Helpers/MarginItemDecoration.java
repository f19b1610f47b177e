/*
 * Adds SpaceHeight pixels of space on the left, right and bottom of every RecyclerView item, and
 * on the top of the first item only.
 */
package Helpers;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MarginItemDecoration extends RecyclerView.ItemDecoration {
        int SpaceHeight;
        public MarginItemDecoration(int spaceHeight) {
            this.SpaceHeight = spaceHeight;
        }

        @Override
        public void getItemOffsets(Rect Outrect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            // Only the first item gets a top offset, so with 16 the gap between items is 16 rather
            // than 32.
            if (parent.getChildAdapterPosition(view) == 0 ) {
                Outrect.top = SpaceHeight;
            }
            Outrect.bottom = SpaceHeight;
            Outrect.left = SpaceHeight;
            Outrect.right = SpaceHeight;
        }
    }
