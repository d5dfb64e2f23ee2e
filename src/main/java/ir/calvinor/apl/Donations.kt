/*
 * Shows a user's online payments and bank deposits, with a summary, a six-month chart and two
 * tabs. onCreate checks the connection and creates the item lists. loadPayments gets a token,
 * cookie, username and key from ServerTokenTime, then posts them to the payments endpoint. The
 * response fills donationItems, depositItems and the totals, sets the summary text views, draws
 * the chart and only then builds the tab pager. Because of that order, the adapter and its tabs
 * are created after the lists hold their items.
 */
package ir.calvinor.apl

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import ir.calvinor.apl.Helpers.General
import ir.calvinor.apl.Helpers.Network
import ir.calvinor.apl.Helpers.Preferences
import ir.calvinor.apl.Models.Deposits

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import kotlinx.android.synthetic.main.donations.*

import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION")
class Donations : AppCompatActivity() {

    var donationsCurrentPage = 0
    var depositsCurrentPage = 0
    /**
     * Filled from the server's donationsTotal and depositsTotal fields, not from list sizes, so
     * they can differ from how many items this response carried.
     */
    var totalDonations = 0
    var totalDeposits = 0
    /**
     * Both lists are created in onCreate only after the connection check passes; if it fails they
     * stay uninitialized, and reading them throws UninitializedPropertyAccessException.
     */
    internal lateinit var donationItems: ArrayList<ir.calvinor.apl.Models.Donations>
    internal lateinit var depositItems: ArrayList<Deposits>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        General().initCalligraphy()
        General().forceRTL(window)
        setContentView(R.layout.donations)
        // The view event is logged only when the user has reports enabled in preferences.
        if (Preferences().isReportsEnabled(this))
            Answers.getInstance().logContentView(ContentViewEvent().putContentName("User Donations"))

        General().setupToolbar(this@Donations, donationsToolbar)
        setSupportActionBar(donationsToolbar)
        donationsToolbar.setNavigationOnClickListener { finish() }
        supportActionBar!!.title = "حمایت ها"

        // Returning here skips creating the lists and sending the request, so the screen keeps its
        // layout with nothing loaded.
        if (!General().handleConnectionErrors(this@Donations))
            return

