/*
 * Shows a location message as a static map and an address line, filled from the lat, lng and
 * address keys of the content.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.data.view.StaticMapView;
import me.weiwei.R;

import util.misc.JsonUtils;

public class MessageGPSContentView extends MessageContentView {

	public MessageGPSContentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageGPSContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageGPSContentView(Context context) {
		super(context);
	}

	@Override
	public View loadContentView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.message_content_gps, null);
	}

	@Override
	protected void setContentIntoView(int content_type, Object content,
			View contentView) {
		StaticMapView mapview = (StaticMapView)contentView.findViewById(R.id.mapview);
		// The map is recycled before new coordinates are set, so it drops what it held for earlier
		// content before taking the new point.
		mapview.recycle();
		// A missing lat or lng reads as 0.0, and the map is drawn at zoom level 15.
		final double latitude = JsonUtils.getDouble(content, "lat", 0.0);
		final double longitude = JsonUtils.getDouble(content, "lng", 0.0);
		mapview.setCoordinate(latitude, longitude, 15);
		
		TextView tvAddress = (TextView)contentView.findViewById(R.id.address);		
		tvAddress.setText(JsonUtils.getString(content, "address", ""));
	}
}
