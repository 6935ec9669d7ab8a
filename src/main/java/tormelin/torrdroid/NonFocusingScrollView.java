package tormelin.torrdroid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * ScrollView that does not request focus on any of its descendants
 */
public class NonFocusingScrollView extends NestedScrollView {
	public NonFocusingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning true reports focus as handled without passing it to any child, so the view does
	 * not scroll to a focused descendant.
	 */
	@Override
	public final boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		return true;
	}
}
