/*
 * Gates the main screen behind a subscription check. On create it connects a Play Billing client,
 * looks through existing subscription purchases and publishes true or false into the companion
 * `mutableLiveData`. An observer on that flag either shows the content, or fetches the
 * subscription's details into `mutableSkuDetails` and passes control to `BodyBill`. To show
 * content, a coroutine seeds the DAO from asset listings when it is empty, then on the main thread
 * wires the tabs and the grid and observes the DAO's entity list, filtering to saved items while
 * the favorite tab is active. A purchase whose acknowledgment returns OK sets the flag to true,
 * which switches to the content path.
 */
package ita.chii.skww9.activities.mainpages

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import ita.chii.skww9.R
import ita.chii.skww9.activities.mainpages.adapter.EntityAdapter
import ita.chii.skww9.combo.EntityDao
import ita.chii.skww9.combo.EntityName
import ita.chii.skww9.storm.ShoobaDooba
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class bobsleigh : AppCompatActivity(), Observer<List<EntityName>>, PurchasesUpdatedListener {

    /**
     * Assigned in `run()`, and being lateinit, any access before `run()` throws.
     */
    private lateinit var eDao: EntityDao
    private lateinit var listItemsAdapter: EntityAdapter
    /**
     * Read by `onChanged` on each list emission and set by the two tab listeners.
     */
    private var isFavoriteFilterEnabled = false
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both companion holders are replaced on every `onCreate`, so observers attached to an
        // earlier instance's holders stop receiving values.
        mutableLiveData = MutableLiveData()
        mutableSkuDetails = MutableLiveData()
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The connection completes asynchronously, and the flag is only set inside
        // `onBillingSetupFinished` when the response is OK; on any other response no value is set
        // and neither observer branch runs.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    if (purchasesResult.purchasesList != null) {
                        for (purchase in purchasesResult.purchasesList) {
                            // A purchase counts only when the package, the `sid` SKU, auto-renewal
                            // and the PURCHASED state all match; a single match is enough to set
                            // true.
                            if (purchase.packageName == packageName && purchase.sku == sid && purchase.isAutoRenewing &&
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                mutableLiveData.value = true
                            }
                        }
                    }
                    // Turns "no matching purchase" into an explicit false, so the observer always
                    // gets a definite value after a successful setup.
                    if (mutableLiveData.value == null || mutableLiveData.value != true) {
                        mutableLiveData.value = false
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
        // Runs for every value set, so a later true from `onPurchasesUpdated` still reaches
        // `run()` after false has been handled.
        mutableLiveData.observe(this, object : Observer<Boolean?> {
            override fun onChanged(aBoolean: Boolean?) {
                if (aBoolean!!) {
                    run()
                } else {
                    // Requests details for the single `sid` subscription; the first returned item
                    // is published for other code observing `mutableSkuDetails`.
                    billingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.SUBS)
                            .setSkusList(listOf(sid))
                            .build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                billingResult: BillingResult,
                                list: List<SkuDetails>?
                            ) {
                                // A null or empty list throws here, and the exception is only
                                // printed, leaving `mutableSkuDetails` without a value.
                                try {
                                    mutableSkuDetails.value = list!![0]
                                } catch (e: Exception) {
                                    println(e.toString())
                                }
                            }
                        })
                    BodyBill(this@bobsleigh, billingClient)
                }
            }
        })
    }

    /**
     * `setContentView` has to come first, because the synthetic references `skinst`, `favet` and
     * `waflist` resolve against `activity_main`.
     */
    protected fun run() {
        setContentView(R.layout.activity_main)
        eDao = getDao()
        startLoadingProcess()
    }

    private fun getDao(): EntityDao {
        return (application as ShoobaDooba).getProvidedDao()
    }

    private fun startLoadingProcess() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Seeding only when the count is zero means later launches do not insert the asset
                // entries again.
                if (eDao.countEntities() == 0) {
                    fillDb()
                }
                //switch in main thread and bind listener
                withContext(Dispatchers.Main) {
                    // The UI is wired after seeding has finished, so the adapter exists before
                    // `onChanged` first uses `listItemsAdapter`.
                    setActivityView()
                    bindObserver()
                }
            }
        }

    }

    fun setActivityView() {
        setActivityBottomMenu()
        setActivityRecyclerList()
    }

    /**
     * Called again on each tab click; it clears this activity's observers from the returned
     * LiveData before re-observing, so the latest list passes through `onChanged` with the new
     * filter.
     */
    fun bindObserver(){
        eDao.getEntities().removeObservers(this)
        eDao.getEntities().observe(this, this)
    }

    private fun setActivityBottomMenu() {
        skinst.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                isFavoriteFilterEnabled = false
                skinst.background = ContextCompat.getDrawable(this@bobsleigh, R.drawable.ic_selectedtabshape)
                favet.background = null
                bindObserver()
            }
        })
        favet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                isFavoriteFilterEnabled = true
                favet.background = ContextCompat.getDrawable(this@bobsleigh, R.drawable.ic_selectedtabshape)
                skinst.background = null
                bindObserver()
            }
        })
    }

    /**
     * Items are identified by id. Contents compare the saved flag and both image names, so
     * toggling a favorite counts as a change for that cell.
     */
    private fun createNewAdapter() :EntityAdapter {
        val diffCallback = object :  DiffUtil.ItemCallback<EntityName> () {
            override fun areItemsTheSame(oldSc: EntityName, newSc: EntityName): Boolean =
                oldSc.id == newSc.id

            override fun areContentsTheSame(oldSc: EntityName, newSc: EntityName): Boolean {
                return  oldSc.isItemWasSaved == newSc.isItemWasSaved &&
                        oldSc.firstImage == newSc.firstImage &&
                        oldSc.secondImage == newSc.secondImage &&
                        oldSc.id == newSc.id
            }
        }
        val adapter = EntityAdapter(diffCallback)
        listItemsAdapter = adapter
        // Clicking a cell opens a details fragment, and toggling a checkbox flips and persists
        // that entity's saved flag.
        adapter.clickedInList = this::openEntityDetailsScreen
        adapter.checkboxChanged = { updateItemInfo(it) }
        return adapter
    }

    private fun setActivityRecyclerList() {
        waflist.layoutManager = GridLayoutManager(this, 2)
        waflist.adapter = createNewAdapter()
    }

    private fun openEntityDetailsScreen(e: EntityName){
        supportFragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .add(R.id.herewillbefragment, EntityFragment.createWithEntity(e)).commit()
    }

    /**
     * Flips the flag on the very object held by the list, then hands it to the DAO to persist.
     */
    fun updateItemInfo(en: EntityName) {
        en.isItemWasSaved = !en.isItemWasSaved
        eDao.changeFaveItem(en)
    }

    override fun onChanged(entities: List<EntityName>?) {
        entities?.let {
            // Example: with saved flags [true, false, true] and the favorite tab active, two items
            // are submitted; with the other tab active, all three are.
            val data = if (isFavoriteFilterEnabled) entities.filter { it.isItemWasSaved } else entities
            listItemsAdapter.submitList(data)
            listItemsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Pairs the two asset listings by index: entity i receives i, the i-th `firstImagesPath` name,
     * the i-th `secondImagesPath` name and false. Example: listings [x.png, y.png] and [a.png,
     * b.png] give (0, x.png, a.png, false) and (1, y.png, b.png, false). A null preview listing
     * yields an empty first name.
     */
    suspend fun fillDb() {
        val entList = mutableListOf<EntityName>()
        val skinFiles = assets.list(ShoobaDooba.secondImagesPath)
        val previewFiles = assets.list(ShoobaDooba.firstImagesPath)
        skinFiles?.forEachIndexed { i, s ->
            val fileName = previewFiles?.get(i) ?: ""
            entList.add(
                EntityName(
                    i,
                    fileName,
                    s,
                    false
                )
            )
        }
        eDao.fillDB(entList)
    }

    /**
     * Purchases matching the package, `sid` and the PURCHASED state are acknowledged. Unlike the
     * check in setup, auto-renewal is not required here. Only an OK acknowledgment sets the flag
     * to true, which the `onCreate` observer turns into `run()`.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if (purchases != null) {
            try {
                for (purchase in purchases) {
                    if (purchase.packageName == packageName && purchase.sku == sid &&
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        billingClient.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                            object : AcknowledgePurchaseResponseListener {
                                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) mutableLiveData.value = true
                                }
                            })
                    }
                }
            } catch (E: Exception) {
                println(E.toString())
            }
        }
    }

    /**
     * The single SKU id used both for the details query and for matching purchases.
     */
    val sid = "better_than_way_out"
    /**
     * Static holders shared by every instance of this activity, recreated in each `onCreate`.
     */
    companion object {
        lateinit var mutableLiveData: MutableLiveData<Boolean>
        lateinit var mutableSkuDetails: MutableLiveData<SkuDetails>
    }
}
