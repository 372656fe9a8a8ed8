/*
 * Loads one agent's profile from the admin service into a form, checks the form, and posts the
 * edited values back. init starts the fetch at once and wires the proceed button, whose tap runs
 * isValidData before updateProfile. Both network methods build a map from the session's admin
 * credentials and agent_id with svc "updateagent". Both show a progress dialog that every callback
 * dismisses before doing anything else. Each callback also checks that the fragment is still
 * usable before touching views or resources.
 */
package com.fenvora.finnsys.fragment

import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.Toast
import com.fenvora.finnsys.R
import com.fenvora.finnsys.api.GenericCallBackWrapper
import com.fenvora.finnsys.api.GenericResponseInterface
import com.fenvora.finnsys.api.RestClient
import com.fenvora.finnsys.common.DialogUtil
import com.fenvora.finnsys.common.NetworkUtil
import com.fenvora.finnsys.common.SessionUtil
import com.fenvora.finnsys.common.Utility
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import java.util.HashMap
import java.util.regex.Pattern

class AdminProfileFragment : BaseFragment() {

    private val myPlanList = ArrayList<MyPlanFragment.MyPlanModel>()

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_admin_profile
    }

    /**
     * This relies on requireView, which throws IllegalStateException when there is no view, so it
     * must run only after the layout is inflated. The profile fetch starts immediately, while a
     * save happens only on a tap whose form passes validation.
     */
    override fun init() {
        getProfile()

        requireView().findViewById<RelativeLayout>(R.id.rlProceed).setOnClickListener {
            if(isValidData()){
                updateProfile()
            }
        }
    }

    /**
     * Fields are checked in a fixed order, and the method returns at the first empty one, so a tap
     * shows at most one toast. For example, if Company Name and Address are filled but City is
     * empty, "City is required." appears and Pincode onward is not checked. Address2 is never
     * checked, so it may be left blank. The editText!! calls throw if a layout has no EditText.
     */
    private fun isValidData(): Boolean{
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputCompanyName).editText!!.text)) {
            Toast.makeText(activity, "Company Name is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputAddress).editText!!.text)) {
            Toast.makeText(activity, "Address is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputCity).editText!!.text)) {
            Toast.makeText(activity, "City is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputPinCode).editText!!.text)) {
            Toast.makeText(activity, "Pincode is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputState).editText!!.text)) {
            Toast.makeText(activity, "State is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputContacts).editText!!.text)) {
            Toast.makeText(activity, "Contacts is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputPhone).editText!!.text)) {
            Toast.makeText(activity, "Phone is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(requireView().findViewById<TextInputLayout>(R.id.inputEmail).editText!!.text)) {
            Toast.makeText(activity, "Email is required.", Toast.LENGTH_SHORT).show()
            return false
        }
        val pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
        if (!pattern.matcher(requireView().findViewById<TextInputLayout>(R.id.inputEmail).editText!!.text).matches()) {
            Toast.makeText(activity, "Please enter a valid email address.", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun getProfile() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val request = HashMap<String, Any>()
            request["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            request["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            request["svc"] = "updateagent"
            request["agent_id"] = SessionUtil.getValueForKey(activity, "agent_id")

            Utility.showProgressDialog(activity)

            RestClient.callAdminService(activity, request, GenericCallBackWrapper<String>(activity,
                object : GenericResponseInterface<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        Utility.dismissProgressDialog()
                        // The view may have been destroyed while the call was in flight, and the
                        // requireView calls below would then throw.
                        if (view == null) return
                        if (response.body() != null) {
                            try {
                                val jsonResponse = JSONObject(response.body()!!.toString())
                                // getInt throws JSONException if "code" is missing or not a
                                // number. That exception is caught below and only printed, so the
                                // form silently stays as it was. Any code other than 1 also leaves
                                // the form untouched.
                                if (jsonResponse.getInt("code") == 1) {
                                    if(jsonResponse.has("details")) {
                                        // Only the first element of "details" is used. A missing
                                        // or empty array ends the callback without changing any
                                        // field. Because each optString falls back to "", a key
                                        // absent from that object clears the matching field
                                        // instead of keeping its old text.
                                        val mDetail = jsonResponse.optJSONArray("details")?.optJSONObject(0) ?: return
                                        requireView().findViewById<TextInputLayout>(R.id.inputCompanyName).editText?.setText(mDetail.optString("agent_name", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputAddress).editText?.setText(mDetail.optString("add1", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputAddress2).editText?.setText(mDetail.optString("add2", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputContacts).editText?.setText(mDetail.optString("contact_person", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputCity).editText?.setText(mDetail.optString("city", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputState).editText?.setText(mDetail.optString("state", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputPinCode).editText?.setText(mDetail.optString("pincode", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputPhone).editText?.setText(mDetail.optString("mobile", ""))
                                        requireView().findViewById<TextInputLayout>(R.id.inputEmail).editText?.setText(mDetail.optString("email", ""))
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // This callback only clears the dialog, so the user sees no message.
                    override fun onResponseError() {
                        Utility.dismissProgressDialog()
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        Utility.dismissProgressDialog()
                        // getString and the toast need an attached context, which is why a
                        // detached fragment returns here.
                        if (!isAdded) return
                        Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                    }
                }))
        } else {
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This method is reached only after isValidData returns true. The map stores each EditText's
     * Editable object rather than a String copy. The value type is Any? because editText is
     * nullable.
     */
    private fun updateProfile() {
        if (NetworkUtil.isConnectedToInternet(activity)) {
            val request = HashMap<String, Any?>()
            request["log"] = SessionUtil.getValueForKey(activity, "admin_username")
            request["pwd"] = SessionUtil.getValueForKey(activity, "admin_password")
            request["svc"] = "updateagent"
            request["agent_id"] = SessionUtil.getValueForKey(activity, "agent_id")
            request["agent_name"] = requireView().findViewById<TextInputLayout>(R.id.inputCompanyName).editText?.text
            request["contact_person"] = requireView().findViewById<TextInputLayout>(R.id.inputContacts).editText?.text
            request["add1"] = requireView().findViewById<TextInputLayout>(R.id.inputAddress).editText?.text
            request["add2"] = requireView().findViewById<TextInputLayout>(R.id.inputAddress2).editText?.text
            request["city"] = requireView().findViewById<TextInputLayout>(R.id.inputCity).editText?.text
            request["state"] = requireView().findViewById<TextInputLayout>(R.id.inputState).editText?.text
            request["pincode"] = requireView().findViewById<TextInputLayout>(R.id.inputPinCode).editText?.text
            request["mobile"] = requireView().findViewById<TextInputLayout>(R.id.inputPhone).editText?.text
            request["email"] = requireView().findViewById<TextInputLayout>(R.id.inputEmail).editText?.text
            request["todo"] = "1"

            Utility.showProgressDialog(activity)

            RestClient.callAdminService(activity, request, GenericCallBackWrapper<String>(activity,
                object : GenericResponseInterface<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        Utility.dismissProgressDialog()
                        // Only isAdded is checked here, because this path shows dialogs and toasts
                        // and never touches views. A null body ends the callback with no feedback
                        // at all.
                        if (!isAdded) return
                        if (response.body() != null) {
                            try {
                                val jsonResponse = JSONObject(response.body()!!.toString())
                                if (jsonResponse.getInt("code") == 1) {
                                    // The error-dialog helper is reused, with an empty title, to
                                    // show the success message.
                                    DialogUtil.showErrorDialog(activity,"","Profile Updated Successfully")
                                } else {
                                    Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                // Unlike getProfile, a response that cannot be parsed here does
                                // produce a visible error toast.
                                Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                            }
                        }
                    }

                    override fun onResponseError() {
                        Utility.dismissProgressDialog()
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        Utility.dismissProgressDialog()
                        if (!isAdded) return
                        Toast.makeText(activity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                    }
                }))
        } else {
            Toast.makeText(activity, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * No arguments are bundled, because credentials and agent_id are read from the session
         * each time a request is built.
         */
        fun newInstance(): AdminProfileFragment {
            return AdminProfileFragment()
        }
    }
}
