/*
 * Holds the saved-card list for a picker screen: it trims the list to the rows that fit, toggles
 * between the trimmed and the full list, and updates the list after a delete. allCards is the
 * master list. displayedCards is a copy rebuilt from it without a leading Sodexo entry.
 * visibleCards is what the view observes. Once a delete succeeds, isDeleted turns true, and from
 * then on limitCards trims displayedCards instead of the list it is given.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.util.DisplayMetrics
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import kotlin.math.roundToInt

class SavedCardsViewModel(
    application: Application,
    mParam: Map<String, Any?>
) : AndroidViewModel(application), OnDeleteSavedOptionListener {

    var allCards: ArrayList<PaymentMode> = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    val visibleCards = MutableLiveData<ArrayList<PaymentMode>>()
    private var displayedCards: ArrayList<PaymentMode> = arrayListOf()
    val headerText: MutableLiveData<String> = MutableLiveData()


    lateinit var selectedCard: SavedCardOption
    /**
     * Must be set before the delete callback runs, since onDeletedSuccessfully matches cards
     * against it.
     */
    var cardTokenToDelete: String? = null

    private var visibleCount: Int? = null
    private var visibleItemCount: Int? = null

    var hasMoreCards = MutableLiveData<Boolean>()
    var titleText = MutableLiveData<String>()
    var toggleButtonText = MutableLiveData<String>()
    var isExpanded = MutableLiveData<Boolean>()
    var showCardsList = MutableLiveData<Boolean>()
    var showDeleteDialog = MutableLiveData<Boolean>()
    var isSaveEnabled = MutableLiveData<Boolean>()
    var isCvvRequired = MutableLiveData<Boolean>()
    var isDeleted = MutableLiveData<Boolean>()
    var isProgressVisible = MutableLiveData<Boolean>()
    var isEmptyList = MutableLiveData<Boolean>()
    var errorResponse = MutableLiveData<ErrorResponse>()
    var showNoCardsMessage = MutableLiveData<Boolean>()
    var showViewMoreButton = MutableLiveData<Boolean>()
    var showEditButton = MutableLiveData<Boolean>()
    var deleteMessage = MutableLiveData<String>()
    private val application: Application = application

    fun limitCards(
        max: Int,
        list: ArrayList<PaymentMode>,
        initiatedFrom: String
    ): ArrayList<PaymentMode> {
        // The list is rebuilt on every call, so it reflects any removals made in allCards.
        refreshDisplayedCards()
        val baseList =
            if (isDeleted.value == true || initiatedFrom == "Cards") displayedCards else list
        // For example, with max 3 and five cards, the first three are returned and hasMoreCards
        // becomes true.
        return if (baseList.size > max) {
            hasMoreCards.value = true
            ArrayList(baseList.take(max))
        } else {
            hasMoreCards.value = false
            ArrayList(baseList)
        }
    }

    private fun refreshDisplayedCards() {
        displayedCards.clear()
        // A new copy is made, so removeAt below never changes allCards.
        displayedCards = ArrayList(allCards)
        // a leading Sodexo entry is not listed with the saved cards
         if (allCards.isNotEmpty() && allCards[0].type == PaymentType.SODEXO) {
             displayedCards.removeAt(0)
         }
    }

    fun updateViewMoreVisibility(scrollBarHeight: Int) {
        val cardHeightPx =
            application.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt()
        // The button shows only when the area is taller than one card. For example, with a 100 px
        // card, a height of 250 shows it and 80 hides it.
        if (scrollBarHeight > 0 && scrollBarHeight > cardHeightPx) {
            visibleCount = scrollBarHeight
            showViewMoreButton.value = true
        } else {
            showViewMoreButton.value = false
        }

        toggleButtonText.value = application.getString(R.string.payu_view_more_cards)
    }

    fun updateColumnLayout(scrollBarHeight: Int, initiatedFrom: String) {
        val itemHeightDp =
            pxToDp(application.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt())
        val scrollHeightDp = pxToDp(scrollBarHeight)
        // Integer division floors the result. For example, 250 dp over 80 dp items gives 3 rows.
        val visibleRows =  scrollHeightDp / itemHeightDp
        visibleItemCount = visibleRows
        visibleCards.value = limitCards(visibleRows, allCards, initiatedFrom)
    }

    fun toggleViewMore(viewMoreText: String?) {
        // The button's current text decides the direction. Expanding shows all of allCards,
        // including any Sodexo entry.
        if (viewMoreText == application.getString(R.string.payu_view_more_cards)) {
            toggleButtonText.value = application.getString(R.string.payu_view_less_cards)
            isExpanded.value = true
            visibleCards.value = allCards
        } else {
            isExpanded.value = false
            toggleButtonText.value = application.getString(R.string.payu_view_more_cards)
        }
    }

    private fun pxToDp(px: Int): Int {
        val displayMetrics = application.resources.displayMetrics
        // Divides by xdpi / 160. For example, with xdpi 320, 300 px becomes 150 dp.
        return (px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    override fun onDeletedSuccessfully() {
        if (allCards.isEmpty()) {
            isEmptyList.value = true
        } else {
            var i = 0
            // Only the first non-Sodexo card whose first option detail has the matching token is
            // removed.
            while (i < allCards.size) {
                if (allCards[i].type != PaymentType.SODEXO &&
                    (allCards[i].optionDetail!![0] as SavedCardOption).cardToken == cardTokenToDelete
                ) {
                    allCards.remove(allCards[i])
                    break
                }
                i++
            }
            val shownCards = visibleCards.value
            // If the shown list is allCards itself, as after expanding, the removal has shrunk it
            // too, so the sizes match.
            if (shownCards != null && shownCards.size == allCards.size) {
                if (visibleItemCount != null && allCards.size == visibleItemCount) {
                    hasMoreCards.value = false
                }
            }
            // The last card is gone, whatever list was shown.
            if (allCards.isEmpty()) {
                isEmptyList.value = true
                showNoCardsMessage.value = true
            }
            // The full list is published, and isDeleted makes later limitCards calls use the
            // refreshed displayedCards.
            visibleCards.value = allCards
            refreshDisplayedCards()
            isDeleted.value = true
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        this.errorResponse.value = errorResponse
    }

    override fun showProgressDialog(visible: Boolean) {
        isProgressVisible.value = visible
    }
}
