/*
 * Static helpers for an Android finance app: amounts formatted with Indian digit grouping and lakh
 * or crore suffixes, keyboard, bitmap and dialog handling, PAN and text formatting, colour
 * lookups, and navigation that clears the task. Many helpers read settings and user details from
 * SessionUtil by string key, so they depend on those keys having been saved beforehand. The only
 * shared mutable state is the single static progress dialog. Each showProgressDialog call should
 * be matched by dismissProgressDialog, since the dialog cannot be cancelled by the user.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.icu.text.DecimalFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AdminArnActivity;
import com.fenvora.finnsys.activity.AdminHomeActivity;
import com.fenvora.finnsys.activity.PremiumFeatureActivity;

import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    /**
     * Thresholds for currencySuffixFormat: one crore is 10,000,000 and one lakh is 100,000.
     */
    public static double ONE_CRORE = 10000000;
    public static double ONE_LAKH = 100000;
    /**
     * The one progress dialog tracked across the whole app; showProgressDialog replaces it and
     * dismissProgressDialog clears it.
     */
    static Dialog pDialog;

    /**
     * A null amount gives "0" rather than "0.00", so callers can pass unset values directly.
     */
    public static String currencyFormat(Double aDouble) {
        if (aDouble != null) {
            return currencyFormat.format(aDouble);
        } else {
            return "0";
        }
    }

    public static String currencyFormatWithoutDecimal(Double aDouble) {
        if (aDouble != null) {
            return currencyFormatWithoutDecimal.format(aDouble);
        } else {
            return "0";
        }
    }

    /**
     * An int overload with no null case; 1500 formats as "1,500.00".
     */
    public static String currencyFormat(int value) {
        return currencyFormat.format(value);
    }

    // Indian digit grouping (lakhs / crores)
    private static DecimalFormat currencyFormat = new DecimalFormat("##,##,##,##,##0.00");
    /**
     * Same grouping with no fraction digits, so 1234567.8 rounds to "12,34,568", while the decimal
     * form above gives "12,34,567.80".
     */
    private static DecimalFormat currencyFormatWithoutDecimal = new DecimalFormat("##,##,##,##,##0");

    /**
     * Below one lakh the full grouped amount is shown; 99999 gives "99,999.00", 250000 gives "2.50
     * Lacs", and 15000000 gives "1.50 Crores". Exactly 100000 already takes the Lacs branch,
     * giving "1.00 Lacs".
     */
    public static String currencySuffixFormat(Double value) {
        if (value < ONE_CRORE) {
            if (value < ONE_LAKH) {
                return currencyFormat(value);
            } else {
                return currencyFormat(value / ONE_LAKH) + " Lacs";
            }
        } else {
            return currencyFormat(value / ONE_CRORE) + " Crores";
        }
    }

    // Hides the soft keyboard when the user taps outside the focused EditText
    public static void dispatchTouchEvent(Context context, MotionEvent event) {
        // The context must be an Activity, because the cast is unchecked.
        Activity activity = ((Activity) context);
        if (activity.getCurrentFocus() instanceof EditText) {
            View view = activity.getCurrentFocus();
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Turns the screen coordinates of the touch into the focused view's parent
            // coordinates, so they can be compared with its left, right, top and bottom bounds.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            // Acts only when the finger lifts, so a drag that starts outside the field does not
            // close the keyboard partway through.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {
                InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input != null)
                    input.hideSoftInputFromWindow((activity.getWindow().getCurrentFocus()).getWindowToken(), 0);
            }
        }
    }

    public static Boolean hasPermission(Context context, String permissionType) {
        boolean granted = true;
        // Below API 23 permissions are granted at install time, so granted stays true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permissionType) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    // Scales the bitmap so its longer side equals maxSize, keeping the aspect ratio
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        // For a landscape image of 4000x3000 with maxSize 1000, the ratio is 1.333, giving
        // 1000x750. Square and portrait images take the else branch and fix the height instead.
        // Smaller images are scaled up, and the derived side is truncated to an int.
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public static void showProgressDialog(Context context) {
        // Dismisses any earlier dialog first so the static field never loses track of one that is
        // still showing.
        dismissProgressDialog();
        pDialog = new Dialog(context, R.style.CommonProgressDialog);
        // FLAG_FULLSCREEN lets the overlay cover the status bar as well.
        pDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pDialog.setContentView(R.layout.dialog_progress);
        // The back key cannot close the dialog, so dismissProgressDialog is the only way to remove
        // it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public static void dismissProgressDialog() {
        Activity activity = getAssociatedActivity(pDialog);
        if (null != pDialog && pDialog.isShowing()) {
            // Dismisses only while the host activity is still alive. If that activity is finishing
            // or cannot be found, nothing is done and the field keeps its reference.
            if (null != activity && !activity.isFinishing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

    public static void logout(Context context) {
        // The session is cleared before the new screen starts, so that screen sees no stored
        // login.
        SessionUtil.clearSession(context);
        Intent intent = new Intent(context, AdminArnActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK empties the back
        // stack so Back cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 10 dp at density 2.625 gives
        // 26.25 + 0.5, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bm = null;
        try {
            // Returns null when the image cannot be read, so callers must check the result.
            bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    public static boolean isValidPanNumber(String panNumber) {
        // Five upper-case letters, four digits, then one upper-case letter. "ABCDE1234F" matches,
        // but the lower-case "abcde1234f" does not.
        String regex = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(panNumber);
        return m.matches();
    }

    public static String getDayNumberSuffix(int day) {
        // 11, 12 and 13 are checked first because they end in 1 to 3 but take "th". Otherwise the
        // last digit decides, so 21 gives "st" and 23 gives "rd".
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    // Lower-cases the string and upper-cases the first letter after whitespace, '.' or '\''
    public static String capitalizeString(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] chars = str.toLowerCase().toCharArray();
            boolean found = false;
            for (int i = 0; i < chars.length; i++) {
                // Capitalises the first letter after each break, even when digits come before it:
                // "3rd o'neil" becomes "3Rd O'Neil".
                if (!found && Character.isLetter(chars[i])) {
                    chars[i] = Character.toUpperCase(chars[i]);
                    found = true;
                } else if (Character.isWhitespace(chars[i]) || chars[i] == '.' || chars[i] == '\'') {
                    found = false;
                }
            }
            return String.valueOf(chars);
        }
        // Null and empty strings are returned unchanged.
        return str;
    }

    public static boolean isIndividualPorfolioView(Context context) {
        // Only a stored "true", in any case, turns the view on; a missing or any other value gives
        // false.
        return Boolean.parseBoolean(SessionUtil.getValueForKey(context, "individualPortfolioView"));
    }

    public static String getCurrentInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, "currentInvestorId");
    }

    public static String getInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, "investorId");
    }

    public static boolean allowSwitch(Context context) {
        // Admin builds always allow the action. Otherwise only an explicit stored "false", in any
        // case, blocks it, so a missing key allows it.
        if (Config.IS_ADMIN) {
            return true;
        }
        String switchAllow = SessionUtil.getValueForKey(context, "allow_switch");
        return !"false".equalsIgnoreCase(switchAllow);
    }

    public static boolean allowSell(Context context) {
        if (Config.IS_ADMIN) {
            return true;
        }
        String sellAllow = SessionUtil.getValueForKey(context, "allow_sell");
        return !"false".equalsIgnoreCase(sellAllow);
    }

    public static String getFirebaseToken(Context context) {
        String firebaseToken = SessionUtil.getValueForKey(context, "firebase_token");
        // An empty stored token is reported as "NOT_FOUND". A null value is returned as is,
        // because equalsIgnoreCase(null) is false.
        if ("".equalsIgnoreCase(firebaseToken)) {
            return "NOT_FOUND";
        }
        return firebaseToken;
    }

    public static String getImageUrl(String amcCode) {
        // Adds the code and a .jpg extension to a fixed base path without encoding the code.
        return "https://www.logos.example/images/AMC_LOGO/" + amcCode + ".jpg";
    }

    public static void goToHome(Context context) {
        Intent intent = new Intent(context, AdminHomeActivity.class);
        // Clears the existing task so the home screen becomes the root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void goToHome(Context context, String screenName) {
        // This overload passes the screen to select as an extra.
        Intent intent = new Intent(context, AdminHomeActivity.class);
        intent.putExtra("home_selected_screen", screenName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static String getSelectedColor(Context context, int position) {
        String color = "";
        // Cycles through five colours by position, so position 7 gives "#F94D20". A negative
        // position leaves a negative remainder in Java and falls to the default colour.
        switch (position % 5) {
            case 0:
                color = "#20AD08";
                break;
            case 1:
                color = "#7B880D";
                break;
            case 2:
                color = "#F94D20";
                break;
            case 3:
                color = "#3E00FF";
                break;
            default:
                color = "#0C4FDC";
                break;
        }
        return color;
    }

    public static int getRiskColor(Context context, String riskProfile) {
        // The match is case-insensitive on the whole string. Null or any other label gives black.
        if ("low".equalsIgnoreCase(riskProfile)) {
            return context.getResources().getColor(R.color.color_008C45);
        } else if ("moderately low".equalsIgnoreCase(riskProfile)) {
            return context.getResources().getColor(R.color.ADBD1B);
        } else if ("moderate".equalsIgnoreCase(riskProfile)) {
            return context.getResources().getColor(R.color.F0C600);
        } else if ("moderately high".equalsIgnoreCase(riskProfile)) {
            return context.getResources().getColor(R.color.FF9600);
        } else if ("high".equalsIgnoreCase(riskProfile)) {
            return context.getResources().getColor(R.color.FF000B);
        } else {
            return context.getResources().getColor(R.color.black);
        }
    }

    public static void setHeader(Context context, TextView userNameTv, TextView userEmailTv, TextView userRiskProfileTv) {
        if (userNameTv != null) {
            String color = SessionUtil.getValueForKey(context, "selected_investor_color");
            // Uses the default colour when the user is viewing their own portfolio individually or
            // when no colour is stored. The choice is written back, so later calls read the same
            // value.
            if ((isIndividualPorfolioView(context) && TextUtils.equals(Utility.getCurrentInvestorId(context), SessionUtil.getValueForKey(context, "investorId"))) || TextUtils.isEmpty(color)) {
                color = "#0C4FDC";
            }
            if (TextUtils.isEmpty(color)) {
                color = "#0C4FDC";
            }

            // Only userNameTv is null-checked; the email and risk-profile views must not be null.
            SessionUtil.saveValueForKey(context, "selected_investor_color", color);
            userNameTv.setTextColor(Color.parseColor(color));

            userNameTv.setText(SessionUtil.getValueForKey(context, "current_selected_user"));

            userEmailTv.setText(SessionUtil.getValueForKey(context, "investorEmail"));
            String riskProfile = SessionUtil.getValueForKey(context, "risk_name");

            String userText = "Risk Profile: " + riskProfile;
            SpannableStringBuilder str = new SpannableStringBuilder(userText);
            // The "Risk Profile: " label is always black; only the profile value after it gets a
            // risk colour.
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), str.toString().indexOf("Risk Profile: "), str.toString().indexOf("Risk Profile: ") + "Risk Profile: ".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (TextUtils.isEmpty(riskProfile)) {
                String notComputed = "Not Computed";
                str.append(notComputed);
                // "Not Computed" matches no case in getUserRiskProfileColor, so it also comes out
                // black.
                str.setSpan(new ForegroundColorSpan(getUserRiskProfileColor(context, notComputed)), str.toString().indexOf(notComputed), str.toString().indexOf(notComputed) + notComputed.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                str.setSpan(new ForegroundColorSpan(getUserRiskProfileColor(context, riskProfile)), str.toString().indexOf(riskProfile), str.toString().indexOf(riskProfile) + riskProfile.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            userRiskProfileTv.setText(str);
            userRiskProfileTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static int getUserRiskProfileColor(Context context, String riskProfileName) {
        int color = context.getResources().getColor(R.color.black);
        // Uses a different label set from getRiskColor. Names are upper-cased before matching, so
        // "moderate" matches MODERATE, and unknown names keep the black default.
        switch (riskProfileName.toUpperCase()) {
            case "CONSERVATIVE":
                color = Color.parseColor("#55B134");
                break;
            case "MODERATE":
                color = Color.parseColor("#F1B069");
                break;
            case "AGGRESSIVE":
                color = Color.parseColor("#E07557");
                break;
            case "VERY AGGRESSIVE":
                color = Color.parseColor("#E83224");
                break;
        }
        return color;
    }

    public static String getAgentType(Context context, String agentType) {
        // A null agentType throws, since switching on a null String throws NullPointerException.
        // An unknown code gives an empty string, and "HO" shows the stored advisor name instead of
        // a fixed label.
        switch (agentType) {
            case "HO":
                return SessionUtil.getValueForKey(context, "advisor_name");
            case "RO":
                return "Regional Office";
            case "BR":
                return "Branch";
            case "AG":
                return "Agent";
            case "SB":
                return "Sub Broker";
            case "RM":
                return "Relationship Manager";
            default:
                return "";
        }
    }

    public static int getColorBasedOnIndex(Context context, int index) {
        Random rnd = new Random();
        // Ignores the index and builds a fresh random opaque colour on each call, with every
        // channel from 0 to 255.
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    public static boolean isBasicEnabled(Context context) {
        // A stored "0" opens the upgrade screen and returns false, so the caller should stop.
        // backEnabled false is passed only for the basic tier.
        if (SessionUtil.getValueForKey(context, "admin_basic").equals("0")) {
            Intent intent = new Intent(context, PremiumFeatureActivity.class);
            intent.putExtra("featureName", "Admin App - Basic Features");
            intent.putExtra("backEnabled", false);
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    public static boolean isPremiumEnabled(Context context) {
        // Same check for the advanced tier, without the backEnabled extra.
        if (SessionUtil.getValueForKey(context, "admin_pro").equals("0")) {
            Intent intent = new Intent(context, PremiumFeatureActivity.class);
            intent.putExtra("featureName", "Admin App - Advanced Features");
            context.startActivity(intent);
            return false;
        }
        return true;
    }

    // Walks the dialog's context chain to find the hosting Activity
    private static Activity getAssociatedActivity(Dialog dialog) {
        // Tries the owner activity first. A dialog made with a theme usually holds a wrapper
        // around the activity, so the loop unwraps ContextWrapper layers until it reaches an
        // Activity or a context that is not a wrapper.
        Activity activity = dialog == null ? null : dialog.getOwnerActivity();
        if (null == activity && dialog != null) {
            Context context = dialog.getContext();
            while (activity == null && context != null) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    context = null;
                }
            }
        }
        return activity;
    }

    public static String getGwName(Context context) {
        // Reads the session value stored under "GWNAME".
        return SessionUtil.getValueForKey(context, "GWNAME");
    }

    public static String formatAdvisorAddress(JSONObject advisorObj) throws JSONException {
        String address = "";
        // getString throws JSONException when a key is absent, so all four keys must be present
        // even if they are empty.
        if (!TextUtils.isEmpty(advisorObj.getString("Address"))) {
            address += advisorObj.getString("Address");
        }
        if (!TextUtils.isEmpty(advisorObj.getString("City"))) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }
            address += advisorObj.getString("City");
        }
        if (!TextUtils.isEmpty(advisorObj.getString("State"))) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }
            address += advisorObj.getString("State");
        }
        // Joins the non-empty parts with ", " and adds the PIN after " - " only if it has at least
        // five characters. "Street 1", "Town", "" and "12345" give "Street 1, Town - 12345", while
        // a PIN of "123" is left out.
        if (!TextUtils.isEmpty(advisorObj.getString("PINcode")) && advisorObj.getString("PINcode").length() >= 5) {
            if (!TextUtils.isEmpty(address)) {
                address = address + " - ";
            }
            address += advisorObj.getString("PINcode");
        }
        return address;
    }
}
