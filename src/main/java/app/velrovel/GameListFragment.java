/*
 * Shows a sortable list of games. onActivityCreated first fills m_products from a locally cached
 * file, then starts DownloadGameList, which fetches the list through Web under the same cache name
 * and parses it again with trySetProductsFromInputStream. Each load ends in order(), which sorts
 * m_products by m_currentOrder and pushes the result into a ProductAdapter through updateList.
 * Tapping a row opens GameViewActivity for that game's id.
 */
package app.velrovel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.velrovel.APIResponse.APIResponseGameList;
import app.velrovel.APIResponse.ApiResponseGame;
import app.velrovel.adapter.ProductAdapter;
import app.velrovel.internet.Web;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GameListFragment extends ListFragment {
	
	/**
	 * Sorts by webtitle with String.compareTo, so the order is case-sensitive (every uppercase
	 * letter before any lowercase), and a null title throws NullPointerException.
	 */
	public class AlphabetComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((ApiResponseGame)o1).webtitle.compareTo(((ApiResponseGame) o2).webtitle);
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}
	
	/**
	 * Sorts by straight-line distance from the field here, which order() must assign before
	 * sorting. distanceBetween writes meters into element 0, and the distance is recomputed on
	 * every comparison.
	 */
	public class DistanceComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			float[] resultL = new float[3];
			resultL[0] = 0;		
			float[] resultR = new float[3];
			resultR[0] = 0;

			Location.distanceBetween(here.getLatitude(), here.getLongitude(), ((ApiResponseGame) o1).latitude, ((ApiResponseGame) o1).longitude, resultL);
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), ((ApiResponseGame) o2).latitude, ((ApiResponseGame) o2).longitude, resultR);
			return Float.compare(resultL[0], resultR[0]);
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}
	
	public class DurationComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			// Ascending by minutes: for 30 and 45 the difference is -15, so the 30-minute game
			// comes first; the length, price and difficulty comparators follow the same rule.
			return ((ApiResponseGame) o1).estimated_minutes - ((ApiResponseGame) o2).estimated_minutes;
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}
	
	public class LengthComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return ((ApiResponseGame) o1).length - ((ApiResponseGame) o2).length;
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}

	public class PriceComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return ((ApiResponseGame) o1).team_price_cent - ((ApiResponseGame) o2).team_price_cent;
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}
	
	public class DifficultyComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return ((ApiResponseGame) o1).difficulty - ((ApiResponseGame) o2).difficulty;
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}

	/**
	 * Runs the fetch off the UI thread. The cache name passed to Web is the file name that
	 * onActivityCreated opens, so a later start can show this list before it downloads again.
	 */
	private class DownloadGameList extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			InputStream inputStream = null;

			String urlGameList = UtilitiesFunctions.getUrlBase(getActivity()) + Config.END_URL_GAME_LIST;

			try {
				inputStream = Web.loadFromUrlCacheToSdAndGetInputStream(urlGameList, CACHE_GAME_LIST, getActivity());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Leaves m_products as it was, so onPostExecute still sorts whatever the cache
				// supplied, or shows the error text if nothing was loaded.
				return null;
			}

			trySetProductsFromInputStream(inputStream);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Activity a = getActivity();
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Null means neither the cache nor the download produced a list; an empty
						// list still goes through order().
						if (m_products != null) {
							order();
						} else {
							TextView es = (TextView) getView().findViewById(android.R.id.empty);
							if (es != null)
								es.setText(R.string.connect_impossible);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Values 1 to 5 select alphabet, duration, length, price and difficulty in order(); any other
	 * value leaves the list unsorted.
	 */
	public static final int ORDER_DISTANCE = 0;
	private int m_currentOrder = ORDER_DISTANCE;

	Location here;
	ArrayList<ApiResponseGame> m_products;
    SharedPreferences prefs;
	
	private ApiResponseGame m_selectedGame = null;
	
	public final String CACHE_GAME_LIST = "game_list";
	
	public GameListFragment() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	public void setOrder(int order) {
		m_currentOrder = order;
		order();
	}
	
	/**
	 * Replaces m_products only when Gson parses without a syntax error; on failure the previous
	 * list stays. The reader is closed in every case, which also closes the stream passed in. Both
	 * callers ignore the boolean result.
	 */
	private boolean trySetProductsFromInputStream(InputStream inputStream) {
		boolean result = false;
		
		if (inputStream != null) {
			Gson gson = new Gson();
			InputStreamReader r = new InputStreamReader(inputStream);
			try {
				APIResponseGameList response = gson.fromJson(r, APIResponseGameList.class);
				m_products = response.products;
				result = true;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} finally {
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FileInputStream inputStream;
		try {
			// Reads the copy saved by an earlier download; on a first run there is no file and the
			// FileNotFoundException is only logged.
			inputStream = getActivity().openFileInput(CACHE_GAME_LIST);
			trySetProductsFromInputStream(inputStream);
			order();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Started after the cache read, so the cached list appears at once and is later replaced
		// by the downloaded one.
		new DownloadGameList().execute();
	}

	public boolean order() {
		if (m_products != null && m_products.size() != 0) {
			switch (m_currentOrder) {
			case ORDER_DISTANCE:
				// Distance order needs the position held by the hosting GameListActivity, and this
				// line copies it into here for DistanceComparator.
				if (((GameListActivity) getActivity()).here != null) {
					here = ((GameListActivity) getActivity()).here;
					Collections.sort(m_products, new DistanceComparator());
				} else {
					// no known position: fall back to alphabetical order
					m_currentOrder = 1;
					order();
					Toast.makeText(getActivity(), getString(R.string.unable_dist), Toast.LENGTH_LONG).show();
					return false;
				}
				break;
				
			case 1:
				Collections.sort(m_products, new AlphabetComparator());
				break;
				
			case 2:
				Collections.sort(m_products, new DurationComparator());
				break;

			case 3:
				Collections.sort(m_products, new LengthComparator());
				break;
				
			case 4:
				Collections.sort(m_products, new PriceComparator());
				break;
				
			case 5:
				Collections.sort(m_products, new DifficultyComparator());
				break;
			
			}
		}
		
		// Runs even for an empty list, which clears the adapter; a null list is skipped inside
		// updateList.
		updateList();
		return true;
	}

	private void updateList() {
		if (m_products != null) {
			ListView lv = getListView();
			ProductAdapter adpt = (ProductAdapter) lv.getAdapter();

			// The first call hands the adapter a copy of m_products; later calls clear it and
			// re-add every non-null game in the current sorted order.
			if (adpt == null) {
				lv.setAdapter(new ProductAdapter(getActivity(), R.layout.row_trip, new ArrayList<ApiResponseGame>(m_products), getString(R.string.dist)));
			} else {
				adpt.clear();
				for (ApiResponseGame prods : m_products) {
					if (prods != null) adpt.add(prods);
				}
				adpt.notifyDataSetChanged();
			}
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (m_products != null) {
						m_selectedGame = m_products.get(position);
						if (m_selectedGame != null) {
							showGame(m_selectedGame.id);
						}
					}
				}
			});
		}
	}

	public void showGame(int game_id) {
		// Launch sequence	
		Intent i = new Intent(getActivity(), GameViewActivity.class);
		i.putExtra("game_id", game_id);
		startActivity(i);
	}
}
