/*
 * Lets a list adapter fill a reused row view for a given position.
 */
package ir.zallenix.haminja.adapers;

import android.view.View;

public interface AdapterInterface {
    View bindData(View itemView, int position);
}
