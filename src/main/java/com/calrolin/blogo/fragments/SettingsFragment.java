/*
 * Builds the settings screen for text size, notifications, account login or logout, channel
 * settings, and the terms and guide web pages. Each choice is written straight into the
 * DataCacheManager singleton. onCreateView sets the labels' font, shows the stored choices and
 * wires the listeners; onResume redraws the account section, since login happens in a separate
 * LoginActivity. The logout click and onResume share the two account containers and swap their
 * visibility.
 */
package com.calrolin.blogo.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.blogo.DataCacheManager;
import com.calrolin.blogo.LoginActivity;
import com.calrolin.blogo.MainActivity;
import com.calrolin.blogo.NavigationManager;
import com.calrolin.blogo.ws.WSManager;
import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.blogo.blogo.R;

public class SettingsFragment extends Fragment {

	/**
	 * These two buttons work as a pair: exactly one is selected, matching the stored large-text
	 * flag.
	 */
	private ImageButton normalSizeButton;
	private ImageButton largeSizeButton;
	/**
	 * Account container shown when a user is logged in; unloggedView is the login container shown
	 * otherwise.
	 */
	private View loggedView;
	private View unloggedView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
		
        // The typeface file is the asset named by the normal_font_name string, and it is applied
        // to every label below.
        Typeface normalFont = Typeface.createFromAsset(getActivity().getAssets(),  getString(R.string.normal_font_name));
        
        TextView mainTitle = (TextView) fragmentView.findViewById(R.id.settings_title);
        mainTitle.setTypeface(normalFont);
        TextView dimensionTitle = (TextView) fragmentView.findViewById(R.id.settings_text_dim_title);
        dimensionTitle.setTypeface(normalFont);
        TextView dimensionSubtitle = (TextView) fragmentView.findViewById(R.id.settings_text_dim_subtitle);
        dimensionSubtitle.setTypeface(normalFont);
        TextView canaliTitle = (TextView) fragmentView.findViewById(R.id.settings_canali_title);
        canaliTitle.setTypeface(normalFont);
        TextView notificheTitle = (TextView) fragmentView.findViewById(R.id.settings_notifiche_title);
        notificheTitle.setTypeface(normalFont);
        TextView accountTitle = (TextView) fragmentView.findViewById(R.id.settings_account_title);
        accountTitle.setTypeface(normalFont);
        TextView loginTitle = (TextView) fragmentView.findViewById(R.id.settings_login_title);
        loginTitle.setTypeface(normalFont);
        TextView usernameTitle = (TextView) fragmentView.findViewById(R.id.settings_account_name);
        usernameTitle.setTypeface(normalFont);
        TextView logoutTitle = (TextView) fragmentView.findViewById(R.id.settings_account_logout);
        logoutTitle.setTypeface(normalFont);
        TextView condizioniTitle = (TextView) fragmentView.findViewById(R.id.settings_condizioni_title);
        condizioniTitle.setTypeface(normalFont);
        TextView guidaTitle = (TextView) fragmentView.findViewById(R.id.settings_guida_title);
        guidaTitle.setTypeface(normalFont);

		normalSizeButton = (ImageButton) fragmentView.findViewById(R.id.settings_no_zoom_button);
		largeSizeButton = (ImageButton) fragmentView.findViewById(R.id.settings_zoom_button);
		
		// The starting selection mirrors the stored preference; changeDefaultTextSize repeats this
		// mapping on each click.
		if (DataCacheManager.getInstance().useLargeTextSize() == false) {
			normalSizeButton.setSelected(true);
			largeSizeButton.setSelected(false);
		} else {
			normalSizeButton.setSelected(false);
			largeSizeButton.setSelected(true);
		}

		normalSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDefaultTextSize(false);
			}
		});

		largeSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeDefaultTextSize(true);
			}
		});

		CheckBox notificationCheck = (CheckBox) fragmentView.findViewById(R.id.settings_notifiche_checkbox);
		notificationCheck.setChecked(DataCacheManager.getInstance().isNotificationEnabled());
		notificationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is stored first; then, only if the host MainActivity has a non-empty
				// registration ID, the device is registered again with that ID. The cast fails if
				// the host is not a MainActivity.
				DataCacheManager.getInstance().setNotificationEnabled(isChecked);

				MainActivity activity = (MainActivity) getActivity();
				String regID = activity.getRegistrationId(activity);
				if (regID != null && !regID.isEmpty()) {
					new WSManager(null).registerDeviceForNotification(regID);
				}
			}
		});

		loggedView = fragmentView.findViewById(R.id.settings_account_container);
		unloggedView = fragmentView.findViewById(R.id.settings_login_container);

		// One button serves both login and logout, decided by whether a user is cached at click
		// time.
		final Button loginButton = (Button) fragmentView.findViewById(R.id.settings_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login runs in its own activity; when it returns, onResume shows the result.
				if (DataCacheManager.getInstance().getLoggedUser() == null) {
					Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
					startActivity(loginIntent);
				} else {
					// An open Facebook session is closed and its token cleared before the cached
					// user is dropped. The views are swapped here because onResume does not run
					// after this click.
					if (Session.getActiveSession().getState().isOpened() == true)
						Session.getActiveSession().closeAndClearTokenInformation();
					DataCacheManager.getInstance().setLoggedUser(null);
					loggedView.setVisibility(View.GONE);
					unloggedView.setVisibility(View.VISIBLE);
				}

			}
		});

		Button canaliButton = (Button) fragmentView.findViewById(R.id.settings_canali_button);
		canaliButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A null list, an empty list or any exception thrown while reading the
					// channels all lead to the same toast instead of opening channel settings.
					if (DataCacheManager.getInstance().getChannels(true) == null || DataCacheManager.getInstance().getChannels(true).size() == 0) {
						Toast.makeText(getActivity(), "Impossibile accedere alle impostazioni dei canali", Toast.LENGTH_LONG).show();
					} else {
						NavigationManager.getInstance().showChannelsSettings();
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Impossibile accedere alle impostazioni dei canali", Toast.LENGTH_LONG).show();
				}

			}
		});
		
		Button condizioniButton = (Button) fragmentView.findViewById(R.id.settings_condizioni_button);
		condizioniButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the terms page in whatever app handles ACTION_VIEW for the URL.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal.example/mobileapp/condizioni"));
				startActivity(browserIntent);
			}
		});
		
		Button guidaButton = (Button) fragmentView.findViewById(R.id.settings_guida_button);
		guidaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the guide page the same way as the terms button.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal.example/mobileapp/guida"));
				startActivity(browserIntent);
			}
		});

		return fragmentView;
	}

	/**
	 * Always fades in on enter and fades out on exit, whatever transit and nextAnim are passed.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		Animation animation;
		if (enter) {
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		} else {
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		}
		return animation;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on each resume, so a login finished in LoginActivity shows up when the user comes
		// back.
		if (DataCacheManager.getInstance().getLoggedUser() == null) {
			loggedView.setVisibility(View.GONE);
			unloggedView.setVisibility(View.VISIBLE);
		} else {
			loggedView.setVisibility(View.VISIBLE);
			unloggedView.setVisibility(View.GONE);
			TextView username = (TextView) getView().findViewById(R.id.settings_account_name);
			username.setText(DataCacheManager.getInstance().getLoggedUser().getUsername());

			ImageView accountImage = (ImageView) getView().findViewById(R.id.settings_account_image);
			ProfilePictureView accountFBImage = (ProfilePictureView) getView().findViewById(R.id.settings_facebook_account_image);
			// Users without a Facebook ID get their avatar URL loaded by ImageLoader; Facebook
			// users get a cropped ProfilePictureView. In that case the plain image is made
			// INVISIBLE, not GONE, so it keeps its space in the layout.
			if (DataCacheManager.getInstance().getLoggedUser().getFbUserID() == null) {
				accountImage.setVisibility(View.VISIBLE);
				accountFBImage.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(DataCacheManager.getInstance().getLoggedUser().getAvatarURL(), accountImage);
			} else {
				accountImage.setVisibility(View.INVISIBLE);
				accountFBImage.setVisibility(View.VISIBLE);
				accountFBImage.setCropped(true);
				accountFBImage.setProfileId(DataCacheManager.getInstance().getLoggedUser().getFbUserID());
			}
		}

	}

	/**
	 * Stores the choice and moves the selection, so exactly one button stays selected.
	 */
	private void changeDefaultTextSize(boolean isLarge) {
		DataCacheManager.getInstance().setUseLargeTextSize(isLarge);
		if (isLarge == false) {
			normalSizeButton.setSelected(true);
			largeSizeButton.setSelected(false);
		} else {
			normalSizeButton.setSelected(false);
			largeSizeButton.setSelected(true);
		}

	}
}
