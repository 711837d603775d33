/*
 * Shows the signal level of one chosen access point as an animated meter, with a beep and a
 * blinking light that repeat faster as the signal gets stronger. Scan lists reach scanUpdated once
 * from the cache in onStart and then through the WiFiHelper observer. scanUpdated stores the
 * chosen BSSID's level in selectedLevel, and the self-rescheduling startBeep loop reads that field
 * to set its pause. onStart begins the loop and onStop ends it, together with the animation, popup
 * and playing stream. The popup lets the user pick another access point, and the choice is kept in
 * AppPreferences.
 */
package ru.fenviro.wifiscan.ui.fragment

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.util.ArrayList

import kotlin.math.abs

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.customviews.MeterView
import ru.fenviro.wifiscan.helper.WiFiDataObserver
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.ui.adapters.AccessPointShortListAdapter
import ru.fenviro.wifiscan.utils.AppPreferences

class MeterFragment : Fragment(), WiFiDataObserver {
    /**
     * Level in dBm of the chosen access point. At the initial -100, abs gives 100, which mapper
     * clamps to 90, so beeps start at the longest 4000 ms interval until a scan contains that
     * BSSID.
     */
    private var selectedLevel: Float = -100f
    private var sp: SoundPool? = null
    private var soundId: Int? = null
    /**
     * Stream returned by the last play call, kept so the next beep or onStop can stop it.
     */
    private var streamId: Int? = null
    private val beepHandler = Handler()
    /**
     * Handler only for hiding the light, so clearing it never drops a pending beep.
     */
    private val unBeepHandler = Handler()

    private var valueAnimator: ValueAnimator? = null

