/*
 * Shows a list of news and article posts fetched from an admin service, and lets the user switch
 * each post's broadcast state on or off. On view creation and on every resume, getNewsAndArticles
 * sends the stored admin credentials with a service name, parses the JSON reply and replaces
 * postArray, the one store that both the fragment and its inner adapter read from.
 * BroadCastAdapter binds one JSON object per row. Its switch calls toggleNewsAndArticles and
 * writes the new state back into that same object. A card tap opens a details screen with the
 * tapped post and the whole array as JSON strings.
 */
package com.fenvora.finnsys.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvora.finnsys.R
import com.fenvora.finnsys.activity.AdminArticleDetailsActivity
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class BroadcastHomeFragment : Fragment() {

    /**
     * Created in init; while it is still null, the safe call in the fetch reply does nothing.
     */
    var broadCastAdapter: BroadCastAdapter?=null
    /**
     * The adapter's row count is this array's length, or 0 while it is null, so the list stays
     * empty until the first reply with code 1 arrives.
     */
    var postArray : JSONArray?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_broadcast, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs before the fetch so the RecyclerView already has its adapter when the reply
        // calls notifyDataSetChanged.
        init()
        getNewsAndArticles()
    }

    /**
     * When offline, only a short toast is shown, and postArray keeps whatever the last successful
     * fetch stored.
     */
    private fun getNewsAndArticles() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val params = HashMap<String, Any>()
            params["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            params["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            params["svc"] = "master.newsandarticles"
            Utility.showProgressDialog(activity)
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity,
                    object : GenericResponseInterface<String?> {
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            Utility.dismissProgressDialog()
                            // The reply can arrive after the fragment is detached, and getString
                            // and the toast need an attached fragment, so the callback stops here
                            // once the dialog has been dismissed.
                            if (!isAdded) return
                            if (response.body() != null) {
                                try {
                                    // A body that is not valid JSON, or lacks an integer "code",
                                    // throws a JSONException that is only printed, so postArray
                                    // and the list stay as they were.
                                    val jsonObject = JSONObject(response.body()?.toString())
                                    if (jsonObject.getInt("code") == 1) {
                                        // optJSONArray returns null when "posts" is missing or not
                                        // an array, so a code 1 reply without posts empties the
                                        // list instead of failing; for example, {"code":1} gives
                                        // getItemCount 0.
                                        postArray = jsonObject.optJSONArray("posts")
                                        broadCastAdapter?.notifyDataSetChanged()

                                    } else if (jsonObject.getInt("code") == 0) {
                                        Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                                    }
                                } catch (exception: JSONException) {
                                    exception.printStackTrace()
                                }
                            }
                        }

                        // This path dismisses the dialog and shows no message.
                        override fun onResponseError() {
                            Utility.dismissProgressDialog()
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            Utility.dismissProgressDialog()
                            if (!isAdded) return
                            Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                        }
                    }))
        } else Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * toggle_status is 1 to switch the post on and 0 to switch it off, and it is sent as
     * toggle_stat together with post_id.
     */
    private fun toggleNewsAndArticles(postId: String, toggle_status: Int) {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val params = HashMap<String, Any>()
            params["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            params["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            params["svc"] = "togglenewsarticles"
            params["post_id"] =postId
            params["toggle_stat"] =toggle_status
            Utility.showProgressDialog(activity)
            RestClient.callAdminService(activity, params, GenericCallBackWrapper(activity,
                    object : GenericResponseInterface<String?> {
                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                            // The reply body is not read; the switch listener has already written
                            // the new state into the stored post.
                            Utility.dismissProgressDialog()

                        }

                        override fun onResponseError() {
                            Utility.dismissProgressDialog()
                        }

                        override fun onFailure(call: Call<String?>, t: Throwable) {
                            Utility.dismissProgressDialog()
                            if (!isAdded) return
                            Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                        }
                    }))
        } else Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
    }

    fun init() {
        val linearLayoutManager = LinearLayoutManager(activity)
        // view!! depends on init being called from onViewCreated, after onCreateView has returned
        // the inflated layout.
        view!!.findViewById<RecyclerView>(R.id.rvNewsAndArticles).layoutManager = linearLayoutManager
        broadCastAdapter = BroadCastAdapter()
        view!!.findViewById<RecyclerView>(R.id.rvNewsAndArticles).adapter = broadCastAdapter
    }

    override fun onResume() {
        super.onResume()
        // Returning to this fragment, for example from the details screen, reloads the list from
        // the service.
        getNewsAndArticles()
    }


    inner class BroadCastAdapter : RecyclerView.Adapter<BroadCastAdapter.NewsAndArticlesViewHolder>() {

        /**
         * The Elvis operator gives 0 rows while postArray is null.
         */
        override fun getItemCount() = postArray?.length()?:0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsAndArticlesViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_broadcast_article, parent, false)
            return NewsAndArticlesViewHolder(view)
        }

        override fun onBindViewHolder(holder: NewsAndArticlesViewHolder, position: Int) {

            try {
                // getJSONObject throws when the element is not an object, and the catch at the end
                // then leaves this row only partly bound.
                val jsonObject = postArray?.getJSONObject(position)
                holder.tvTitle.text = jsonObject?.optString("title")
                holder.tvDate.text = jsonObject?.optString("adddate")
                // Type ids 1 to 4 each set a label and background colour. Any other value,
                // including the default 0 for a missing field, leaves tvPostType with the text and
                // colour this holder had before.
                val typeId = jsonObject?.optInt("post_type_id", 0)
                if (typeId != null && typeId == 1){
                    holder.tvPostType.text = "Article"
                    setBackGroundColor(holder.tvPostType, "#6895F7")
                }
                else if (typeId != null && typeId == 2){
                    holder.tvPostType.text = "News"
                    setBackGroundColor(holder.tvPostType, "#E16E38")
                }
                else if (typeId != null && typeId == 3){
                    holder.tvPostType.text = "Tips"
                    setBackGroundColor(holder.tvPostType, "#9E7E59")
                }
                else if (typeId != null && typeId == 4){
                    holder.tvPostType.text = "Announcement"
                    setBackGroundColor(holder.tvPostType, "#9859A2")
                }

                
                // The listener is cleared first so that setting isChecked on a recycled holder
                // does not fire the previous post's listener and send a toggle request.
                holder.switchBroadcast.setOnCheckedChangeListener(null)
                // A missing or 0 TOGGLE_STAT counts as inactive, and any other value counts as
                // active.
                if (jsonObject?.optInt("TOGGLE_STAT", 0) == 0){
                    holder.switchBroadcast.isChecked = false
                    holder.tvStatus.text = "INACTIVE"
                    holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(activity!!,R.drawable.bg_grey_circle))
                }
                else{
                    holder.switchBroadcast.isChecked = true
                    holder.tvStatus.text = "ACTIVE"
                    holder.imgStatus.setImageDrawable(ContextCompat.getDrawable(activity!!,R.drawable.bg_green_circle))
                }

                // A change sends a request and updates the stored post only when premium is
                // enabled.
                holder.switchBroadcast.setOnCheckedChangeListener { _, isChecked ->
                    if (Utility.isPremiumEnabled(context)) {
                        // A post without post_id sends an empty string as its id.
                        if (isChecked)toggleNewsAndArticles(jsonObject?.optString("post_id")?:"", 1)
                        else toggleNewsAndArticles(jsonObject?.optString("post_id")?:"", 0)
                        // The stored post takes the new state, so the row and any later rebind show it.
                        jsonObject?.put("TOGGLE_STAT", if (isChecked) 1 else 0)
                        // Rebinding the row applies the status text, switch and circle again from
                        // the updated TOGGLE_STAT.
                        notifyItemChanged(position)
                    }
                }

                //check of thumbnail link
                if (!TextUtils.isEmpty(jsonObject?.optString("thumbnail"))) Picasso.with(activity).load(jsonObject?.optString("thumbnail")).into(holder.imgNews)
                else {
                    // No thumbnail: the row drops the image, and any load, of the post it showed before.
                    Picasso.with(activity).cancelRequest(holder.imgNews)
                    holder.imgNews.setImageDrawable(null)
                }

                // The tap is handled only when premium is enabled, the same check the switch uses.
                holder.cvArticle.setOnClickListener {
                    if (Utility.isPremiumEnabled(context)) {
                        val intent = Intent(activity,AdminArticleDetailsActivity::class.java)
                        // The details screen receives JSON strings rather than objects;
                        // all_articles carries the whole current array, including any toggle
                        // states written locally.
                        intent.putExtra("current_article", jsonObject.toString())
                        intent.putExtra("all_articles", postArray.toString())
                        startActivity(intent)
                    }
                }
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }

        /**
         * mutate() gives this view's background its own drawable state, so the colour set here
         * does not spread to other views that share the same background resource. Only shape,
         * gradient and colour drawables are recoloured; any other background, or none, is left as
         * it is. A colour string that Color.parseColor rejects throws, and the catch in
         * onBindViewHolder handles it.
         */
        private fun setBackGroundColor(tvPostType : TextView, colorCode : String){
            val bgShape = tvPostType.background?.mutate()
            when (bgShape) {
                is ShapeDrawable -> {
                    bgShape.paint.color = Color.parseColor(colorCode)
                }
                is GradientDrawable -> {
                    bgShape.setColor(Color.parseColor(colorCode))
                }
                is ColorDrawable -> {
                    bgShape.color = Color.parseColor(colorCode)
                }
            }
        }


        /**
         * Looks up each child view once per inflated row, so rebinding a recycled row does no
         * further findViewById calls.
         */
        inner class NewsAndArticlesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgNews: ImageView = view.findViewById(R.id.imgNews)
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            val switchBroadcast: Switch = view.findViewById(R.id.switchBroadcast)
            val tvPostType: TextView = view.findViewById(R.id.tvPostType)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val cvArticle: CardView = view.findViewById(R.id.cvArticle)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            val imgStatus: ImageView = view.findViewById(R.id.imgStatus)

        }
    }


    companion object {
        /**
         * Takes no arguments, so the fragment needs no bundle; all of its data comes from the
         * fetch.
         */
        fun newInstance() = BroadcastHomeFragment()
    }

}
