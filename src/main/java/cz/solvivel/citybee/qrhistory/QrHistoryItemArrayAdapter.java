/*
 * Binds a list of scan-history entries to list rows. Each row is inflated fresh from one layout
 * and shows the entry's name, or its raw content when it has no name. It also shows the scan date
 * and time, and an icon chosen by the entry's numeric type.
 */
package cz.solvivel.citybee.qrhistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.solvivel.citybee.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class QrHistoryItemArrayAdapter extends ArrayAdapter<QrHistoryItem> {
	
	private final Context context;
	private final List<QrHistoryItem> values;

	/**
	 * Both formatters are shared by every row: the first renders the scan date as day.month.year,
	 * the second the scan time as 24-hour hour.minute.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
	
	public QrHistoryItemArrayAdapter(Context context, List<QrHistoryItem> values) {
		super(context, R.layout.qr_history_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so every call inflates a new row; attachToRoot is false
		// because the list itself adds the returned view.
		View rowView = inflater.inflate(R.layout.qr_history_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.qr_history_item_text);
		TextView dateView = (TextView) rowView.findViewById(R.id.qr_history_item_datum);
		TextView timeView = (TextView) rowView.findViewById(R.id.qr_history_item_cas);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.qr_history_item_icon);
		// A name that is empty or null falls back to the content. "".equals(null) is false, so a
		// null name reaches the second test and still picks the content.
		if ("".equals(values.get(position).getName()) || values.get(position).getName() == null) {
			textView.setText(values.get(position).getContent());
		} else {
			textView.setText(values.get(position).getName());			
		}
		// The date and time views are null-checked so the layout may omit them, but the icon view
		// is used unchecked and must exist.
		if (dateView != null) {
			dateView.setText(dateFormat.format(values.get(position).getScanDate()));
		}
		if (timeView != null) {
			timeView.setText(timeFormat.format(values.get(position).getScanDate()));
		}
		
		// Types 0, 1 and 2 pick an icon; any other value leaves whatever image the layout defines.
		switch (values.get(position).getType()) {
		case 0:
			imageView.setImageResource(R.drawable.ico_unknown);
			break;
		case 1:
			imageView.setImageResource(R.drawable.ico_citybee);
			break;
		case 2:
			imageView.setImageResource(R.drawable.ico_link);
			break;
		}
		
		return rowView;
	}
}
