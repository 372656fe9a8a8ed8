/*
 * Builds the fixed menu of the More screen and routes each tap to an action chosen by the row's
 * label. The init block fills itemList with nine MoreItemModel entries, each an icon resource and
 * a label, in the order they are shown. onBindViewHolder sets the label, icon and text color, and
 * installs a click listener whose when block matches the label text. Most targets start an
 * activity, and MoreActivity is told which screen to host through the contained_fragment extra.
 * Every action except Profile and Logout runs only when Utility.isPremiumEnabled returns true.
 */
package com.fenvora.finnsys.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.activity.MoreActivity
import com.fenvora.finnsys.activity.SendNotificationActivity
import com.fenvora.finnsys.activity.ShareAppActivity
import com.fenvora.finnsys.activity.WebViewActivity
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.salesiqembed.ZohoSalesIQ

import java.util.ArrayList

class MoreAdapter(private val context: Context) :
    RecyclerView.Adapter<MoreAdapter.MoreItemViewHolder>() {
    /**
     * Filled once in init and never changed afterwards, so getItemCount is always 9.
     */
    private val itemList = ArrayList<MoreItemModel>()

    /**
     * Labels here must match the strings in the click handler's when branches exactly, spelling
     * included; a label with no matching branch gets a row that does nothing on tap.
     */
    init {
        itemList.add(MoreItemModel(R.drawable.ic_user_grey, "Profile"))
        itemList.add(MoreItemModel(R.drawable.ic_my_plan, "My Plan"))
        itemList.add(MoreItemModel(R.drawable.ic_network, "Network Heirarchy"))
        itemList.add(MoreItemModel(R.drawable.ic_fund_recommendation, "Fund Recommendations"))
        itemList.add(MoreItemModel(R.drawable.ic_admin_notification, "Send Notifications"))
        itemList.add(MoreItemModel(R.drawable.ic_user_grey, "Share App"))
        itemList.add(MoreItemModel(R.drawable.ic_admin_learn, "Finnsys Academy"))
        itemList.add(MoreItemModel(R.drawable.ic_help, "Chat Online"))
        itemList.add(MoreItemModel(R.drawable.ic_admin_logout, "Logout"))
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MoreItemViewHolder, position: Int) {
        // Reset to black on every bind because rows are recycled and the Logout row turns its text
        // red below; without this, a reused Logout view would leave another option red.
        holder.tvOption.setTextColor(ContextCompat.getColor(context, R.color.black))
        holder.rlItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The label text, not the position, picks the action, so reordering itemList needs
                // no change in this handler.
                val text = itemList[position].text
                when (text) {

                    "Logout" -> {
                        Utility.logout(context)
                    }
                    "Chat Online" -> {
                        // When the premium check fails the tap does nothing; otherwise the chat
                        // visitor's name and email are taken from the stored advisor_name and
                        // advisor_email session values before the chat window opens.
                        if (Utility.isPremiumEnabled(context)) {

                            // zoho starts here
                            ZohoSalesIQ.Visitor.setName(
                                SessionUtil.getValueForKey(context, "advisor_name")
                            )
                            ZohoSalesIQ.Visitor.setEmail(
                                SessionUtil.getValueForKey(context, "advisor_email")
                            )
                            ZohoLiveChat.Chat.show()

                            // zoho ends here
                        }

                    }

                    "My Plan" -> {
                        if (Utility.isPremiumEnabled(context)) {
                            val intent = Intent(context, MoreActivity::class.java)
                            // The contained_fragment extra names the screen for MoreActivity to
                            // host; My Plan, Fund Recommendations, Network Heirarchy and Profile
                            // all open MoreActivity and differ only in this value.
                            intent.putExtra("contained_fragment", "fragment_my_plan")
                            context.startActivity(intent)
                        }
                    }

                    "Fund Recommendations" -> {
                        if (Utility.isPremiumEnabled(context)) {
                            val intent = Intent(context, MoreActivity::class.java)
                            intent.putExtra("contained_fragment", "fragment_recommended_funds")
                            context.startActivity(intent)
                        }
                    }

                    "Finnsys Academy" -> {
                        if (Utility.isPremiumEnabled(context)) {
                            val intent = Intent(context, WebViewActivity::class.java)
                            // The page to load is passed to WebViewActivity in the web_view_url
                            // extra.
                            intent.putExtra("web_view_url", "https://help.vendor.example/portal/en/home")
                            context.startActivity(intent)
                        }
                    }

                    "Network Heirarchy" -> {
                        if (Utility.isPremiumEnabled(context)) {
                            val intent = Intent(context, MoreActivity::class.java)
                            intent.putExtra("contained_fragment", "fragment_network_heirarchy")
                            context.startActivity(intent)
                        }
                    }

                    "Share App" -> {
                        if (Utility.isPremiumEnabled(context)) {
                            context.startActivity(Intent(context, ShareAppActivity::class.java))
                        }
                    }

                    "Send Notifications" -> {
                        if (Utility.isPremiumEnabled(context)) {
                            val intent = Intent(context, SendNotificationActivity::class.java)
                            context.startActivity(intent)
                        }
                    }

                    "Profile" -> {
                        // Profile is the only navigation item opened without the premium check.
                        val intent = Intent(context, MoreActivity::class.java)
                        intent.putExtra("contained_fragment", "fragment_admin_profile")
                        context.startActivity(intent)
                    }

                }
            }
        })

        // Logout is the only row drawn in the app's red.
        if (itemList[position].text == "Logout") {
            holder.tvOption.setTextColor(ContextCompat.getColor(context, R.color.app_red))
        }
        holder.tvOption.text = itemList[position].text

        holder.imgItem.setImageResource(itemList[position].icon)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MoreItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_more, parent, false)
        return MoreItemViewHolder(view)
    }

    class MoreItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rlItem: RelativeLayout = view.findViewById(R.id.rlItem)
        val tvOption: TextView = view.findViewById(R.id.tvOption)
        val imgItem: ImageView = view.findViewById(R.id.imgItem)
    }

    /**
     * Pairs a drawable resource id with the label that both appears in the row and selects the
     * row's action.
     */
    inner class MoreItemModel(val icon: Int, val text: String)
}
