/*
 * Runs the screen for sharing a mix: a list of upload services, inside a drawer on phone layouts,
 * and a frame that shows either a login fragment or a share fragment for the chosen service.
 * onCreate reads the mix bundle from the intent, and onStart restores the saved list index and
 * replays it through onItemClick. onItemClick calls manageFragmentBehaviour, which swaps fragments
 * by tag. onNewIntent passes a delivered URI to the remote media layer off the main thread and
 * then re-evaluates the fragments for mCurrentService. onStop persists the index.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;
import com.evlevan.crossdj.hero.CoverManager;
import com.evlevan.crossdjfree.R;

public class ShareActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	public static final String UPLOAD_SERVICE_KEY = "upload_service";
	public static final String UPLOAD_SERVICE_INDEX_KEY = "upload_service_index";
	private DjMixRemoteMedia.RemoteServices mCurrentService = DjMixRemoteMedia.RemoteServices.MIXCLOUD;
	private ActionBarDrawerToggle mDrawerToggle;
	private Bundle mMixInfos;
	/**
	 * Holds either "<SERVICE>::logged" or "<SERVICE>::login"; it stays null until the first
	 * manageFragmentBehaviour call.
	 */
	private String mCurrentFragmentTag;
	private UploadServiceAdapter mUploadAdapter;
	/**
	 * Position in mUploadAdapter. The default of 1 is used only when no index has been saved, and
	 * onStart hands the value straight to getItem, so it must stay a valid position.
	 */
	private int mCurrentIndex = 1;

	private void constructPhoneLayout() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.string.open_drawer, R.string.close_drawer);
		drawerLayout.setDrawerListener(mDrawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The cover manager gets the first chance at every touch; if it consumes the event, normal
		// dispatch is skipped.
		return CoverManager.instance.handleCoverTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		// Tablet layouts get no drawer, so mDrawerToggle stays null there, and later methods check
		// for that.
		boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
		if (!isLayoutTablet) {
			constructPhoneLayout();
		}

		ListView listUploadServices = (ListView) findViewById(R.id.listUploadServices);
		listUploadServices.setOnItemClickListener(this);
		mUploadAdapter = new UploadServiceAdapter(this);
		listUploadServices.setAdapter(mUploadAdapter);

		mMixInfos = getIntent().getBundleExtra("mix_infos");

		if (mMixInfos != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Stores the enum name; if no adapter item matches, nothing is preselected here.
			// onStart later reselects from the saved index anyway.
			String serviceName = sharedPreferences.getString("last_upload_service", DjMixRemoteMedia.RemoteServices.MIXCLOUD.name());
			for (int i = 0; i < mUploadAdapter.getCount(); ++i) {
				if (serviceName.equals(mUploadAdapter.getItem(i).uploadService.name())) {
					mUploadAdapter.setSelected(i);
					break;
				}
			}
		} else {
			// No mix to share: restart the application from its launcher activity
			Intent launchIntent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage( getBaseContext().getPackageName() );
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launchIntent);
			// Finishing inside onCreate skips onStart, and the return skips the rest, so a null
			// mMixInfos never reaches manageFragmentBehaviour.
			finish();
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.edit().putInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mCurrentIndex = sharedPreferences.getInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex);
		// Passing null for the parent and view works because onItemClick reads only the position.
		// This rebuilds the fragment and the highlight after every start.
		onItemClick(null, null, mCurrentIndex, 0);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets first claim on the home button; tablets fall straight through to
		// the default handling.
		return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		final Uri uri = intent.getData();

		if (MixSession.getDjMixInstance() != null) {

			final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
			AsyncTask<Void, Void, Boolean> remoteAsyncTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					// Runs on a worker thread while the indeterminate dialog blocks the screen; a
					// true result means the fragment shown may need to change.
					return MixSession.getDjMixInstance().remoteMedia().anotherInstanceStarted(uri.toString());
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (result) {
						// The intent names no service, so the one last shown is refreshed, for
						// example swapping its login fragment for the logged version.
						manageFragmentBehaviour(mCurrentService);
					}
				}
			};
			remoteAsyncTask.execute();
		}
	}

	/**
	 * Picks the logged fragment when auth info exists, otherwise the service's login fragment, and
	 * returns early if that tag is already current. For example, MIXCLOUD without auth yields
	 * "MIXCLOUD::login"; after login the same call yields "MIXCLOUD::logged", and the login
	 * fragment is detached.
	 */
	public void manageFragmentBehaviour(DjMixRemoteMedia.RemoteServices service) {
		boolean hasAuthInfos = MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(service);
		Fragment serviceFragment;
		String oldFragmentTag;
		FragmentManager fm = getSupportFragmentManager();

		oldFragmentTag = mCurrentFragmentTag;

		if (!TextUtils.isEmpty(oldFragmentTag)) {
			if (hasAuthInfos
					? TextUtils.equals(oldFragmentTag, service.name() + "::logged")
					: TextUtils.equals(oldFragmentTag, service.name() + "::login"))
				return;
			else {
				Fragment currentFragment = fm.findFragmentByTag(oldFragmentTag);
				if (currentFragment != null) {
					// Detaching keeps the fragment in the manager, so a later switch back finds it
					// by tag and reattaches it instead of creating it again.
					fm.beginTransaction().detach(currentFragment).commit();
				}
			}
		}

		if (hasAuthInfos) { // use logged version
			mCurrentFragmentTag = service.name() + "::logged";

			serviceFragment = fm.findFragmentByTag(mCurrentFragmentTag);

			if (serviceFragment == null) { // create it
				// The shared bundle is tagged with the service just before it becomes the new
				// fragment's arguments.
				mMixInfos.putString(UPLOAD_SERVICE_KEY, service.name());

				serviceFragment = Fragment.instantiate(this, ShareFragment.class.getName(), mMixInfos);
				fm.beginTransaction().add(R.id.share_frame_layout, serviceFragment, mCurrentFragmentTag).commit();
			} else if (serviceFragment.isDetached()) {
				fm.beginTransaction().attach(serviceFragment).commit();
			}
		} else { // use loginUser
			String loginFragmentClassName = null;
			mCurrentFragmentTag = service.name() + "::login";

			// Only these two services map to a login class; any other leaves the name null.
			switch (service) {

			case SOUNDCLOUD:
				loginFragmentClassName = SoundCloudUploadLoginFragment.class.getName();
				break;
			case MIXCLOUD:
				loginFragmentClassName = MixCloudLoginFragment.class.getName();
				break;
			default:
				break;
			}

			serviceFragment = fm.findFragmentByTag(mCurrentFragmentTag);

			if (serviceFragment == null) { // create it
				serviceFragment = Fragment.instantiate(this, loginFragmentClassName, null);
				fm.beginTransaction().add(R.id.share_frame_layout, serviceFragment, mCurrentFragmentTag).commit();
			} else if (serviceFragment.isDetached()) {
				fm.beginTransaction().attach(serviceFragment).commit();
			}
		}

		// On the early return this is skipped, but the matched tag already names this service.
		mCurrentService = service;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DjMixRemoteMedia.RemoteServices service = mUploadAdapter.getItem(position).uploadService;
		// Set before switching fragments so that onStop persists the latest choice.
		mCurrentIndex = position;
		manageFragmentBehaviour(service);
		mUploadAdapter.setSelected(position);

		if (mDrawerToggle != null) {
			// Only phone layouts have this drawer, and mDrawerToggle being non-null marks that
			// case.
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
			drawerLayout.closeDrawers();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On affected devices the menu key-down is consumed so default handling never sees it; the
		// menu is opened on key-up instead.
		return mightCrash(keyCode)
				|| super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (mightCrash(keyCode)) {
			openOptionsMenu();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	// Menu key on LG devices up to Jelly Bean is handled manually
	private boolean mightCrash(int keyCode) {
		// True only for the menu key on LGE-branded devices at API level 16 or lower.
		return keyCode == KeyEvent.KEYCODE_MENU
				&& "LGE".equalsIgnoreCase(Build.BRAND)
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	}
}
