/*
 * Hosts the game list fragment under a menu that reorders it, opens the settings or the
 * requirements, or closes the screen. The position in here is read once in onCreate and again in
 * setOrder, just before the fragment is asked to re-sort. An order picked long after the screen
 * opened therefore works on a recent position. The fragment is added once under TAG_LIST and found
 * again by that tag.
 */
package app.velrovel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The list of games (GameListFragment), with a menu to choose its order and the settings and
 * requirements menu of the other screens.
 */
public class GameListActivity extends ActionBarActivity {

	/**
	 * The last known position (GPS, else network), or null: the distance order needs it.
	 */
	public Location here;

	/**
	 * The list fragment is added under this tag in onCreate and looked up by it in setOrder, so
	 * both must use the same value.
	 */
	private static final String TAG_LIST = "TAG_LIST";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		here = lastKnownLocation();
		setContentView(R.layout.activity_game_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a recreation the fragment manager restores the list under the same tag, so adding it
		// again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.game_list_container, new GameListFragment(), TAG_LIST)
					.commit();
		}
	}

	/**
	 * Returns null when neither provider holds a position, for example on a device that has never
	 * been located.
	 */
	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_order, menu);
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	/**
	 * Re-reads the position, then sorts the list in the given order (see GameListFragment.setOrder).
	 */
	private void setOrder(int order) {
		here = lastKnownLocation();
		GameListFragment fragment = (GameListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST);
		// Null when no fragment carries the tag; the chosen order is then dropped.
		if (fragment != null) {
			fragment.setOrder(order);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.order_distance:
			setOrder(GameListFragment.ORDER_DISTANCE);
			break;
		case R.id.order_title:
			// The other orders are passed as bare numbers, which must stay in step with the values
			// GameListFragment.setOrder understands.
			setOrder(1);
			break;
		case R.id.order_duration:
			setOrder(2);
			break;
		case R.id.order_length:
			setOrder(3);
			break;
		case R.id.order_price:
			setOrder(4);
			break;
		case R.id.order_difficulty:
			setOrder(5);
			break;
		case R.id.settings:
			Intent myIntent = new Intent(this, SettingsActivity.class);
			myIntent.putExtra("caller", "GameListActivity");
			startActivity(myIntent);
			// SettingsActivity opens a new game list once the settings are saved
			finish();
			break;
		case R.id.requirements:
			Intent i = new Intent(this, RequirementsActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
		// Every item, handled here or not, still reaches the superclass, and its answer is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
