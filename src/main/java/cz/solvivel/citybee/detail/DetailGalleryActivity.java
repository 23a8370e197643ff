/*
 * Shows an image gallery for one item. On each resume it reads the category and item id from the
 * intent extras, asks the server for the list of image URLs and binds a Gallery to an adapter. The
 * adapter loads each URL into an ImageView through UrlImageViewHelper, with a loading placeholder.
 * Communication or JSON errors show a toast and finish the activity. onStart and onStop adjust the
 * shared activity counter.
 */
package cz.solvivel.citybee.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.server.Message;
import cz.solvivel.citybee.server.Server;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailGalleryActivity extends Activity {
	private static final String TAG = "cz.solvivel.citybee.detail.DetailGalleryActivity";
	
	public static final String ITEM_ID = "itemid";
	public static final String CATEGORY = "category";
	
	/**
	 * Filled in onResume before the adapter is set; getCount and getView read it directly.
	 */
	ArrayList<String> imageUrls;
	
	File cacheDir;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_gallery);
		
		// External "CityBee_cache" when storage is mounted, otherwise the app's cache directory;
		// created if missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),"CityBee_cache");
		}else {
			cacheDir = getBaseContext().getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the decrement in onStop, so the count tracks started activities.
		CityBeeActivity.activitiesCount++;
	}

	@Override
	public void onResume() {		
		super.onResume();
		
		// The extras are required; without them the activity closes at once.
		Bundle bundle = getIntent().getExtras();
		
		if(bundle == null) {
			finish();
			return;
		}
		
		// item info passed by the calling activity
		String category = bundle.getString(CATEGORY);
		String itemId = bundle.getString(ITEM_ID);
		
		Message resMsg = Server.getInstance().getImageGallery(category, itemId);
		
		// Any state other than 0 counts as a communication failure.
		if(resMsg.getState() != 0) {
			Toast.makeText(getBaseContext(),R.string.galerie_communication_error,1000).show();
			finish();
			return;
		}
		
		try {
			JSONObject jObj = new JSONObject(resMsg.getText());
			if (jObj.getBoolean("success")) {
				// getting image URLs from JSON array
				JSONArray resUrls = jObj.getJSONArray("records");
				imageUrls = new ArrayList<String>();
				if(resUrls.length() == 0) {
					Toast.makeText(getBaseContext(), R.string.galerie_imagegalerie_empty, 1000).show();
					finish();
				}
				for(int i = 0; i < resUrls.length(); i++) {
					imageUrls.add(resUrls.getString(i));
				}
				
			}
			else {
				Toast.makeText(getBaseContext(), jObj.getString("message"), 1000).show();
				finish();
				return;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			Toast.makeText(getBaseContext(), R.string.galerie_imageworking_error, 1000).show();
			finish();
			return;
		}
		
        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this));

        // A click only shows the tapped position as a toast.
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                Toast.makeText(DetailGalleryActivity.this, "" + position, Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	@Override
	public void onStop() {
		super.onStop();
		CityBeeActivity.activitiesCount--;
	}
	
	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter(Activity act) {
			activity = act;
			mContext = act.getBaseContext();
		}
		
	    private Activity activity;
	    private Context mContext;

	    public int getCount() {
	        return imageUrls.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Reuses convertView when one is supplied. The library loads the image asynchronously and
	     * shows R.drawable.loading until it arrives.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView = new ImageView(mContext);

	        if (convertView == null) {
	            imageView = new ImageView(DetailGalleryActivity.this);
	        } else {
	            imageView = (ImageView) convertView;
	        }
	        
	        UrlImageViewHelper.setUrlDrawable(imageView, imageUrls.get(position), R.drawable.loading);
	        			
	        return imageView;
	    }
	}

}
