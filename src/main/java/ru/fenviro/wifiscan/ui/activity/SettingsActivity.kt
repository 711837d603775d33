/*
 * Runs the settings screen: scan interval, Wi-Fi auto on/off, keep-screen-on, and an option to
 * turn adverts off by watching a rewarded video. onResume loads the stored preferences into the
 * controls, and each control's listener writes changes straight back to AppPreferences. Tapping
 * the disable-ads button either shows an already loaded rewarded video or shows the progress
 * dialog and starts a load. onRewardedVideoAdLoaded then shows the video, and each ad callback
 * closes the dialog. A reward, or a failed load, calls disableAd, which saves the ad-off flag and
 * updates the status text.
 */
package ru.fenviro.wifiscan.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import kotlinx.android.synthetic.main.activity_settings.*
import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.customviews.ProgressStatus
import ru.fenviro.wifiscan.presenter.Presenter
import ru.fenviro.wifiscan.utils.AppPreferences

class SettingsActivity : BaseActivity(), RewardedVideoAdListener {
    /**
     * Progress dialog shown while a rewarded video loads; created in onCreate and cancelable, so
     * the user can dismiss it while waiting.
     */
    private var progressStatus: Dialog? = null
    /**
     * Created in onCreate and tied to this activity's lifecycle through resume, pause and destroy.
     */
    private var rewardedVideoAd: RewardedVideoAd? = null


    override fun onRewardedVideoAdClosed() {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }
    }

    override fun onRewardedVideoAdLeftApplication() {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }
    }

    /**
     * A load is only requested from the button click when no video was ready, so the video is
     * shown as soon as it arrives.
     */
    override fun onRewardedVideoAdLoaded() {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }

        rewardedVideoAd?.run {
            this.show()
        }
    }

    override fun onRewardedVideoAdOpened() {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }
    }

    override fun onRewardedVideoCompleted() {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }
    }

    /**
     * Watching to the reward point is what turns adverts off.
     */
    override fun onRewarded(p0: RewardItem?) {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }

        disableAd()
    }

    override fun onRewardedVideoStarted() {
        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }
    }

    override fun onRewardedVideoAdFailedToLoad(p0: Int) {
        disableAd()

        progressStatus?.run {
            if (this.isShowing) {
                this.dismiss()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(AppPreferences.instance.getTheme());
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        progressStatus = ProgressStatus.progressStatus(this)
        progressStatus?.setCancelable(true)

        setSupportActionBar(toolbar)


        supportActionBar?.apply {
            title = getString(R.string.settings_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
        }


        MobileAds.initialize(this)
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        // Registers this activity so the RewardedVideoAdListener callbacks above receive the load
        // and playback events.
        rewardedVideoAd!!.setRewardedVideoAdListener(this@SettingsActivity)

        intervalSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Seekbar progress is zero-based and maps to whole seconds: progress 3 stores 4000
                // ms, so the shortest interval is 1 second.
                AppPreferences.instance.setScanTime(((progress + 1) * 1000).toLong())
                txtScanInterval.text = getString(R.string.settings_scan_interval_mask, (progress + 1).toString())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // nothing here
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // nothing here
            }
        })


        // Each switch writes its new state at once; setting isChecked in onResume fires these
        // listeners too, which writes the stored value back unchanged.
        wifiOnSwitcher.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            AppPreferences.instance.setAutoStartWiFi(b)
        }

        wifiOffSwitcher.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            AppPreferences.instance.setAutoEndWiFi(b)
        }

        keepOnSwitcher.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
            AppPreferences.instance.setKeepScreen(b)
        }

        btnDisableAdv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Returns early once adverts are already off, so no further video is loaded or
                // shown.
                if (!AppPreferences.getInstance().canShowAdv()) {
                    // adverts are disabled already
                    return
                }

                rewardedVideoAd?.let {
                    if (it.isLoaded) {
                        it.show()
                    } else {
                        progressStatus?.apply {
                            if (!this.isShowing) {
                                this.show()
                            }

                        }

                        // The result arrives later through onRewardedVideoAdLoaded or
                        // onRewardedVideoAdFailedToLoad, and both close the dialog.
                        rewardedVideoAd!!.loadAd(getString(R.string.admob_reward_adv), AdRequest.Builder().build());
                    }
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()

        // Inverse of the seekbar mapping: a stored 4000 ms gives progress 4000/1000 - 1 = 3; a
        // programmatic change here can fire onProgressChanged, which saves the same value again.
        intervalSeekbar.progress = (AppPreferences.instance.getScanTime() / 1000).toInt() - 1

        txtScanInterval.text = getString(R.string.settings_scan_interval_mask, (intervalSeekbar.progress + 1).toString())

        wifiOnSwitcher.isChecked = AppPreferences.instance.getAutoStartWiFi()
        wifiOffSwitcher.isChecked = AppPreferences.instance.getAutoEndWiFi()
        keepOnSwitcher.isChecked = AppPreferences.instance.getKeepScreen()


        // Refreshed on every resume, so the text matches the stored flag even if it changed on
        // another screen.
        if (AppPreferences.getInstance().canShowAdv()) {
            txtAdvStatus.text = getString(R.string.settings_need_to_watch_ads)
        } else {
            txtAdvStatus.text = getString(R.string.settnigs_ads_disabled)
        }


        rewardedVideoAd?.run {
            this.resume(this@SettingsActivity)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow acts like the back button.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Persists the ad-off flag and updates the status text right away, without waiting for the
     * next onResume.
     */
    private fun disableAd() {
        AppPreferences.getInstance().setAdvertOff()
        txtAdvStatus.text = getString(R.string.settnigs_ads_disabled)
    }


    override fun onPause() {
        super.onPause()

        rewardedVideoAd?.run {
            this.pause(this@SettingsActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        rewardedVideoAd?.run {
            this.destroy(this@SettingsActivity)
        }
    }

    override fun getPresenter(): Presenter? = null
}
