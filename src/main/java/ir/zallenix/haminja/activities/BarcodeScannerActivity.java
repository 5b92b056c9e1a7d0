/*
 * Reads an organization QR code with the camera, or takes a URL handed in as the intent's data,
 * and opens that organization's info page. A URL is matched against a fixed pattern to pull out
 * the organization id. loadData posts that id to the operation/info endpoint, and the first
 * organization returned is shown before the activity ends. The isLoading flag stops a second scan
 * from starting another request while one is running. The camera is stopped during the request and
 * restarted when nothing usable comes back, and a URL that fails to match sends the user back to
 * MainActivity.
 */
package ir.zallenix.haminja.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.Result;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler{
    private ZXingScannerView mScannerView;
    private static final int CAMERA_REQUEST_CODE=100;
    /**
     * True from the moment a request is started until its callback ends; loadData returns early
     * while it is set.
     */
    private boolean isLoading=false;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getSupportActionBar().hide();
        Uri data = getIntent().getData();

        // A valid URL in the intent skips the camera: no layout is set and mScannerView stays
        // null, which later code checks for.
        if (data != null && URLUtil.isValidUrl(data.toString())){
            handleResult(new Result(data.toString(), null, null, null));
            return;
        }

        setContentView(R.layout.activity_barcode_scanner);
        mScannerView = findViewById(R.id.scannerView);
        // The camera is asked for on each creation; onResume starts it whenever the view exists.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);

    }

    @Override
    public void onResume() {
        super.onResume();
        if(mScannerView!=null){
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if(mScannerView!=null) mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The scanner stops delivering after one result, so the preview is resumed to keep
        // scanning.
        if(mScannerView!=null)
            mScannerView.resumeCameraPreview(this);

        if(rawResult==null ){
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finishAffinity();

            return;
        }

        final String codeUrl=rawResult.toString();
        // Group 1 is the run of digits after /org/; an empty run makes parseInt throw, which lands
        // in the catch just like a URL that does not match.
        final Pattern p = Pattern.compile("https://app.sample-org.example/#/org/([0-9]*)/info");
        try {
            Matcher m = p.matcher(codeUrl);
            if(!m.find())
                throw  new Exception();


            // the organization id is taken from the digits between "/org/" and "/info"
            String onlyNumber= m.group(1);
            int orgId= Integer.parseInt(onlyNumber);
            loadData(orgId);
            isLoading=true;

        } catch (Exception e) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finishAffinity();
        }
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==CAMERA_REQUEST_CODE){
            // Only an explicit denial closes the activity; an empty result array leaves it open.
            if(grantResults.length>0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                android.widget.Toast.makeText(this,"camera permission denied",android.widget.Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public void loadData(int orgId) {
        if(isLoading)return;
        if(mScannerView!=null)
            mScannerView.stopCamera();


        showProgressDialog();
        JsonObject jsonObject= new JsonObject();
        JsonArray jsonArray= new JsonArray();
        // The body is a JSON object whose orgIds array holds the single id, e.g. {"orgIds":[42]}.
        jsonArray.add(orgId);
        jsonObject.add("orgIds",jsonArray);

        new RestManager()
                .getIon(this,"operation/info",jsonObject.toString())
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {})
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> result) {
                        // An empty list shows a message and restarts the camera if there is one.
                        // On an error with no scanner view, as after an intent URL, the whole task
                        // is closed.
                        try{
                            if(e!=null)throw e;

                            // A null data list goes to the catch, as a failed request does.
                            if(result.getData()!=null){
                                if(result.getData().size()>0){
                                    Constants.showOrgInfoPage(BarcodeScannerActivity.this,null,result.getData().get(0) );
                                    finish();
                                    isLoading=false;

                                }else {
                                    android.widget.Toast.makeText(BarcodeScannerActivity.this,"اطلاعات مورد نظر یافت نشد",Toast.LENGTH_SHORT).show();
                                    isLoading=false;

                                    if(mScannerView!=null) mScannerView.startCamera();

                                }
                            } else throw new Exception();

                        }catch (Exception ex){
                            isLoading=false;

                            if(mScannerView!=null) mScannerView.startCamera();
                            else finishAffinity();

                        }finally {
                            // The progress dialog is dismissed on every path, success or not.
                            dismissProgressDialog();
                        }
                    }
                });

    }

}