    /**
     * Kept as a field so the item click, outside touches and onStop can dismiss it.
     */
    var popupWindow: PopupWindow? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //SoundPool settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttrib = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val builder = SoundPool.Builder()
            builder.setAudioAttributes(audioAttrib)
            sp = builder.build()
        } else {
            // Older constructor that allows a single simultaneous stream.
            sp = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }

        if (AppPreferences.instance.canShowAdv()) {
            view.findViewById<com.google.android.gms.ads.AdView>(R.id.adView).visibility = View.VISIBLE
            MobileAds.initialize(context)
            view.findViewById<com.google.android.gms.ads.AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
        } else {
            view.findViewById<com.google.android.gms.ads.AdView>(R.id.adView).visibility = View.GONE
        }

        // Loading is asynchronous, so play calls made before decoding finishes may produce no
        // sound.
        soundId = sp?.load(context, R.raw.beep, 1)  // in 2nd param u have to pass your desire ringtone

        // The listener only persists the choice; startBeep reads isChecked again on every beep, so
        // toggling takes effect at the next beep.
        view.findViewById<Switch>(R.id.switchButton).isChecked = AppPreferences.instance.beepChecked
        view.findViewById<Switch>(R.id.switchButton).setOnCheckedChangeListener { compoundButton, isChecked ->
            AppPreferences.instance.beepChecked = isChecked
        }

        view.findViewById<CardView>(R.id.btnShowAccessPoints).setOnClickListener {
            val inflater =
                activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = inflater.inflate(R.layout.template_popup, null)
            popupWindow = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            popupView.findViewById<RecyclerView>(R.id.dataRecyclerView).layoutManager =
                LinearLayoutManager(context)
            // The adapter gets the filtered cache as it stands when the popup opens. A click
            // stores the pick and reruns scanUpdated on the full cache so the meter moves without
            // waiting for the next scan.
            popupView.findViewById<RecyclerView>(R.id.dataRecyclerView).adapter = AccessPointShortListAdapter(WiFiHelper.instance.getCacheFilterred()) { spot ->
                popupWindow?.dismiss()
                AppPreferences.instance.selectedSpotSSID = spot.SSID
                AppPreferences.instance.selectedSpotBSSID = spot.BSSID
                scanUpdated(WiFiHelper.instance.getCache())
            }

            // To close the popup window when tapped outside the popup window’s boundaries
            popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindow!!.isFocusable = true
            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.isTouchable = true
            // Returning false lets every touch continue to the popup; only ACTION_OUTSIDE is acted
            // on.
            popupWindow!!.setTouchInterceptor(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow?.dismiss();
                    }
                    return false;
                }
            })
            popupWindow?.showAsDropDown(view.findViewById<CardView>(R.id.btnShowAccessPoints))

        }

    }

    override fun onStart() {
        super.onStart()
        // Cached results are drawn before registering, so the meter has a value before the first
        // new scan arrives.
        scanUpdated(WiFiHelper.instance.getCache())
        WiFiHelper.instance.registerObserver(this)
        startBeep()
    }

    override fun onStop() {
        WiFiHelper.instance.removeObserver(this)
        valueAnimator?.cancel()
        popupWindow?.dismiss()
        // Removing pending callbacks ends the beep loop, which otherwise keeps rescheduling
        // itself.
        beepHandler.removeCallbacksAndMessages(null)
        unBeepHandler.removeCallbacksAndMessages(null)
        streamId?.let {
            sp?.stop(it)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // onViewCreated builds a new SoundPool for each view, so this one is released with its view.
        sp?.release()
        super.onDestroyView()
    }

    /**
     * Stops the previous stream, plays the beep if the switch is on, lights the diode for 250 ms
     * and queues the next call. For selectedLevel -65 the pause is (65-40)*(4000-100)/(90-40)+100
     * = 2050 ms.
     */
    public fun startBeep() {
        streamId?.let {
            sp?.pause(it)
            sp?.stop(it)
        }

        soundId?.let {
            if (view!!.findViewById<Switch>(R.id.switchButton).isChecked) {
                streamId = sp?.play(it, 1F, 1F, 1, 0, 0F)
            }
        }

        view?.findViewById<FrameLayout>(R.id.diodLight)?.visibility = View.VISIBLE
        // Clearing a pending hide gives each blink its full 250 ms.
        unBeepHandler.removeCallbacksAndMessages(null)
        unBeepHandler.postDelayed({
            view?.findViewById<FrameLayout>(R.id.diodLight)?.visibility = View.INVISIBLE
        }, 250)
        // The weaker the signal, the longer the pause before the next beep
        beepHandler.postDelayed({
            startBeep()
        }, mapper(abs(selectedLevel), 40F, 90F, 100F, 4000F).toLong())
    }

    override fun scanUpdated(data: ArrayList<ScanResult>) {
        // With no stored pick, the first filtered access point becomes the selection. An empty
        // filtered list leaves the selection unset.
        if ((AppPreferences.instance.selectedSpotSSID == null ||
            AppPreferences.instance.selectedSpotBSSID == null) &&
            WiFiHelper.instance.getCacheFilterred().size > 0) {
            try {
                AppPreferences.instance.selectedSpotSSID =
                    WiFiHelper.instance.getCacheFilterred()[0].SSID
                AppPreferences.instance.selectedSpotBSSID =
                    WiFiHelper.instance.getCacheFilterred()[0].BSSID
            } catch (e: Exception) {

            }
        }

        if (AppPreferences.instance.selectedSpotSSID != null &&
            AppPreferences.instance.selectedSpotBSSID != null) {
            view?.findViewById<TextView>(R.id.txtSSID)?.text = AppPreferences.instance.selectedSpotSSID!!
            view?.findViewById<TextView>(R.id.txtBSSID)?.text = AppPreferences.instance.selectedSpotBSSID!!
        }

        // The match is by BSSID only. If the spot is absent from this scan, selectedLevel keeps
        // its previous value.
        for (scanResult in data) {
            if (AppPreferences.instance.selectedSpotBSSID == scanResult.BSSID) {
                selectedLevel = scanResult.level.toFloat()
                break
            }
        }

        // Each new animation starts from the meter's current value, not the last target, so an
        // update arriving mid-animation continues smoothly. OvershootInterpolator briefly passes
        // the target before settling. The duration equals the configured scan time.
        valueAnimator?.cancel()
        valueAnimator =
            ValueAnimator.ofFloat(view!!.findViewById<MeterView>(R.id.viewMeter).value,
                                  selectedLevel)
        valueAnimator?.addUpdateListener {
            view!!.findViewById<MeterView>(R.id.viewMeter).value = it.animatedValue as Float
        }
        valueAnimator?.duration = AppPreferences.instance.getScanTime()
        valueAnimator?.interpolator = OvershootInterpolator()
        valueAnimator?.start()
    }

    /**
     * Clamps value into [inMin, inMax] and then maps it linearly onto [outMin, outMax]. For
     * example, 30 clamps to 40 and yields 100, and 90 or more yields 4000.
     */
    fun mapper(value: Float,
               inMin: Float,
               inMax: Float,
               outMin: Float,
               outMax: Float
    ): Float {
        val safeValue = when {
            value < inMin -> inMin
            value > inMax -> inMax
            else -> value
        }
        return ((safeValue - inMin) * (outMax - outMin) / (inMax - inMin) + outMin)
    }
}
