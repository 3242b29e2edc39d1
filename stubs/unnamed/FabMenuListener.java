// Part of the replacement for the floating-menu library (see the README's list of stand-ins):
// called with the position of the chosen item, in the order the items were added.
package unnamed;

import android.view.View;

public interface FabMenuListener {

    void onItemSelected(View view, int position);
}