        donationItems = ArrayList()
        depositItems = ArrayList()
        // The request is asynchronous; onResponse builds the tabs once the items and totals are
        // in, and reveals the pager.
        loadPayments()
    }

    /**
     * Expects the newest month first in the array and exactly six entries: index i is placed at x
     * = 5 - i, so months[5] lands at x 0 and months[0] at x 5. Labels are added in the same
     * reverse order, so labels[x] names the month drawn at x.
     */
    fun initChart(months: JSONArray) {
        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()
        var i = months.length() - 1
        while (i >= 0) {
            val month = months.get(i) as JSONObject
            labels.add(month.getString("month"))
            entries.add(Entry(5f - i, month.getInt("count").toFloat()))
            i--
        }
        val lineDataSet = LineDataSet(entries, "")
        // The gradient drawable fill is used on API 18 and up; older devices get a solid white
        // fill instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            lineDataSet.fillDrawable = ContextCompat.getDrawable(this@Donations, R.drawable.ic_white_gradient)
        else
            lineDataSet.fillColor = Color.WHITE
        lineDataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        lineDataSet.setDrawIcons(false)
        lineDataSet.setDrawValues(false)
        lineDataSet.formLineWidth = 1f
        lineDataSet.formSize = 15f
        lineDataSet.valueTextSize = 11f
        lineDataSet.color = Color.parseColor("#ffffff")
        lineDataSet.valueTextColor = Color.WHITE
        lineDataSet.lineWidth = 2.0f
        lineDataSet.circleRadius = 6.0f
        lineDataSet.setDrawCircles(false)
        lineDataSet.setDrawFilled(true)
        // Returning the left axis minimum makes the filled area reach down to the bottom of the
        // axis rather than stopping at the zero line.
        lineDataSet.fillFormatter = IFillFormatter { dataSet, dataProvider ->
            donationsChart.axisLeft.axisMinimum
        }

        val lineData = LineData(lineDataSet)
        lineData.setHighlightEnabled(false)
        donationsChart.data = lineData
        donationsChart.setDrawGridBackground(false)
        donationsChart.setDrawBorders(false)
        donationsChart.xAxis.setDrawAxisLine(false)
        donationsChart.xAxis.setDrawGridLines(false)
        // Forcing six evenly spaced labels matches the six points at x 0 to 5, so each month name
        // sits under its point.
        donationsChart.xAxis.setLabelCount(6, true)
        donationsChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        donationsChart.xAxis.textSize = 11f
        donationsChart.xAxis.textColor = Color.parseColor("#ffffff")
        donationsChart.xAxis.typeface = General().getLightTypeface(this@Donations)
        // Maps each x value to the string at that index in labels, built in the loop above.
        donationsChart.xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        donationsChart.axisLeft.gridColor = Color.parseColor("#40FFFFFF")
        donationsChart.axisLeft.enableGridDashedLine(10f, 6f, 0f)
        donationsChart.axisLeft.position = YAxis.YAxisLabelPosition.INSIDE_CHART
        donationsChart.axisLeft.textColor = Color.WHITE
        donationsChart.axisLeft.setLabelCount(4)
        // A color of 0 is fully transparent, which hides the left axis line while keeping its
        // labels and dashed grid.
        donationsChart.axisLeft.axisLineColor = 0
        donationsChart.axisLeft.typeface = General().getLightTypeface(this@Donations)
        donationsChart.axisLeft.textSize = 12f
        // Y-axis values are shown as amounts formatted by populateAmount rather than as raw
        // floats.
        donationsChart.axisLeft.valueFormatter = IAxisValueFormatter { value, axis -> General().populateAmount(value) }
        donationsChart.axisRight.isEnabled = false
        donationsChart.setExtraOffsets(20f, 0f, 20f, 20f)
        donationsChart.legend.isEnabled = false
        donationsChart.description.isEnabled = false
        donationsChart.setPinchZoom(false)
        donationsChart.setScaleEnabled(false)
        donationsChart.isDragEnabled = false
        // Touch, drag, scale and pinch are all disabled, so the chart is display-only;
        // highlighting is also off on the data.
        donationsChart.setTouchEnabled(false)
        donationsChart.invalidate()
        // Animates the values rising along Y over 1000 ms after the chart has been redrawn with
        // the new data.
        donationsChart.animateY(1000)
    }

    /**
     * Called only from onResponse, after the item lists are filled. setupWithViewPager builds the
     * tabs from the adapter's getPageTitle strings.
     */
    private fun initList() {
        val adapter = ViewPagerAdapter()
        donationsViewPager.adapter = adapter
        donationsViewPager.currentItem = 0
        donationsTabLayout.setupWithViewPager(donationsViewPager)
        donationsViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {

            }

            // Each page change restyles the tab labels through changeTabsFont with a grey color.
            override fun onPageSelected(i: Int) {
                donationsViewPager.currentItem = i
                General().changeTabsFont(donationsTabLayout, Color.parseColor("#888888"))
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })
    }

    /**
     * Fixed two-page adapter: page 0 is DonationsTab1 and page 1 is DonationsTab2.
     * FragmentPagerAdapter asks getItem only when its fragment manager has no fragment for that
     * position yet.
     */
    inner class ViewPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        private val tabTitles = arrayOf("پرداخت های آنلاین", "واریزها")

        override fun getItem(i: Int): Fragment {
            return if (i == 0) DonationsTab1() else DonationsTab2()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Indexes the two-element title array, so positions other than 0 or 1 would throw;
            // getCount keeps the pager within that range.
            return tabTitles[position]
        }

        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * The token step must finish before the post, because the request needs its username, key,
     * XSRF token and cookie.
     */
    private fun loadPayments() {
        ServerTokenTime(this@Donations).setOnTokenTimeReceivedListener(object : Interfaces.TokenTime {
            override fun tokenTimeReceived(token: String, cookie: String, username: String, key: String, key2: String) {
                AndroidNetworking.post(Network().mainUrl + "mobile/post/user/payments")
                        .addBodyParameter("username", username)
                        .addBodyParameter("key", key)
                        .setPriority(Priority.HIGH)
                        .addHeaders("X-XSRF-TOKEN", token)
                        .addHeaders("cookie", cookie)
                        .build().getAsJSONObject(object : JSONObjectRequestListener {
                            // Hides the spinner first. It then reads the arrays, totals and
                            // summary strings. A null response fails at the !! and a missing key
                            // throws JSONException.
                            override fun onResponse(response: JSONObject?) {
                                hideLoading()
                                val donations = response!!.getJSONArray("donations")
                                totalDonations = response.getInt("donationsTotal")
                                val deposits = response.getJSONArray("deposits")
                                totalDeposits = response.getInt("depositsTotal")
                                val donationsCount = donations.length()
                                // Items are appended in server order, so each tab shows them in
                                // that same order.
                                for (i in 0 until donationsCount)
                                    loadDonationItems(donations, i)
                                val depositsCount = deposits.length()
                                for (i in 0 until depositsCount)
                                    loadDepositsItems(deposits, i)

                                val donationsLastPayment = findViewById<TextView>(R.id.donationsLastPayment)
                                donationsLastPayment.text = response.getString("lastPaymentDate")

                                val donationsPaymentsPrice = findViewById<TextView>(R.id.donationsPaymentsPrice)
                                donationsPaymentsPrice.text = response.getString("paymentsPrice")

                                val donationsPaymentsCount = findViewById<TextView>(R.id.donationsPaymentsCount)
                                donationsPaymentsCount.text = response.getString("paymentsCount")

                                val lastPayments = response.getJSONArray("lastPayments")
                                // The chart and tabs are built even when the user has neither
                                // donations nor deposits; only their visibility depends on the
                                // flags below.
                                initChart(lastPayments)
                                initList()

                                // The empty message appears only when both hasDonations and
                                // hasDeposits are false; otherwise the app bar content, tabs and
                                // pager fade in.
                                if (!response.getBoolean("hasDonations") && !response.getBoolean("hasDeposits")) {
                                    noItems.visibility = TextView.VISIBLE
                                } else
                                    General().showWithFade(donationsAppBarContent, donationsTabLayout, donationsViewPager)
                            }

                            // Network or server failures go to the shared connection error handler
                            // along with the error object.
                            override fun onError(anError: ANError?) {
                                General().handleConnectionErrors(this@Donations, anError)
                            }
                        })
            }
        })
    }

    /**
     * Reads the object at index and builds one donation model. Arguments follow the constructor's
     * order: title, transactionId, price, status, statusString, dateString, date. status must be
     * readable as an int, or getInt throws.
     */
    fun loadDonationItems(item: JSONArray, index: Int) {
        val donation = item.getJSONObject(index)
        val title = donation.getString("title")
        val transactionId = donation.getString("transactionId")
        val price = donation.getString("price")
        val status = donation.getInt("status")
        val statusString = donation.getString("statusString")
        val dateString = donation.getString("dateString")
        val date = donation.getString("date")
        val donationItem = ir.calvinor.apl.Models.Donations(title, transactionId, price, status, statusString, dateString, date)
        donationItems.add(donationItem)
    }

    /**
     * Same pattern as loadDonationItems, for deposits. transferType and trackingCode take the
     * places of title and transactionId.
     */
    fun loadDepositsItems(item: JSONArray, index: Int) {
        val deposit = item.getJSONObject(index)
        val transferType = deposit.getString("transferType")
        val trackingCode = deposit.getString("trackingCode")
        val price = deposit.getString("price")
        val status = deposit.getInt("status")
        val statusString = deposit.getString("statusString")
        val dateString = deposit.getString("dateString")
        val date = deposit.getString("date")
        val depositItem = Deposits(transferType, trackingCode, price, status, statusString, dateString, date)
        depositItems.add(depositItem)
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    /**
     * Wrapping the base context with ViewPump lets the inflation interceptors, such as the
     * Calligraphy font setup, apply to this activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

}
