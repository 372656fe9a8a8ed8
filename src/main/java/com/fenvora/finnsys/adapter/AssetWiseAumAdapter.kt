/*
 * Shows AUM totals as a RecyclerView list whose first row is a chart header and whose other rows
 * each show one AumModel. getItemViewType marks position 0 as TOP_VIEW and every other position as
 * ITEM_VIEW. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it,
 * shifting item positions down by one to index aumItemList. The header builds pie slices from each
 * item's percent and sums every item's aum for the total, while item rows show the name and amount
 * tinted with the item's color. setData swaps the list and aumType and redraws every row.
 */
package com.fenvora.finnsys.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.common.PieHelper
import com.fenvora.finnsys.common.PieView
import com.fenvora.finnsys.common.Utility
import com.fenvora.finnsys.fragment.AUMReportsFragment
import com.fenvora.finnsys.model.AumModel

import java.util.ArrayList

class AssetWiseAumAdapter(
    private val context: Context,
    private var aumItemList: ArrayList<AumModel>? = null,
    private var aumType: String
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and checked in both onCreateViewHolder and
     * onBindViewHolder; they only need to differ from each other.
     */
    val TOP_VIEW = 1
    val ITEM_VIEW = 2

    // One extra row for the chart header at position 0
    override fun getItemCount(): Int {
        // A null list still yields one row, so the header always shows; a list of 3 items gives 4
        // rows.
        return aumItemList?.size?.plus(1) ?: 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TOP_VIEW else ITEM_VIEW
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            ITEM_VIEW -> {
                val holder = viewHolder as AssetWiseAumViewHolder
                // Row positions start at 1 because of the header, so position 1 reads index 0 and
                // the last position reads the last item.
                holder.tvReportType.text = aumItemList?.get(position-1)?.item
                holder.tvPercent.text = "\u20B9" + Utility.currencySuffixFormat(aumItemList?.get(position-1)?.aum)
                // Falls back to the app's green when the item or its color is null; the pie slices
                // use the same fallback, so a row's tint matches its slice.
                val color = aumItemList?.get(position-1)?.color ?: ContextCompat.getColor(context, R.color.color_23BC26)
                // mutate() gives this view its own drawable state, so recoloring it does not
                // change other views loaded from the same resource; any other background type is
                // left as is, while the amount text is still tinted.
                when (val background = holder.imgCircle.background?.mutate()) {
                    is ShapeDrawable -> {
                        background.paint.color = color
                    }
                    is GradientDrawable -> {
                        background.setColor(color)
                    }
                    is ColorDrawable -> {
                        background.color = color
                    }
                    else -> {
                    }
                }
                holder.tvPercent.setTextColor(color)
            }
            TOP_VIEW -> {
                val holder = viewHolder as TopViewItemHolder
                val pieList: ArrayList<PieHelper> = ArrayList()
                for (index in 0 until (aumItemList?.size ?: 0)) {
                    val color = aumItemList?.get(index)?.color ?: ContextCompat.getColor(context, R.color.color_23BC26)
                    // Each non-null item adds one slice sized by its percent; null entries add no
                    // slice.
                    aumItemList?.get(index)?.let { PieHelper(it.percent.toFloat(), color) }?.let {
                        pieList.add(
                            it
                        )
                    }
                }
                holder.pieView.setDate(pieList)
                holder.pieView.showPercentLabel(false)

                // Null items or null aum count as 0.0; for aum values 1200.5, 300.0 and null the
                // total is 1500.5.
                var totalAum = 0.0
                for (index in 0 until (aumItemList?.size ?: 0)) {
                    totalAum += (aumItemList?.get(index)?.aum ?: 0.0)
                }
                holder.tvTotalAum.text = "\u20B9" + Utility.currencyFormatWithoutDecimal(totalAum)
                // The title follows aumType; if aumType matches none of the five enum values, the
                // title text is left unchanged.
                if(aumType == AUMReportsFragment.AUMTypeEnum.ASSET.aumType) {
                    holder.tvAumAssetWise.text = "AUM - ASSET WISE"
                }
                else if(aumType == AUMReportsFragment.AUMTypeEnum.SCHEME_TYPE.aumType) {
                    holder.tvAumAssetWise.text = "AUM - SCHEME WISE"
                }
                else if(aumType == AUMReportsFragment.AUMTypeEnum.AMC.aumType) {
                    holder.tvAumAssetWise.text = "AUM - AMC WISE"
                }
                else if(aumType == AUMReportsFragment.AUMTypeEnum.DISTRIBUTOR.aumType) {
                    holder.tvAumAssetWise.text = "AUM - AGENT WISE"
                }
                else if(aumType == AUMReportsFragment.AUMTypeEnum.REGISTRAR.aumType) {
                    holder.tvAumAssetWise.text = "AUM - CLIENT WISE"
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == TOP_VIEW) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_aum_chart_top_view, parent, false)
            return TopViewItemHolder(view)
        }
        else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_asset_wise_aum, parent, false)
            return AssetWiseAumViewHolder(view)
        }
    }

    /**
     * Replaces both values and calls notifyDataSetChanged, so every row, header included, rebinds;
     * passing null leaves only the header with an empty chart and a total of 0.
     */
    fun setData(aumItemList: ArrayList<AumModel>?, aumType: String) {
        this.aumItemList = aumItemList
        this.aumType = aumType
        notifyDataSetChanged()
    }

    class AssetWiseAumViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgCircle: ImageView = view.findViewById(R.id.imgCircle)
        val tvReportType: TextView = view.findViewById(R.id.tvReportType)
        val tvPercent: TextView = view.findViewById(R.id.tvPercent)
    }

    class TopViewItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAumAssetWise: TextView = view.findViewById(R.id.tvAumAssetWise)
        val tvTotalAum: TextView = view.findViewById(R.id.tvTotalAum)
        val tvGeneratedOn: TextView = view.findViewById(R.id.tvGeneratedOn)
        val pieView: PieView = view.findViewById(R.id.pie_view)
    }
}
