/*
 * Shows a searchable list of Wi-Fi vendor names and an interstitial advert when the user leaves.
 * Each text change reruns findVendors, which queries the vendor database with the upper-cased
 * text, may insert an advert marker into the results and pushes them into the list adapter. An
 * interstitial is loaded once in onCreate. onBackPressed shows it if it is ready and adverts are
 * allowed, and the ad's close callback calls onBackPressed again. Because advOpened is then true,
 * that second call really leaves the screen.
 */
package ru.fenviro.wifiscan.ui.activity

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_vendors.*
import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.presenter.Presenter
import ru.fenviro.wifiscan.ui.adapters.VendorsListAdapter
import ru.fenviro.wifiscan.utils.AppPreferences

class VendorsActivity : BaseActivity() {
    /**
     * Set once the interstitial has opened; it lets the back press triggered by closing the ad
     * skip the advert branch and exit.
     */
    var advOpened = false
    /**
     * Loaded once in onCreate and never reloaded, so at most one interstitial is shown for each
     * time this screen is opened.
     */
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setTheme(AppPreferences.instance.getTheme());
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendors)
        setSupportActionBar(toolbar)


        supportActionBar?.apply {
            title = getString(R.string.vendor_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        vendorRecycler.setHasFixedSize(true)
        vendorRecycler.layoutManager = LinearLayoutManager(this)
        // Fills the list once with the empty query before any text is typed.
        findVendors()

        textVendor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                findVendors()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        textVendor.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // The search key only hides the keyboard; the list already follows each text
                // change through the TextWatcher.
                if (p1 == EditorInfo.IME_ACTION_SEARCH) {
                    val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(textVendor.windowToken, 0)
                }

                // Returning false leaves the editor action to the default handling as well.
                return false
            }
        })


        MobileAds.initialize(this)
        interstitialAd = InterstitialAd(this)
        interstitialAd?.adUnitId = getString(R.string.admob_back_pressed_adv)
        interstitialAd?.adListener = object: AdListener() {
            override fun onAdFailedToLoad(p0: Int) {
                // nothing here
            }

            override fun onAdLeftApplication() {
                // nothing here
            }

            override fun onAdOpened() {
                // remember, that advert has appeared
                advOpened = true
            }

            override fun onAdLoaded() {
                // nothing here
            }

            // Closing the ad runs the deferred back press; advOpened is already true, so this call
            // goes to super.onBackPressed.
            override fun onAdClosed() {
                // user closed advert, processing back btn now
                onBackPressed()
            }
        }

        interstitialAd?.loadAd(AdRequest.Builder().build())
    }

    fun findVendors() {
        val vendors = ArrayList<String>()
        // Matching uses the upper-cased query, so the case of the typed text does not matter.
        val availableVendors = WiFiHelper.instance.vendorDB.smartFindVendors(textVendor.text.toString().toUpperCase())
        availableVendors.forEach { vendor ->
            vendors.add(vendor)

            // The size reaches exactly 7 only once, so at most one marker is added. With 10
            // matches and adverts on, the list holds 11 items and the marker is at index 7; with 7
            // or fewer matches the marker goes last or is not added.
            if (vendors.size == 7 && AppPreferences.getInstance().canShowAdv()) {
                // after the seventh item an advertisement is inserted
                vendors.add(AppPreferences.ADVERTISE_LABEL)
            }
        }

        // Reuses the existing adapter on later searches and only swaps its items, so the
        // RecyclerView is not given a new adapter on each keystroke.
        if (vendorRecycler.adapter != null && vendorRecycler.adapter is VendorsListAdapter) {
            (vendorRecycler.adapter as VendorsListAdapter).items = vendors
            (vendorRecycler.adapter as VendorsListAdapter).notifyDataSetChanged()
        } else {
            vendorRecycler.adapter = VendorsListAdapter(vendors)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The advert is tried only on the first back press and only while adverts are allowed. If
        // the ad is not loaded or is null, the activity exits right away. If it is shown, the exit
        // is deferred to onAdClosed.
        if (!advOpened && AppPreferences.getInstance().canShowAdv()) {
            // show an advertisement before leaving, if one is loaded
            interstitialAd?.run {
                if (this.isLoaded) {
                    this.show()
                } else {
                    super.onBackPressed()
                }
            } ?: super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun getPresenter(): Presenter? = null
}
