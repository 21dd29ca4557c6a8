/*
 * Sends HTTP requests through one shared Volley queue and reports each outcome to an
 * onRequestListener. getInstance must be called first: it creates the static queue on first use
 * and stores the context that the toasts, the ping check and the progress dialog use later. String
 * requests go through stringRequest, which counts a JSON reply as success only when its status is
 * 2000. JSON-object requests check reachability first and pass any parsed reply on unchanged. Both
 * kinds can show the one tracked progress dialog and dismiss it when the reply or error arrives,
 * while imageLoad fills an ImageView with a bitmap or a fallback drawable.
 */
package cad.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import cad.common.view.CustomProgressDialog;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 访问网络类
 */

public class VolleyRequest {

    /**
     * Each of these holds the most recent request of its kind and is replaced on the next call.
     */
    public StringRequest mStringRequest;
    public JsonObjectRequest mJsonObjectRequest;
    public ImageRequest mImageRequest;

    /**
     * Static, so all callers share one queue and whatever context the latest getInstance call
     * stored.
     */
    public static RequestQueue mRequestQueue;
    public static Context mContext;

    /**
     * The holder class is loaded, and the single instance built, only when getInstance first
     * touches it.
     */
    private static class VolleyHolder{
        private static VolleyRequest instance = new VolleyRequest();
    }

    private VolleyRequest() {

    }

    /**
     * The queue is built from the first context only; later calls just replace mContext, which
     * every later toast and dialog then uses.
     */
    public static VolleyRequest getInstance(Context context){
        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(context);
        }
        mContext = context;
        return VolleyHolder.instance;
    }

    /**
     * None of these four wrappers caches replies, and the forms without isShowProgress always show
     * the dialog.
     */
    public void getStringRequest(final String url, Map<String,String> params, final onRequestListener mOnRequestListener){
        stringRequest(url,params,mOnRequestListener,false,true,Request.Method.GET);
    }

    public void getStringRequest(final String url, Map<String,String> params, boolean isShowProgress, final onRequestListener mOnRequestListener){
        stringRequest(url,params,mOnRequestListener,false,isShowProgress,Request.Method.GET);
    }

    public void postStringRequest(final String url, Map<String,String> params, final onRequestListener mOnRequestListener){
        stringRequest(url,params,mOnRequestListener,false,true,Request.Method.POST);
    }

    public void postStringRequest(final String url, Map<String,String> params, boolean isShowProgress, final onRequestListener mOnRequestListener){
        stringRequest(url,params,mOnRequestListener,false,isShowProgress,Request.Method.POST);
    }

    /**
     * params must not be null, because its key set is logged before the request is built.
     */
    public void stringRequest(final String url, final Map<String,String> params, final onRequestListener mOnRequestListener, boolean isShouldCache, final boolean isShowProgress, int method){

        if(isShowProgress){
            showProgressDialog();
        }


        // Only parameter names are logged so that passwords and codes stay out of the log
        Log.d("VolleyDebug","params_"+url+"_"+params.keySet().toString());
        mStringRequest = new StringRequest(method , url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("VolleyDebug","success_"+url+"_"+s);
                try {
                    JSONObject mJSONObject = new JSONObject(s);
                    int status = mJSONObject.getInt("status");
                    // A reply like {"status":2000,...} reaches onSuccess as the raw string. Any
                    // other status calls onError(null) and toasts the reply's "msg", so listeners
                    // must accept a null error.
                    if (status == 2000){
                        mOnRequestListener.onSuccess(s);
                    }else{
                        mOnRequestListener.onError(null);
                        ToastUtils.showLongToast(mContext,mJSONObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VolleyDebug","解析失败");
                    // A body that is not JSON or has no "status" is a server failure too.
                    mOnRequestListener.onError(null);
                }

                // The dialog is dismissed only after the listener has run, on both the success and
                // the status-failure paths.
                if(isShowProgress){
                    cancelProgressDialog();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("VolleyDebug","error_"+url+"_"+volleyError.toString());
                mOnRequestListener.onError(volleyError);
                ToastUtils.showLongToast(mContext,"请求失败");
                if(isShowProgress){
                    cancelProgressDialog();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map into the body of POST requests.
                return params;
            }

        };

        mStringRequest.setShouldCache(isShouldCache);

        // 60 s timeout with one retry and multiplier 1.0. Volley adds timeout × multiplier before
        // retrying, so the second attempt waits 120 s.
        mStringRequest.setRetryPolicy(new DefaultRetryPolicy(60*1000,1,1.0f));

        mRequestQueue.add(mStringRequest);
    }

    public void postJsonObjectRequest(final String url, Map<String,String> params, final onRequestListener mOnRequestListener){
        postJsonObjectRequest(url,params,mOnRequestListener,false);
    }

    public void postJsonObjectRequest(final String url, Map<String,String> params, final onRequestListener mOnRequestListener, boolean isShouldCache){
        // If the ping check fails, nothing is queued and the listener is never called; only a
        // toast appears.
        if( NetworkUtils.isAvailableByPing(mContext) ){

            showProgressDialog();
            // The parameter map becomes the JSON body, and the reply is handed on without any
            // check of its status field.
            mJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d("VolleyDebug","success_"+url+"_"+jsonObject.toString());
                    mOnRequestListener.onSuccess(jsonObject.toString());
                    cancelProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("VolleyDebug","error_"+url+"_"+volleyError.toString());
                    mOnRequestListener.onError(volleyError);
                    cancelProgressDialog();
                }
            });

            mJsonObjectRequest.setShouldCache(isShouldCache);

            mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60*1000,1,1.0f));

            mRequestQueue.add(mJsonObjectRequest);

        }else{
            ToastUtils.showLongToast(mContext,"当前网络不可用");
        }
    }

    public void imageLoad(String url, ImageView imageView){
        imageLoad(url,imageView,R.mipmap.ic_launcher);
    }

    public void imageLoad(String url, final ImageView imageView, final int resId){
        // A max width and height of 0 keep the decoded size, and RGB_565 uses two bytes per pixel.
        mImageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                }, 0, 0, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On any load error the view shows resId, which is the launcher icon when
                        // the two-argument overload is used.
                        imageView.setImageResource(resId);
                    }
                });

        mRequestQueue.add(mImageRequest);
    }

    public CustomProgressDialog mCustomProgressDialog;
    /**
     * Only one dialog is tracked, so a second request shows the same one again instead of stacking
     * another.
     */
    private void showProgressDialog(){
        if(mCustomProgressDialog == null){
            mCustomProgressDialog = CustomProgressDialog.createDialog(mContext);
            mCustomProgressDialog.setMessage("正在加载...");
            mCustomProgressDialog.show();
        }else{
            mCustomProgressDialog.show();
        }
    }
    private void cancelProgressDialog(){
        if(mCustomProgressDialog !=null){
            // Clearing the field makes the next showProgressDialog create a fresh dialog from the
            // current mContext.
            mCustomProgressDialog.dismiss();
            mCustomProgressDialog = null;
        }
    }

    public interface onRequestListener{
        void onSuccess(String response);
        void onError(VolleyError volleyError);
    }

}
