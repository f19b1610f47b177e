/*
 * Callback for a tap on a list row, given its adapter position.
 */
package Helpers;

import android.view.View;

public interface IRecyclerViewClickListener { void RecyclerViewListClicked(View v, int position);}
