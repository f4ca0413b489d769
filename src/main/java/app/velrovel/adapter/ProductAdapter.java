/*
 * Builds list rows for games. getView reuses or inflates a row_trip layout and hands it to the
 * static setData, which fills the image, title, HTML description, state icon, distance, duration,
 * price and difficulty from one ApiResponseGame. The constructor and notifyDataSetChanged both
 * take a snapshot of the file names in the private CACHE directory into list. Because env_about is
 * static, setData, itself static, reads whichever prefix the most recently constructed adapter
 * stored.
 */
package app.velrovel.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.velrovel.APIResponse.ApiResponseGame;
import app.velrovel.R;
import app.velrovel.UtilitiesFunctions;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductAdapter extends ArrayAdapter<ApiResponseGame> {
	Context context;
    LayoutInflater myLayoutInflater;
    ArrayList<String> list;
    /**
     * Shared by every instance and by the static setData, and overwritten by each constructor
     * call.
     */
    static String env_about;

	public ProductAdapter(Context context, int resource, List<ApiResponseGame> objects, String env_about) {
		super(context, resource, objects);
		this.context = context;
		this.myLayoutInflater = LayoutInflater.from(context);
        list = new ArrayList<String>(Arrays.asList(context.getDir("CACHE", Context.MODE_PRIVATE).list()));
        ProductAdapter.env_about = env_about;
	}

    @Override
    public void notifyDataSetChanged() {
        // Re-reads the cache directory names before the base class redraws, so lookups by item id
        // see files added since construction.
        list = new ArrayList<String>(Arrays.asList(context.getDir("CACHE", Context.MODE_PRIVATE).list()));
        super.notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = myLayoutInflater.inflate(R.layout.row_trip, parent, false);
		}
		ApiResponseGame item = getItem(position);
		if (list.contains(item.id + "")) {
			
		}
		setData(row, item, context);
		return row;
	}

	public static void setData(View convertView, ApiResponseGame item, Context context) {
		if (convertView != null && item != null) {
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			ImageView state = (ImageView) convertView.findViewById(R.id.state);
			TextView diff = (TextView) convertView.findViewById(R.id.diff);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.desc);
			TextView dist = (TextView) convertView.findViewById(R.id.dist);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			TextView price = (TextView) convertView.findViewById(R.id.price);

			// The image path is built from the game id after the base URL, e.g. id 42 gives
			// "/static/images/games/42_260_174.jpg"; Picasso shows the placeholder until the image
			// loads.
			String game_img_url = UtilitiesFunctions.getUrlBase(context) + "/static/images/games/" + item.id + "_260_174.jpg";
			Picasso.with(context).load(game_img_url).placeholder(R.drawable.placeholder).into(iv);

			tvTitle.setText(item.webtitle + "");

			tvDesc.setText(Html.fromHtml(item.webdescription));

			// The state icon is hidden only for a game that is not bought and has a price above
			// zero.
			int visibility = View.VISIBLE;
			if (!item.is_bought && item.team_price_cent > 0) {
				visibility = View.INVISIBLE;
			}
			state.setVisibility(visibility);

			String length;
			float distance = item.length;
			// E.g. 850 gives "850.0 M" and 2500 gives "2.5 Km", since float concatenation keeps
			// the decimal part.
			if (distance < 1000) {
				length = distance + " M";
			} else {
				distance = distance / 1000;
				length = distance + " Km";
			}
			dist.setText(length);

			String ftime;
			int htime = item.estimated_minutes;
			// E.g. 45 gives "45min", 120 gives "2h" and 135 gives "2h 15min", each prefixed with
			// env_about.
			if (htime < 60) {
				ftime = env_about + htime + "min";
			} else {
				int mtime = modulo(htime, 60);
				htime = htime / 60;
				if (mtime == 0)
					ftime = env_about + htime + "h";
				else
					ftime = env_about + htime + "h " + mtime + "min";
			}
			time.setText(ftime);

			// Dividing as a float keeps the cents, e.g. 1250 gives "12.5" followed by
			// pay_currency.
			float newprice = (float) item.team_price_cent / 100;
			String moneyType = item.pay_currency;
			price.setText(newprice + " " + moneyType);

			int ndiff = item.difficulty;
			RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating);
			// Progress is twice the difficulty, e.g. difficulty 3 sets progress 6.
			rating.setProgress(ndiff * 2);
		}
	}

	/**
	 * Returns a remainder in 0..y-1 for positive y even when x is negative, e.g. -7 and 60 give 53
	 * instead of -7.
	 */
	public static int modulo(int x, int y) {
		int result = x % y;
		if (result < 0)
			result += y;
		return result;
	}

}
