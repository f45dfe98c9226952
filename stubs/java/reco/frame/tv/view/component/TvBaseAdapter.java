// Stand-in for the TV framework's base adapter (reco.frame.tv.view.component.TvBaseAdapter): the
// adapter of the framework's lists and grids, a plain BaseAdapter.
package reco.frame.tv.view.component;

import android.widget.BaseAdapter;

public abstract class TvBaseAdapter extends BaseAdapter {
}
