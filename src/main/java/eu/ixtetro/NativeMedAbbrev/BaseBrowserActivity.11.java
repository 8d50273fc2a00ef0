package eu.ixtetro.NativeMedAbbrev;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import eu.ixtetro.BillingTools.Purchase;
import eu.ixtetro.NativeMedAbbrevLib.R;
import eu.ixtetro.UnknownAbbrevs.CustomBtnAsk;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBrowserActivity extends AppCompatActivity implements IFirebaseDBHelper,
        NativeMedAbbrevInterface {

    public abstract String getAdNetworkAppId(AdNetworkType adNetworkType);

    public enum AdNetworkType {
        antAdmob,
        antTapForTap,
        antAdWhirl;
    }

    MyRecycler rvItemsGrid;
    ListArrayMaterialAdapter listArrayMaterialAdapter;

    CustomBtnAsk btnAsk;
    TextView creditsTextView;
    TextView activeQuestionTextView;
    EditText titleBarSearchET;
    Toolbar toolbar;
    FirebaseAnalytics firebaseAnalytics;
    String installedDatabaseVersion = "";

    NewAppVersionDialog newAppVersionDialog = null;
    String remoteJSONString = "";
    String versionNumber = "";
    String thisAppVersionNumber = "";
    ArrayList<String> whatsNewArray = null;
    JSONObject messageObject = null;
    JSONObject whatsNewJSON = null;
    String localeLanguage = "";
    int statusBarHeight = 0, titleBarHeight = 0, screenWidth = 0, screenHeight = 0;
    float screenDensity;
    int layoutHeight = 0, layoutHeightDp = 0;

    @Override
    public void onConnectedToInternet() {
        if( creditsTextView.getVisibility() == View.VISIBLE )
        {
            if( UnknownAbbrevsStorage.getInstance().creditsAvailable <= 0 )
            {
                btnAsk.setEnabled(false);
            }
            else
            {
                String creditsText = getResources().getString(R.string.askingCreditsInfo);
                int startIndex = creditsText.indexOf("[-value-]");
                int endIndex = startIndex + String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable).length();
                creditsText = creditsText.replace("[-value-]", String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable));
                SpannableString creditsTextSpannable = new SpannableString(creditsText);
                StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
                RelativeSizeSpan styleSize = new RelativeSizeSpan(1.1f);
                creditsTextSpannable.setSpan(styleBold, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                creditsTextSpannable.setSpan(styleSize, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                creditsTextView.setText(creditsTextSpannable);
                creditsTextView.setVisibility(View.VISIBLE);
                btnAsk.setEnabled(true);
            }
            if( UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1 )
            {
                activeQuestionTextView.setVisibility(View.VISIBLE);
            }
        }


        boolean noItemInList = false;

        synchronized (Storage.getInstance().ListArrayMaterialAdapterGuard) {
            if( listArrayMaterialAdapter.getListOfItems() != null &&
                    listArrayMaterialAdapter.getListOfItems().size() > 0 )
            {
                if( listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition >= 0 )
                {
                    int fakeItemPosition = listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition;
                    if( UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1 )
                    {
                        if( UnknownAbbrevsStorage.getInstance().creditsAvailable >= 0 &&
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion >= 0 )
                        {
                            listArrayMaterialAdapter.getListOfItems().get(fakeItemPosition).abbrevsListAskCredits = String.valueOf(UnknownAbbrevsStorage.getInstance().creditsAvailable);
                            if( UnknownAbbrevsStorage.getInstance().hasActiveQuestion == 1 )
                            {
                                listArrayMaterialAdapter.getListOfItems().get(fakeItemPosition).abbrevsListAskCurrentAbbrev = UnknownAbbrevsStorage.getInstance().myOwnAbbrev;
                            }
                            else
                            {
                                listArrayMaterialAdapter.getListOfItems().get(fakeItemPosition).abbrevsListAskCurrentAbbrev = null;
                            }
                        }
                        else
                        {
                            listArrayMaterialAdapter.getListOfItems().remove(fakeItemPosition);
                            if( listArrayMaterialAdapter.getListOfItems().size() > 0 )
                            {
                                listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                                listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                            }
                        }
                    }
                    else
                    {
                        listArrayMaterialAdapter.getListOfItems().remove(fakeItemPosition);
                        if (listArrayMaterialAdapter.getListOfItems().size() > 0) {
                            listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemPosition = -1;
                            listArrayMaterialAdapter.getListOfItems().get(0).abbrevsListAskItemCandidatePosition = -1;
                        }
                    }
                    rvItemsGrid.getAdapter().notifyItemChanged(fakeItemPosition);
                }
                else
                {
                    noItemInList = true;
                }
            }
        }

        if( noItemInList &&
                titleBarSearchET.getText().toString().length() > 0 ) {
            titleBarSearchET.setEnabled(false);
            String originContent = titleBarSearchET.getText().toString();
            String tempContent = originContent + " ";
            titleBarSearchET.setText(tempContent);
            titleBarSearchET.setText(originContent);
            titleBarSearchET.setEnabled(true);
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void showErrorDialog(int code) {

        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this,1001);
        dialog.setCancelable(false);
        dialog.show();

    }

    public class RemoteConfigJSONAsyncTask extends AsyncTask<Void, Void, Void> {

        boolean showPopup;
        SharedPreferences prefs;

        public RemoteConfigJSONAsyncTask()
        {
            versionNumber = "";
            thisAppVersionNumber = "";
            whatsNewArray = null;
            messageObject = null;
            localeLanguage = "";
            whatsNewJSON = null;
            showPopup = false;
            whatsNewArray = new ArrayList<>();
            prefs = getApplicationContext().getSharedPreferences("options", Context.MODE_PRIVATE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                messageObject = new JSONObject(remoteJSONString);
                if( messageObject.has("whatsNew") )
                {
                    whatsNewJSON = messageObject.getJSONObject("whatsNew");
                    versionNumber = whatsNewJSON.getString("version");
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    thisAppVersionNumber = packageInfo.versionName;
                    if( compareAppVersions(versionNumber, thisAppVersionNumber) > 0 )
                    {
                        // wyswietl tylke jesli ten sam JSON nie zostal juz wczesniej zapisany w shared preferences

                        if( !prefs.getString("rem_con_whatsnew", "null").equals(whatsNewJSON.toString()) ) {

                            localeLanguage = Locale.getDefault().getLanguage().toUpperCase();
                            if( whatsNewJSON.has("content" + localeLanguage) ) {
                                for (int i = 0; i < whatsNewJSON.getJSONArray("content" + localeLanguage).length(); i++) {
                                    whatsNewArray.add(whatsNewJSON.getJSONArray("content" + localeLanguage).getString(i));
                                }
                                showPopup = true;
                            } else {
                                for (int i = 0; i < whatsNewJSON.getJSONArray("contentEN").length(); i++) {
                                    whatsNewArray.add(whatsNewJSON.getJSONArray("contentEN").getString(i));
                                }
                                showPopup = true;
                            }

                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if( showPopup ) {
                if ( !Storage.getInstance().wasNewVersionPopupShown ) {
                    Storage.getInstance().wasNewVersionPopupShown = true;
                    newAppVersionDialog = new NewAppVersionDialog(getThisActivity(), versionNumber, whatsNewArray, whatsNewJSON, remoteJSONString);
                    newAppVersionDialog.show();
                }
            }
        }
    }

    public int compareAppVersions(String string1, String string2)
    {
        int result = -8;

        String[] version1Array = string1.split("\\.");
        String[] version2Array = string2.split("\\.");

        if( (version1Array.length >= 2) && (version2Array.length >= 2) ) {

            if (Integer.valueOf(version1Array[0]) <= Integer.valueOf(version2Array[0])) {
                if (Integer.valueOf(version1Array[0]) < Integer.valueOf(version2Array[0])) {
                    result = -1;
                } else {
                    if (Integer.valueOf(version1Array[1]) <= Integer.valueOf(version2Array[1])) {
                        if (Integer.valueOf(version1Array[1]) < Integer.valueOf(version2Array[1])) {
                            result = -1;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 1;
                    }
                }
            } else {
                result = 1;
            }

        }

        return result;
    }

    public class SearchAsyncTask extends AsyncTask<Void, Void, Void> {

        String currentQuery;
        ListArrayMaterialAdapter adapter;
        RecyclerView recyclerView;
        boolean searchAll;
        boolean customCancelled;
        ArrayList<ListItem> itemsToBeVisible;
        List<ListItem> localAllAbbrevsListCopy = null;

        public SearchAsyncTask(String query, ListArrayMaterialAdapter listArrayMaterialAdapter,
                               RecyclerView rv, boolean searchAll)
        {
            this.currentQuery = query;
            this.adapter = listArrayMaterialAdapter;
            this.recyclerView = rv;
            this.searchAll = searchAll;
            customCancelled = false;
            itemsToBeVisible = new ArrayList<ListItem>();
        }
    }

    public int isFBLiker()
    {
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
        return prefs.getInt("like_btn_clicked", -1);
    }

    boolean  verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();


        return true;
    }

    public boolean isSpecialSign(String sign)
    {
        if( sign.equals(" ") || sign.equals("-") || sign.equals("_") || sign.equals("(") || sign.equals(")") || sign.equals("[") || sign.equals("]") || sign.equals("{") || sign.equals("}") || sign.equals("/") || sign.equals("\\") || sign.equals(":") || sign.equals(";") || sign.equals("'") || sign.equals("\"") || sign.equals("?") || sign.equals(",") || sign.equals(".") ||
                sign.equals("|") || sign.equals("#") || sign.equals("%") || sign.equals("^") || sign.equals("&") || sign.equals("<") || sign.equals(">") || sign.equals("\u2192") || sign.equals("\u2248") || sign.equals("=") || sign.equals("~") || sign.equals("`") )
        {
            return true;
        }

        return false;
    }

    public void incrementAppStartCounter()
    {
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
        int currentStartNumber = prefs.getInt("app_starts_counter_v2", 0);
        currentStartNumber++;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("app_starts_counter_v2", currentStartNumber);
        ed.apply();

        SharedPreferences.Editor edtr = prefs.edit();
        edtr.putInt("WikiDiscTemp", 50);
        edtr.apply();
    }

    public boolean shouldShowInterstitial()
    {
        boolean toReturn = false;
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);

        int unknownAbbrevInterstitialFrequency = prefs.getInt("un_ab_ad_freq", -1);
        int appCount = prefs.getInt("app_starts_counter_v2", 0);
        int num = prefs.getInt("interstitial_counter", 1);

        if( unknownAbbrevInterstitialFrequency == -1 )
        {
            if( appCount < 100 )
            {
                if( (num % 3) == 0 )
                {
                    toReturn = true;
                    num = 1;
                }
                else
                {
                    toReturn = false;
                    num++;
                }

                SharedPreferences.Editor etr = prefs.edit();
                etr.putInt("interstitial_counter", num);
                etr.apply();
            }
            else if( appCount < 200 )
            {
                if( (num % 2) == 0 )
                {
                    toReturn = true;
                    num = 1;
                }
                else
                {
                    toReturn = false;
                    num++;
                }

                SharedPreferences.Editor etr = prefs.edit();
                etr.putInt("interstitial_counter", num);
                etr.apply();
            }
            else
            {
                toReturn = true;
            }
        }
        else
        {
            if( (num % unknownAbbrevInterstitialFrequency) == 0 )
            {
                toReturn = true;
                num = 1;
            }
            else
            {
                toReturn = false;
                num++;
            }

            SharedPreferences.Editor etr = prefs.edit();
            etr.putInt("interstitial_counter", num);
            etr.apply();
        }

        return toReturn;
    }

    public String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase();
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not 3G (would be unreliable)
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase();
                }
            }
        }
        catch (Exception e) { }

        return "en";
    }

    public void checkInternetConnection()
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            Storage.getInstance().internetConnectionStatus = StorageEnum.NOT_CONNECTED_TO_INTERNET;
        } else {
            Storage.getInstance().internetConnectionStatus = StorageEnum.CONNECTED_TO_INTERNET;
        }
    }



    public String getPK()
    {
        return "";
    }

    public class ShowStartsCounterThread extends Thread
    {
        public boolean isThreadRunning;
        boolean tapSensitive = true;
        public int tapNumber = 0;
        public void resetDownCounterValue()
        {
            if( tapSensitive ) {
                downCounterValue = 1500;
            }
        }

        int downCounterValue = 1500;

        public ShowStartsCounterThread()
        {
            isThreadRunning = true;
        }

        @Override
        public void run() {
            while( (downCounterValue > 0) && isThreadRunning )
            {
                if( tapNumber >= 3 )
                {
                    downCounterValue = 0;
                    tapSensitive = false;
                }
                downCounterValue--;
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if( !tapSensitive ) {
                showStartCounterValue();
                downCounterValue = 2500 + 1500;
                while (downCounterValue > 0 && !tapSensitive) {
                    downCounterValue--;
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                hideStartsCounterValue();
            }

            isThreadRunning = false;
        }
    }

    public class GetScreenDimensionsThread extends Thread
    {
        Rect rect = new Rect();
        Window win = getWindow();  // Get the Window
        DisplayMetrics dm = new DisplayMetrics();
        public boolean isThreadRunning;

        public GetScreenDimensionsThread()
        {
            isThreadRunning = true;
        }

        @Override
        public void run() {
            boolean areValuesStable = false;
            while( !areValuesStable && isThreadRunning )
            {
                try {
                    win.getDecorView().getWindowVisibleDisplayFrame(rect);
                }
                catch(NullPointerException e)
                {
                    Log.d("BrowserActiv", "Wyjatek: " + e.toString());
                }
                statusBarHeight = rect.top;
                if( toolbar != null ) {
                    titleBarHeight = toolbar.getHeight();
                }

                getWindowManager().getDefaultDisplay().getMetrics(dm);
                screenHeight = dm.heightPixels;
                screenWidth = dm.widthPixels;
                screenDensity = Float.valueOf(dm.densityDpi);
                layoutHeight = screenHeight - statusBarHeight;
                layoutHeightDp = (int)( (float)layoutHeight / (screenDensity / 160f ) );

                if( (statusBarHeight > 0) && (titleBarHeight > 0) )
                {
                    areValuesStable = true;
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    }

    public void showStartCounterValue()
    {
        SharedPreferences prefs = getSharedPreferences("options", Context.MODE_PRIVATE);
        String labelToShow = "Starts No.: ";
        int counterValue = prefs.getInt("app_starts_counter_v2", 0);
        labelToShow += String.valueOf(counterValue);
        if( !installedDatabaseVersion.equals("") )
        {
            labelToShow += " DB version: ";
            labelToShow += installedDatabaseVersion;
        }
        final String finalLabelToShow = labelToShow;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelVersion.setText(finalLabelToShow);
            }
        });
    }

    TextView labelVersion;

    public void hideStartsCounterValue()
    {
        Log.d("Licznik", "Schowanie licznika");
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    labelVersion.setText("");
                }
            });
            return;
        }
        final String version = pInfo.versionName;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelVersion.setText("v " + version);
            }
        });

    }

    public BaseBrowserActivity getThisActivity()
    {
        return this;
    }

    public FirebaseAnalytics getFirebaseAnalytics()
    {
        return firebaseAnalytics;
    }

}
