// Replacement for the floating-menu library, which no served package provides (see the README's
// list of stand-ins). After show(), tapping the floating button lists the items, each with its
// icon and title in the order added, and choosing one calls the listener with its position.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class FabMenu {

    public static class Builder {

        private final Activity activity;
        private final FloatingActionButton button;
        private final List<FabMenuItem> items = new ArrayList<>();
        private FabMenuListener listener;

        public Builder(Activity activity, FloatingActionButton button) {
            this.activity = activity;
            this.button = button;
        }

        public Builder addItem(FabMenuItem item) {
            items.add(item);
            return this;
        }

        /** Closes the item added last; the next addItem starts a new one. */
        public Builder endItem() {
            return this;
        }

        public Builder setListener(FabMenuListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            button.setOnClickListener(view -> new AlertDialog.Builder(activity)
                    .setAdapter(new ArrayAdapter<FabMenuItem>(activity, android.R.layout.select_dialog_item,
                            android.R.id.text1, items) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView row = (TextView) super.getView(position, convertView, parent);
                            row.setText(items.get(position).title);
                            row.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconRes, 0, 0, 0);
                            row.setCompoundDrawablePadding(16);
                            return row;
                        }
                    }, (dialog, position) -> listener.onItemSelected(view, position))
                    .show());
        }
    }
}
