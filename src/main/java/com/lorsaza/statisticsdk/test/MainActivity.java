/*
 * A test activity that drives the Countly statistics SDK through its shared instance. It
 * initializes the SDK when created, and each tap on the hello text records twenty page-view
 * events, generates two exam events and then asks for a manual upload whose callbacks only log.
 * onStart and onStop forward the activity lifecycle to the same instance.
 */
package com.lorsaza.statisticsdk.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorsaza.statisticsdk.R;
import com.lorsaza.statisticsdk.sdk.Countly;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private Context mContext;
    private String tag = "MainActivity --- ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = MainActivity.this;

        // 初始化会话
        Countly.sharedInstance().init(mContext, 1);
        // Logging is switched on only after init has run.
        Countly.sharedInstance().setLoggingEnabled(true);

        TextView hello = (TextView)findViewById(R.id.hello);
        hello.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Built once per tap and passed to both generateEvent calls below.
                HashMap<String, Object> examParams = new HashMap<String, Object>();
                examParams.put("name", "张三");
                examParams.put("username", "nickname");
                // Each pass builds a fresh map, array and object, so no two recorded events share
                // a mutable parameter map.
                for (int i = 0; i < 20; i++) {
                    Log.e(tag, "onCreate() --- i = " + i + ", time = " + System.currentTimeMillis());
                    // 记录事件
                    HashMap<String, Object> pvParams = new HashMap<String, Object>();
                    pvParams.put("startTime", 1461238182580l);
                    pvParams.put("endTime", 1461238226644l);
                    pvParams.put("bookId", 830165);
                    pvParams.put("pageId", "97875444558242014070114070190005");
                    // Matches endTime minus startTime: 1461238226644 − 1461238182580 = 44064.
                    pvParams.put("duration", 44064);
                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", 67240136);
                        object.put("type", 108);
                        object.put("name", "课文领读");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    array.put(object);
                    pvParams.put("content", array);
                    Countly.sharedInstance().recordEvent("test", pvParams, Countly.CountlyEventType.PAGE_VIEW);
                }

                Countly.sharedInstance().generateEvent("test1",
                        examParams, Countly.CountlyEventType.DATA_EXAM);
                Countly.sharedInstance().generateEvent("test2",
                        examParams, Countly.CountlyEventType.DATA_EXAM);

                // 手动上传事件
                Countly.sharedInstance().uploadEvents(new Countly.IRecordEventListener() {
                    @Override
                    public void onSuccess() {
                        Log.e(tag, "onSuccess() --- ");
                    }

                    @Override
                    public void onFail() {
                        Log.e(tag, "onFail() --- ");
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start hook takes the activity, while the stop hook takes no argument.
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }
}
