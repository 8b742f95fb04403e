/*
 * Hosts the app screen: a white RelativeLayout holding a MainView, with the activity published as
 * Constants.context for the static helpers. Tapping add opens the system audio picker, and the
 * picked URI goes to MainView.addTrackWithUri. Each picker result then shows an interstitial ad if
 * one is loaded. Otherwise Constants.isShown becomes false, and the next add needs a network,
 * which also starts an ad load. isAdLoaded and isLoading keep at most one load in flight.
 */
package com.ellaren.mashup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

    /**
     * Request code for the picker, matched in onActivityResult.
     */
    int SONG_REQUEST = 1;
    ImageView logo;
    private RelativeLayout mainLayout;
    private MainView activityView;
    private InterstitialAd interstitial;
    private boolean isAdLoaded;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Closing an ad loads the next one. A successful load re-enables adding without a network,
        // and a failed load clears isLoading so loadInterstitial can try again.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                isAdLoaded = false;
                loadInterstitial();
            }

            @Override
            public void onAdLoaded() {
                Constants.isShown = true;
                isAdLoaded = true;
                isLoading = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                isAdLoaded = false;
                isLoading = false;
            }
        });
        isAdLoaded = false;
        isLoading = false;
        loadInterstitial();
        Constants.isShown = true;
        mainLayout = new RelativeLayout(this);
        mainLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        mainLayout.setBackgroundColor(Color.WHITE);
        setContentView(mainLayout);
        // Set before the views are built, since the Constants helpers that MainView calls use it
        // for dialogs, toasts and density.
        Constants.context = this;

        addViews();

    }

    private void addViews() {
        activityView = new MainView(this);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activityView.setLayoutParams(viewParams);
        // With isShown true the picker opens at once. Otherwise it opens only when a network is
        // available, after starting an ad load; without a network only a toast appears.
        activityView.setDelegate(new Delegate() {
            @Override
            public void addButtonPressed() {
                if (Constants.isShown) {
                    Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickerIntent.setType("audio/*");
                    startActivityForResult(pickerIntent, SONG_REQUEST);
                } else {
                    if (Constants.isNetworkAvailable()) {
                        loadInterstitial();
                        Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        pickerIntent.setType("audio/*");
                        startActivityForResult(pickerIntent, SONG_REQUEST);
                    } else {
                        Constants.displayToast("Connect to internet to continue");
                    }
                }
            }
        });
        mainLayout.addView(activityView);
        // MainView.addViews needs a real width and height, which exist only after layout. So it
        // runs on the first pre-draw, and the listener removes itself so it runs once.
        mainLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                activityView.addViews();
                return true;
            }
        });
    }

    /**
     * Does nothing while a load is running or an ad is waiting; the emulator is registered as a
     * test device.
     */
    public void loadInterstitial() {
        if (!isLoading && !isAdLoaded) {
            isAdLoaded = false;
            isLoading = true;
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();

            interstitial.loadAd(adRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SONG_REQUEST && resultCode == RESULT_OK) {
            Uri songUri = data.getData();
            activityView.addTrackWithUri(songUri);
        } else {
            Log.d("Song request", "nothing happened");
        }
        if (isAdLoaded) {
            Constants.isShown = true;
            interstitial.show();
        } else {
            Constants.isShown = false;
            loadInterstitial();
        }
    }
}
