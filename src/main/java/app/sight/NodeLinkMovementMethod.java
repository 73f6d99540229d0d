/*
 * Opens links tapped in a TextView. On a finger-up event it maps the touch point to a character
 * offset, and if a URLSpan covers that offset it starts LinkToNodeActivity with a numeric
 * "sightId" extra for "/node/" links, or an ACTION_VIEW intent for any other URL. Other events,
 * and taps outside links, go to LinkMovementMethod.
 */
package app.sight;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quadatec.futurehistory.start.LinkToNodeActivity;

public class NodeLinkMovementMethod extends LinkMovementMethod {
	private Context context;

	public NodeLinkMovementMethod(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to layout coordinates by removing padding and adding the
			// scroll offset.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0) {
				String url = link[0].getURL();
				// We need to override the activity when we have an internal link
				if (url.startsWith("/node/")) {
					Intent intent = new Intent(context, LinkToNodeActivity.class);

					// We need to extract just the digits
					String sightIdStr = url.substring(6);
					sightIdStr = sightIdStr.replaceAll("\\D+","");
					try {
						// For "/node/42/" the digits are "42". When no digits remain, or the
						// number overflows an int, parsing throws and false is returned, so
						// nothing opens.
						int sightId = Integer.valueOf(sightIdStr);
						intent.putExtra("sightId", sightId);
						context.startActivity(intent);
					} catch (NumberFormatException e) {
						return false;
					}
				}
				else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
				}
				return true;
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}
}
