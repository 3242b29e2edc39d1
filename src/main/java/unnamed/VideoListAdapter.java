package unnamed;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows each row's "First" and "Second" values on the framework's two-line item, in list order.
 */
public class VideoListAdapter extends SimpleAdapter {

    public VideoListAdapter(Context context, ArrayList<Map<String, String>> rows) {
        super(context, rows, android.R.layout.simple_list_item_2, new String[]{"First", "Second"},
                new int[]{android.R.id.text1, android.R.id.text2});
    }
}
