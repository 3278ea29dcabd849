/*
 * Shows a paged grid of downloadable courseware, filtered by module, grade, subject and edition
 * through four horizontal tab strips. The filter lists come from a JSON config. initData parses
 * the string from Utils.getCache_Json when the stored config time is under a day old; otherwise
 * getConfigData fetches the config through HttpUtils. Either path fills the tab adapters, puts
 * default module keys into hModule and calls requestNetData. requestNetData and requestMoreNetData
 * pass the shared fields hModule, hGrade, hSubject and hEdition to requestQubu, whose reply
 * becomes DownItem rows in mListItems, reusing DbHelper records where one matches. Tab clicks
 * change one filter through getNetData and restart at page 1, and scrolling to the grid end loads
 * the next page.
 */
package com.download.studymanager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.download.service.StudyService;
import com.download.studymanager.controls.AutoLoadListener;
import com.download.studymanager.controls.BaseFragment;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is silenced because the class also has a constructor with arguments;
 * a fragment built through the no-argument constructor keeps handler, mHelper and userGrade at
 * their default null.
 */
@SuppressLint("ValidFragment")
public class FragmentCoach extends BaseFragment {
    private static final String TAG = "FragmentCoach";
    private int fragmentId = -1;

    private Context mContext;
    private ViewHolder holder;
    private Handler handler;
    private ICoachListener iDataHandler;
    private HorizontalListViewAdapter grade_hListViewAdapter, subject_hListViewAdapter, edition_hListViewAdapter, module_hListViewAdapter;
    private ProgressDialog progressDialog;
    private ViewGroup.LayoutParams para;
    /**
     * Flips between 1 and -1 on each tap of linear_other, and -1 means the grade, subject and
     * edition tabs are shown, so the first tap from the starting 1 opens them.
     */
    private int btnvalue = 1;
    private int aGrade;
    private String userGrade, uid, mMachineModel;
    private DbHelper mHelper;
    private String[] grade_array_key, subject_array_key;
    /**
     * grade_list_value and subject_list_value are assigned only when a config is parsed, so the
     * first onCreateView hands the grade and subject adapters whatever these fields hold before
     * any parsing.
     */
    private List<String> grade_list_value, subject_list_value, module_list_key, moduleKeys, moduleValues, layers;
    private Map<String, String> gradeMap, subjectMap;
    /**
     * Current page as a decimal string; requestNetData resets it to "1" and each end-of-grid
     * scroll adds one to it.
     */
    private String hPage = "1";
    /**
     * Filter values sent with every list request. hModule holds one or more module keys joined by
     * commas, for example "k1,k2", and position 0 of the edition, grade and subject tabs sets the
     * matching field to null.
     */
    private String hModule, hGrade, hEdition, hSubject, hNumber, hPress_book=null, hBook_name=null;
    private Boolean isLoading = false;

    private List<String> showMyAPList = new ArrayList<>();// 显示我的全部已选模块
    private List<String> showOldModuleList = new ArrayList<>();// 已选模块对应的名称，不去重
    private List<String> showModuleList = new ArrayList<>();// 已选模块对应的名称，去重
    private List<String> showOldEditionList = new ArrayList<>();
    private List<String> showEditionList = new ArrayList<>();// 版本，去重
    private List<String> showAllEditionList = new ArrayList<>();// 配置中的所有版本
    private List<String> theSameModule = new ArrayList<>();// 名称相同的已选模块key
    private List<String> selectEditionList = new ArrayList<>();// 选择模块版本变单后的

    /**
     * Set from each successful reply's is_end, and also forced true when a reply fails after rows
     * are already shown, which makes the auto-load callback stop paging.
     */
    private Boolean isEnd;
    /**
     * Grid rows in display order: a first-page request clears it, later pages append to it, and
     * grid taps index into it by position.
     */
    private ArrayList<DownItem> mListItems = new ArrayList<>();
    /**
     * Module keys for this device, taken from the machine_module entry for its model when present
     * and from default_module_ncp otherwise.
     */
    private JSONArray myAPJSONArr;
    /**
     * Module key to display title, copied from the config's module object; module tab clicks use
     * it to find every key that shares the tapped title.
     */
    private Map<String, String> map;
    /**
     * moduleToEdition is the config's module_version object, keyed by module key, each value an
     * array of edition names merged into selectEditionList.
     */
    private JSONObject moduleToEdition, moduleJSONObj;
    /**
     * hModule of the last request that got a reply; when the next request's hModule differs,
     * grade, subject and edition are nulled before sending.
     */
    private String oldModule = null;
    private View gradeTabLayout, subjectTabLayout, versionTabLayout;
    private Boolean isJump = false;

    /**
     * Root view kept across onCreateView calls so the inflated layout and its ViewHolder are
     * reused rather than inflated again.
     */
    private View parentView;

    private int abModule = 0, abGrade = 0, abSubject = 0, abEdition = 0;

    /**
     * True after a successful list reply or a reload from onHiddenChanged, false after a
     * non-success reply; onHiddenChanged reloads the config when the fragment becomes visible
     * while this is false.
     */
    private boolean init = false;

    public FragmentCoach() {
    }

    /**
     * The Handler carries every message to the host activity, and the DbHelper is used to match
     * list entries against stored download records.
     */
    public FragmentCoach(Handler handler, int fragmentId, String userGrade, DbHelper mHelper) {
        super();
        this.handler = handler;
        this.fragmentId = fragmentId;
        this.userGrade = userGrade;
        this.uid = "";
        this.mHelper = mHelper;
    }

    public void setInit(boolean value) {
        this.init = value;
    }

    public boolean getInit() {
        return init;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMachineModel = Utils.getMachineModule();
        mContext = getActivity();
        // On a repeat call the kept root view is detached from its old parent first, because a
        // view that still has a parent cannot be added to the new container.
        if (parentView == null) {
            holder = new ViewHolder();
            parentView = inflater.inflate(R.layout.all_download_layout, container, false);
            holder.gridView = (GridView) parentView.findViewById(R.id.all_download_list);
            holder.noItemView = (TextView) parentView.findViewById(R.id.all_download_list_no_item);

            holder.recyclerView_module = (RecyclerView) parentView.findViewById(R.id.recycler_module);
            holder.linear_other = (LinearLayout) parentView.findViewById(R.id.linear_other);
            holder.shouOtherBtn = (ImageView) parentView.findViewById(R.id.show_other_choose_btn);
            holder.recyclerView_grade = (RecyclerView) parentView.findViewById(R.id.recycler_grade);
            holder.recyclerView_subject = (RecyclerView) parentView.findViewById(R.id.recycler_subject);
            holder.recyclerView_edition = (RecyclerView) parentView.findViewById(R.id.recycler_edition);
            gradeTabLayout = parentView.findViewById(R.id.grade_tab_layout);
            subjectTabLayout = parentView.findViewById(R.id.subject_tab_layout);
            versionTabLayout = parentView.findViewById(R.id.version_tab_layout);
            parentView.setTag(holder);
        } else {
            holder = (ViewHolder) parentView.getTag();
            ViewGroup parentGroup = (ViewGroup) parentView.getParent();
            if (parentGroup != null) {
                parentGroup.removeView(parentView);
            }
        }

        // Each tab strip needs its own horizontal LinearLayoutManager, since one layout manager
        // can serve only one RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.recyclerView_module.setLayoutManager(layoutManager);
        // Adapters are rebuilt on every call and wrap the list objects the fields hold at this
        // moment; config parsing later replaces those lists and hands the new ones in through
        // upadteResource.
        holder.module_adapter = new MyRecyclerAdapter(showModuleList);
        holder.recyclerView_module.setAdapter(holder.module_adapter);
        holder.recyclerView_module.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager_2 = new LinearLayoutManager(mContext);
        layoutManager_2.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.recyclerView_grade.setLayoutManager(layoutManager_2);
        holder.grade_adapter = new MyRecyclerAdapter(grade_list_value);
        holder.recyclerView_grade.setAdapter(holder.grade_adapter);
        holder.recyclerView_grade.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager_3 = new LinearLayoutManager(mContext);
        layoutManager_3.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.recyclerView_subject.setLayoutManager(layoutManager_3);
        holder.subject_adapter = new MyRecyclerAdapter(subject_list_value);
        holder.recyclerView_subject.setAdapter(holder.subject_adapter);
        holder.recyclerView_subject.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager_4 = new LinearLayoutManager(mContext);
        layoutManager_4.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.recyclerView_edition.setLayoutManager(layoutManager_4);
        holder.edition_adapter = new MyRecyclerAdapter(showEditionList);
        holder.recyclerView_edition.setAdapter(holder.edition_adapter);
        holder.recyclerView_edition.setItemAnimator(new DefaultItemAnimator());

        holder.mAdapter = new AllBookAdapter(getActivity().getApplicationContext(), handler);
        holder.gridView.setAdapter(holder.mAdapter);
        holder.gridView.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);

        // AutoLoadListener calls callBack when the grid is scrolled to its end, and callBack
        // fetches the next page.
        AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
        holder.gridView.setOnScrollListener(autoLoadListener);

        // oldModule starts equal to the empty hModule; once config parsing puts module keys into
        // hModule the two differ, so the first list request goes out with grade, subject and
        // edition nulled.
        hModule = "";
        oldModule = hModule;

        holder.linear_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnvalue = -btnvalue;
                if (btnvalue == -1) {
                    holder.shouOtherBtn.setBackgroundResource(R.drawable.up_choose_0);
                    gradeTabLayout.setVisibility(View.VISIBLE);
                    subjectTabLayout.setVisibility(View.VISIBLE);
                    versionTabLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.shouOtherBtn.setBackgroundResource(R.drawable.down_choose_0);
                    gradeTabLayout.setVisibility(View.GONE);
                    subjectTabLayout.setVisibility(View.GONE);
                    versionTabLayout.setVisibility(View.GONE);
                }
            }
        });

        // A module tab click puts the grade and subject tabs back at position 0. It turns the
        // tapped title into one or more module keys in hModule, rebuilds the edition tab for those
        // keys and loads page 1.
        holder.module_adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                holder.module_adapter.setSelectIndex(position);
                hSubject = "";
                holder.subject_adapter.setSelectIndex(0);
                hGrade = "";
                holder.grade_adapter.setSelectIndex(0);
                hEdition = "";
                hModule = showModuleList.get(position);

                String moduleName = showModuleList.get(position);
                // A title containing "全部", such as the entry placed at index 0 of showModuleList,
                // selects every module for this device, read again from the cached config string.
                if (moduleName.contains("全部")) {
                    try {
                        String jstr = Utils.getCache_Json(mContext);
                        JSONObject jobj = new JSONObject(jstr);
                        JSONObject data = jobj.getJSONObject("data");
                        JSONObject machineModuleJObj = data.optJSONObject("machine_module");
                        myAPJSONArr = data.getJSONArray("default_module_ncp");
                        String myMachineModule = Utils.getMachineModule();
                        // The device model's own module list is used when machine_module has it,
                        // else default_module_ncp; either is joined with commas, so
                        // ["k1","k2","k3"] gives "k1,k2,k3".
                        if (machineModuleJObj.has(myMachineModule)) {
                            hModule = "";
                            JSONArray array = machineModuleJObj.optJSONArray(myMachineModule);
                            for (int i = 0; i < array.length(); i++) {
                                if (i == 0) {
                                    hModule = array.get(0).toString();
                                } else {
                                    hModule = hModule + "," + array.get(i);
                                }
                            }
                        } else {
                            for (int i = 0; i < myAPJSONArr.length(); i++) {
                                if (i == 0)
                                    hModule = myAPJSONArr.get(0).toString();
                                else {
                                    hModule = hModule + "," + myAPJSONArr.get(i);
                                }
                            }
                        }
                        // For all modules the edition tab shows every edition; selectEditionList
                        // becomes the same list object as showAllEditionList, so edition clicks
                        // index the very list the adapter shows.
                        selectEditionList = showAllEditionList;
                        if (holder.edition_adapter == null) {
                            holder.edition_adapter = new MyRecyclerAdapter(selectEditionList);
                        } else {
                            holder.edition_adapter.upadteResource(selectEditionList);
                        }
                        holder.edition_adapter.setSelectIndex(0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Every device module key whose title in map equals the tapped title is
                    // collected, because several keys can share one title once showModuleList has
                    // been de-duplicated.
                    theSameModule = new ArrayList<String>();
                    for (int i = 0; i < showMyAPList.size(); i++) {// 先遍历所有已选
                        String b = showMyAPList.get(i);
                        if (map.get(b) != null && map.get(b).equals(moduleName)) {
                            theSameModule.add(showMyAPList.get(i));// 从所有已选中分类相同的放到临时队列
                        }
                    }
                    // All three branches produce a comma join of the collected keys, for example
                    // two keys give "k1,k2"; with no match hModule keeps the title assigned above.
                    if (theSameModule.size() == 1) {
                        hModule = theSameModule.get(0);
                    } else if (theSameModule.size() > 2) {
                        hModule = theSameModule.get(0);
                        for (int j = 1; j < theSameModule.size() - 1; j++) {
                            hModule = hModule + "," + theSameModule.get(j);
                        }
                        hModule = hModule + "," + theSameModule.get(theSameModule.size() - 1);
                    } else if (theSameModule.size() == 2) {
                        hModule = theSameModule.get(0) + "," + theSameModule.get(1);
                    }

                    selectEditionList = new ArrayList<String>();

                    // Editions of every collected key are merged from moduleToEdition; a key
                    // missing there adds nothing, and a JSON error on one key is printed and that
                    // key skipped.
                    if (theSameModule != null && theSameModule.size() > 0) {
                        for (int i = 0; i < theSameModule.size(); i++) {
                            try {
                                if (moduleToEdition.has(theSameModule.get(i))) {
                                    JSONArray array = moduleToEdition.getJSONArray(theSameModule.get(i));
                                    for (int j = 0; j < array.length(); j++) {
                                        String sedition = array.optString(j);
                                        selectEditionList.add(sedition);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // Duplicates are removed in first-seen order, then "全部" goes to index 0, so
                    // edition position 0 means no edition filter and position n reads
                    // selectEditionList.get(n).
                    selectEditionList = removeDuplicate(selectEditionList);
                    selectEditionList.add(0, "全部");
                    if (holder.edition_adapter == null) {
                        holder.edition_adapter = new MyRecyclerAdapter(selectEditionList);
                    } else {
                        holder.edition_adapter.upadteResource(selectEditionList);
                    }
                    holder.edition_adapter.setSelectIndex(0);
                }
                // getNetData with type 1 stores hModule again and nulls subject and edition before
                // page 1 is requested.
                getNetData(1, hModule);
            }
        });

        // Position 0 nulls the edition filter. Any other position reads selectEditionList, which
        // holds the same entries as the edition tab after config parsing or a module click, so tab
        // positions and list indexes line up.
        holder.edition_adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                holder.edition_adapter.setSelectIndex(position);
                if (position == 0) {
                    hEdition = null;
                } else {
                    if (selectEditionList != null && selectEditionList.size() > 0) {
                        hEdition = selectEditionList.get(position);
                    } else {
                        hEdition = null;
                    }
                }
                getNetData(2, hEdition);
            }
        });

        // Positions 1 to 12 send that same number as the grade code, and position 13 sends "20".
        // With config grade keys 0 to 12 the tab list is "全部" at 0, keys 1 to 12 at 1 to 12 and
        // the appended "高中全年级" at 13, which this switch matches. Positions above 13 leave hGrade
        // unchanged.
        holder.grade_adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                holder.grade_adapter.setSelectIndex(position);
                switch (position) {
                    case 0:
                        hGrade = null;
                        break;
                    case 1:
                        hGrade = "1";
                        break;
                    case 2:
                        hGrade = "2";
                        break;
                    case 3:
                        hGrade = "3";
                        break;
                    case 4:
                        hGrade = "4";
                        break;
                    case 5:
                        hGrade = "5";
                        break;
                    case 6:
                        hGrade = "6";
                        break;
                    case 7:
                        hGrade = "7";
                        break;
                    case 8:
                        hGrade = "8";
                        break;
                    case 9:
                        hGrade = "9";
                        break;
                    case 10:
                        hGrade = "10";
                        break;
                    case 11:
                        hGrade = "11";
                        break;
                    case 12:
                        hGrade = "12";
                        break;
                    case 13:
                        hGrade = "20";
                        break;
                    default:
                        break;
                }
                getNetData(3, hGrade);
            }
        });

        // The tapped position itself becomes the subject code, for example position 3 sends "3";
        // this equals the config key only when subject keys run 0, 1, 2 and onward without gaps,
        // since key 0's label was replaced by "全部".
        holder.subject_adapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int positon) {
                holder.subject_adapter.setSelectIndex(positon);
                if (positon == 0) {
                    hSubject = null;
                } else {
                    hSubject = positon + "";
                }
                getNetData(4, hSubject);
            }
        });

        // A tap on a course sends message 291 to the host Handler, with the DownItem at that grid
        // position as the message object.
        holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handler.obtainMessage(291, mListItems.get(position)).sendToTarget();

            }
        });


        // initData runs only after every tab listener is attached, because the cached-config path
        // selects tab indices and starts a request straight away.
        initData();

        return parentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Turns a grade description into a grade code in hGrade by substring search. Text with "小学"
     * maps its year marker to 1–6, "初中" to 7–9 and "高中" to 10–12, so "初中二年级" gives "8". Any other
     * text is tried against single markers for 1–12, then "未知" gives "0" and "修" gives "20". Null,
     * empty or unmatched text sets null, except that "初中" or "高中" text with no year marker leaves
     * hGrade unchanged.
     */
    private void getGrade(String grade) {
        if (grade == null || grade.isEmpty()) {
            this.hGrade = null;
            return;
        }
        if (grade.indexOf("小学") != -1) {
            if (grade.indexOf("一年级") != -1)
                hGrade = "1";
            else if (grade.indexOf("二年级") != -1)
                hGrade = "2";
            else if (grade.indexOf("三年级") != -1)
                hGrade = "3";
            else if (grade.indexOf("四年级") != -1)
                hGrade = "4";
            else if (grade.indexOf("五年级") != -1)
                hGrade = "5";
            else if (grade.indexOf("六年级") != -1)
                hGrade = "6";
            else
                this.hGrade = null;
        } else if (grade.indexOf("初中") != -1) {
            if (grade.indexOf("一年级") != -1)
                this.hGrade = "7";
            else if (grade.indexOf("二年级") != -1)
                this.hGrade = "8";
            else if (grade.indexOf("三年级") != -1)
                this.hGrade = "9";
        } else if (grade.indexOf("高中") != -1) {
            if (grade.indexOf("一年级") != -1)
                this.hGrade = "10";
            else if (grade.indexOf("二年级") != -1)
                this.hGrade = "11";
            else if (grade.indexOf("三年级") != -1)
                this.hGrade = "12";
        } else {
            // Markers are tested in the order written and the first hit wins, so text holding two
            // markers takes the one listed earlier.
            if (grade.indexOf("一年级") != -1)
                hGrade = "1";
            else if (grade.indexOf("二年级") != -1)
                hGrade = "2";
            else if (grade.indexOf("三年级") != -1)
                hGrade = "3";
            else if (grade.indexOf("四年级") != -1)
                hGrade = "4";
            else if (grade.indexOf("五年级") != -1)
                hGrade = "5";
            else if (grade.indexOf("六年级") != -1)
                hGrade = "6";
            else if (grade.indexOf("七年级") != -1)
                this.hGrade = "7";
            else if (grade.indexOf("八年级") != -1)
                this.hGrade = "8";
            else if (grade.indexOf("九年级") != -1)
                this.hGrade = "9";
            else if (grade.indexOf("高一") != -1)
                this.hGrade = "10";
            else if (grade.indexOf("高二") != -1)
                this.hGrade = "11";
            else if (grade.indexOf("高三") != -1)
                this.hGrade = "12";
            else if (grade.indexOf("未知") != -1)
                this.hGrade = "0";
            else if (grade.indexOf("修") != -1)
                this.hGrade = "20";
            else
                this.hGrade = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Sets the filter chosen by abType (1 module, 2 edition, 3 grade, 4 subject) to layer and
     * starts a page-1 request; mListItems is cleared first in every case, and any other abType
     * only clears it.
     */
    public void getNetData(int abType, String layer) {
        mListItems.clear();
        switch (abType) {
            case 1:
                // A module change nulls subject and edition here; grade is left to requestNetData,
                // which nulls it too when hModule differs from oldModule.
                hModule = layer;
                hEdition = null;
                hSubject = null;
                hEdition = null;
                requestNetData();
                break;
            case 2:
                hEdition = layer;
                requestNetData();
                break;
            case 3:
                hGrade = layer;
                requestNetData();
                break;
            case 4:
                hSubject = layer;
                requestNetData();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a fresh first page. It sends MSG_SHOW_PROGRESSDLG through the Handler, fixes the page
     * size at 40 and the page at 1, and empties mListItems. It then calls requestQubu and scrolls
     * the grid back to its first row.
     */
    private void requestNetData() {
        Utils.sendMessageWithDetails(handler, MainActivity.MSG_SHOW_PROGRESSDLG, "", 0, 0, 0);
        hNumber = "40";
        hPage = "1";
        mListItems.clear();
        // The filters reset whenever hModule differs from the module of the previous response.
        if (!TextUtils.equals(oldModule, hModule)) {
            hGrade = null;
            hSubject = null;
            hEdition = null;
        }
        requestQubu(hPage);
        holder.gridView.setSelection(0);
    }

    /**
     * Fetches the config over the network and, when msg is "success", builds the same tab lists as
     * initData and starts the first list request.
     */
    private void getConfigData() {

        HttpUtils.requesConfig(new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                // The raw reply is handed to Utils.SaveLocal and its fetch time stored in seconds
                // before msg is checked, so a non-success reply is stored too.
                Utils.SaveLocal(mContext, response.toString());
                long getConfigTime = System.currentTimeMillis() / 1000;
                MainApplication.getInstance().setConfigTime(getConfigTime);
                try {
                    // Any msg other than "success" goes to the activity as MSG_CONFIG_UPDATE with
                    // the msg text, and no tab list is rebuilt.
                    if (!response.optString("msg").equals("success")) {
                        if (handler != null && mContext != null)
                            handler.obtainMessage(MainActivity.MSG_CONFIG_UPDATE, response.optString("msg")).sendToTarget();
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        MainApplication.getInstance().setConfigTime(getConfigTime);
                        MainApplication.getInstance().setConfigKey(data.getString("private_key"));
                        // The stored server time is the server's timestamp plus one day, 24*60*60
                        // = 86400 seconds.
                        MainApplication.getInstance().setServerTime(data.getLong("server_timestamp") + 24 * 60 * 60);
                        MainApplication.getInstance().setConfigHost(data.getString("host"));
                        String myMachineModule = Utils.getMachineModule();
                        JSONObject machineModuleJObj = data.getJSONObject("machine_module");
                        if (machineModuleJObj.has(myMachineModule)) {
                            myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
                        } else {
                            myAPJSONArr = data.getJSONArray("default_module_ncp");
                        }

                        map = new HashMap<String, String>();
                        JSONObject moduleJSONObj = data.getJSONObject("module");
                        Iterator<String> module_iterator = moduleJSONObj.keys();//抓内容的json
                        while (module_iterator.hasNext()) {
                            String key = module_iterator.next();
                            String value = moduleJSONObj.optString(key);
                            map.put(key, value);
                        }
                        moduleToEdition = data.getJSONObject("module_version");

                        // Every list field gets a new object, so adapters built earlier keep the
                        // old lists until upadteResource hands them the new ones.
                        showMyAPList = new ArrayList<String>();
                        showOldModuleList = new ArrayList<String>();
                        showModuleList = new ArrayList<String>();
                        showOldEditionList = new ArrayList<String>();
                        showEditionList = new ArrayList<String>();
                        showAllEditionList = new ArrayList<String>();

                        for (int i = 0; i < myAPJSONArr.length(); i++) {
                            String moduleName = myAPJSONArr.optString(i);
                            showMyAPList.add(moduleName);
                        }
                        // Titles are collected in device module order. Keys absent from the module
                        // object are skipped, and the titles are de-duplicated so that keys
                        // sharing a title show as a single tab.
                        for (int i = 0; i < showMyAPList.size(); i++) {
                            if (moduleJSONObj.has(showMyAPList.get(i))) {
                                String moduleTitle = moduleJSONObj.getString(showMyAPList.get(i));
                                showOldModuleList.add(moduleTitle);
                            }
                        }
                        showModuleList = removeDuplicate(showOldModuleList);
                        // showOldEditionList gets no entries here, so showEditionList ends up
                        // holding only "全部".
                        showEditionList = removeDuplicate(showOldEditionList);
                        showModuleList.add(0, "全部");
                        showEditionList.add(0, "全部");

                        JSONObject grade = data.getJSONObject("grade");
                        JSONObject subject = data.getJSONObject("subject");
                        JSONArray allEditionJsonArray = data.getJSONArray("editon");
                        for (int i = 0; i < allEditionJsonArray.length(); i++) {
                            String edition = allEditionJsonArray.optString(i);
                            showAllEditionList.add(edition);
                        }
                        // Grade keys must parse as integers. Only keys below 13 become tabs,
                        // sorted numerically so "10" follows "9" instead of "1".
                        List<String> grade_list = new ArrayList<String>();
                        Iterator<String> grade_iterator = grade.keys();
                        while (grade_iterator.hasNext()) {
                            String key = grade_iterator.next();
                            int keyInt = Integer.valueOf(key);
                            if (keyInt < 13) {
                                grade_list.add(key);
                            }
                        }
                        int grade_size = grade_list.size();
                        grade_array_key = new String[grade_size];// 获取key[]
                        for (int i = 0; i < grade_list.size(); i++) {
                            grade_array_key[i] = grade_list.get(i);
                        }
                        Arrays.sort(grade_array_key, new NumericComparator());
                        grade_list_value = new ArrayList<String>();
                        for (int i = 0; i < grade_array_key.length; i++) {
                            String value = grade.optString(grade_array_key[i]);
                            grade_list_value.add(value);
                        }
                        List<String> subject_list = new ArrayList<String>();
                        Iterator<String> subject_iterator = subject.keys();
                        while (subject_iterator.hasNext()) {
                            String key = subject_iterator.next();
                            subject_list.add(key);
                        }
                        int subject_size = subject_list.size();
                        subject_array_key = new String[subject_size];// 获取key[]
                        for (int i = 0; i < subject_list.size(); i++) {
                            subject_array_key[i] = subject_list.get(i);
                        }
                        Arrays.sort(subject_array_key, new NumericComparator());
                        subject_list_value = new ArrayList<String>();
                        for (int i = 0; i < subject_array_key.length; i++) {
                            String value = subject.optString(subject_array_key[i]);
                            subject_list_value.add(value);
                        }


                        // The label of the lowest grade key is replaced by "全部" and "高中全年级" is
                        // appended; keys 0–12 thus give "全部", twelve grade labels and the extra
                        // entry at position 13. An empty grade list makes remove(0) throw, and the
                        // outer catch ends setup.
                        grade_list_value.remove(0);
                        grade_list_value.add(0, "全部");
                        grade_list_value.add("高中全年级");
                        if (holder.grade_adapter == null) {
                            holder.grade_adapter = new MyRecyclerAdapter(grade_list_value);
                            holder.recyclerView_grade.setAdapter(holder.grade_adapter);
                        } else {
                            holder.grade_adapter.upadteResource(grade_list_value);
                        }
                        // The label of the numerically first subject key gives way to "全部" in the
                        // same way.
                        subject_list_value.remove(0);
                        subject_list_value.add(0, "全部");
                        if (holder.subject_adapter == null) {
                            holder.subject_adapter = new MyRecyclerAdapter(subject_list_value);
                            holder.recyclerView_subject.setAdapter(holder.subject_adapter);
                        } else {
                            holder.subject_adapter.upadteResource(subject_list_value);
                        }
                        if (holder.module_adapter == null) {
                            holder.module_adapter = new MyRecyclerAdapter(showModuleList);
                            holder.recyclerView_module.setAdapter(holder.module_adapter);
                        } else {
                            holder.module_adapter.upadteResource(showModuleList);
                        }


                        // "全部" goes to index 0 of the full edition list, and selectEditionList is
                        // refilled with the same entries so edition clicks read the label the tab
                        // shows.
                        showAllEditionList.add(0, "全部");
                        if (selectEditionList != null) {
                            selectEditionList.clear();
                            selectEditionList.addAll(showAllEditionList);
                        }
                        if (holder.edition_adapter == null) {
                            holder.edition_adapter = new MyRecyclerAdapter(showAllEditionList);
                            holder.recyclerView_edition.setAdapter(holder.edition_adapter);
                        } else {
                            holder.edition_adapter.upadteResource(showAllEditionList);
                        }

                        // The module tab returns to position 0. hModule stays empty when the
                        // device model has its own list, and otherwise becomes the comma-joined
                        // default keys, for example three keys give "k1,k2,k3".
                        hModule = "";//这里处理下次进来默认信息
                        holder.module_adapter.setSelectIndex(0);

                        if (!machineModuleJObj.has(myMachineModule)) {
                            theSameModule = new ArrayList<String>();
                            for (int i = 0; i < showMyAPList.size(); i++) {
                                theSameModule.add(showMyAPList.get(i));
                            }
                            if (theSameModule.size() == 1) {
                                hModule = theSameModule.get(0);
                            } else if (theSameModule.size() > 2) {//三个及以上
                                hModule = theSameModule.get(0);
                                for (int j = 1; j < theSameModule.size() - 1; j++) {
                                    hModule = hModule + "," + theSameModule.get(j);
                                }
                                hModule = hModule + "," + theSameModule.get(theSameModule.size() - 1);
                            } else if (theSameModule.size() == 2) {//两个
                                hModule = theSameModule.get(0) + "," + theSameModule.get(1);
                            }
                        }

                        // Grade, subject and edition tabs return to position 0 before page 1 is
                        // requested; when hModule differs from oldModule, requestNetData nulls
                        // those filters as well.
                        hSubject = "";
                        holder.subject_adapter.setSelectIndex(0);
                        holder.grade_adapter.setSelectIndex(0);
                        hEdition = "";
                        holder.edition_adapter.setSelectIndex(0);
                        requestNetData();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }//获取cfgmodel信息

    /**
     * 删除ArrayList中重复元素，保持顺序
     */
    private static List<String> removeDuplicate(List<String> list) {
        Set<String> set = new LinkedHashSet<String>();// 保持插入顺序的集合
        set.addAll(list); // 将list中的数据添加到set中，删除重复
        list.clear(); // 清除原list中的数据
        list.addAll(set); // 将set里面的数据添加到list中
        // The returned list is the same object that was passed in, now changed in place; for
        // example [a, b, a, c] becomes [a, b, c].
        return list;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grid when the fragment resumes, so item states changed while it was paused
        // show up.
        if (holder.mAdapter != null) {
            holder.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the cached config string when one exists and the stored config time is at most a day
     * old in seconds; a gap of 90000 s exceeds 86400 and triggers getConfigData instead. The
     * cached JSON is then parsed into the same tab lists getConfigData builds.
     */
    public void initData() {
        long configTime = MainApplication.getInstance().getConfigTime();
        String jstr = Utils.getCache_Json(mContext);
        if (jstr == null) {
            getConfigData();
        } else {
            if ((System.currentTimeMillis() / 1000 - configTime) > 24 * 60 * 60) {
                getConfigData();
            } else {
                try {
                    JSONObject jobj = new JSONObject(jstr);
                    // A cached non-success msg is passed to the activity as MSG_CONFIG_UPDATE
                    // without fetching again.
                    if (!jobj.optString("msg").equals("success")) {
                        handler.obtainMessage(MainActivity.MSG_CONFIG_UPDATE, jobj.optString("msg")).sendToTarget();
                    } else {
                        JSONObject data = jobj.getJSONObject("data");
                        if (data != null) {
                            try {
                                String myMachineModule = Utils.getMachineModule();
                                JSONObject machineModuleJObj = data.getJSONObject("machine_module");
                                if (machineModuleJObj.has(myMachineModule)) {
                                    myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
                                } else {
                                    myAPJSONArr = data.getJSONArray("default_module_ncp");
                                }

                                map = new HashMap<String, String>();
                                JSONObject moduleJSONObj = data.getJSONObject("module");
                                Iterator<String> module_iterator = moduleJSONObj.keys();//抓内容的json
                                while (module_iterator.hasNext()) {
                                    String key = module_iterator.next();
                                    String value = moduleJSONObj.optString(key);
                                    map.put(key, value);
                                }
                                moduleToEdition = data.getJSONObject("module_version");

                                showMyAPList = new ArrayList<String>();
                                showOldModuleList = new ArrayList<String>();
                                showModuleList = new ArrayList<String>();
                                showOldEditionList = new ArrayList<String>();
                                showEditionList = new ArrayList<String>();
                                showAllEditionList = new ArrayList<String>();

                                for (int i = 0; i < myAPJSONArr.length(); i++) {
                                    String moduleName = myAPJSONArr.optString(i);
                                    showMyAPList.add(moduleName);
                                }
                                for (int i = 0; i < showMyAPList.size(); i++) {
                                    if (moduleJSONObj.has(showMyAPList.get(i))) {
                                        String moduleTitle = moduleJSONObj.getString(showMyAPList.get(i));
                                        showOldModuleList.add(moduleTitle);
                                    }
                                }
                                showModuleList = removeDuplicate(showOldModuleList);
                                showEditionList = removeDuplicate(showOldEditionList);
                                showModuleList.add(0, "全部");
                                showEditionList.add(0, "全部");

                                JSONObject grade = data.getJSONObject("grade");
                                JSONObject subject = data.getJSONObject("subject");
                                JSONArray allEditionJsonArray = data.getJSONArray("editon");
                                for (int i = 0; i < allEditionJsonArray.length(); i++) {
                                    String edition = allEditionJsonArray.optString(i);
                                    showAllEditionList.add(edition);
                                }

                                List<String> grade_list = new ArrayList<String>();
                                Iterator<String> grade_iterator = grade.keys();
                                while (grade_iterator.hasNext()) {
                                    String key = grade_iterator.next();
                                    int keyInt = Integer.valueOf(key);
                                    if (keyInt < 13) {
                                        grade_list.add(key);
                                    }
                                }
                                int grade_size = grade_list.size();
                                grade_array_key = new String[grade_size];// 获取key[]
                                for (int i = 0; i < grade_list.size(); i++) {
                                    grade_array_key[i] = grade_list.get(i);
                                }
                                Arrays.sort(grade_array_key, new NumericComparator());
                                grade_list_value = new ArrayList<String>();
                                for (int i = 0; i < grade_array_key.length; i++) {
                                    String value = grade.optString(grade_array_key[i]);
                                    grade_list_value.add(value);
                                }
                                List<String> subject_list = new ArrayList<String>();
                                Iterator<String> subject_iterator = subject.keys();
                                while (subject_iterator.hasNext()) {
                                    String key = subject_iterator.next();
                                    subject_list.add(key);
                                }
                                int subject_size = subject_list.size();
                                subject_array_key = new String[subject_size];// 获取key[]
                                for (int i = 0; i < subject_list.size(); i++) {
                                    subject_array_key[i] = subject_list.get(i);
                                }
                                Arrays.sort(subject_array_key, new NumericComparator());
                                subject_list_value = new ArrayList<String>();
                                for (int i = 0; i < subject_array_key.length; i++) {
                                    String value = subject.optString(subject_array_key[i]);
                                    subject_list_value.add(value);
                                }


                                grade_list_value.remove(0);
                                grade_list_value.add(0, "全部");
                                grade_list_value.add("高中全年级");//"修"教材  "高中全年级"
                                if (holder.grade_adapter == null) {
                                    holder.grade_adapter = new MyRecyclerAdapter(grade_list_value);
                                    holder.recyclerView_grade.setAdapter(holder.grade_adapter);
                                } else {
                                    holder.grade_adapter.upadteResource(grade_list_value);
                                }
                                subject_list_value.remove(0);
                                subject_list_value.add(0, "全部");
                                if (holder.subject_adapter == null) {
                                    holder.subject_adapter = new MyRecyclerAdapter(subject_list_value);
                                    holder.recyclerView_subject.setAdapter(holder.subject_adapter);
                                } else {
                                    holder.subject_adapter.upadteResource(subject_list_value);
                                }
                                if (holder.module_adapter == null) {
                                    holder.module_adapter = new MyRecyclerAdapter(showModuleList);
                                    holder.recyclerView_module.setAdapter(holder.module_adapter);
                                } else {
                                    holder.module_adapter.upadteResource(showModuleList);
                                }


                                showAllEditionList.add(0, "全部");
                                if (selectEditionList != null) {
                                    selectEditionList.clear();
                                    selectEditionList.addAll(showAllEditionList);
                                }
                                if (holder.edition_adapter == null) {
                                    holder.edition_adapter = new MyRecyclerAdapter(showAllEditionList);
                                    holder.recyclerView_edition.setAdapter(holder.edition_adapter);
                                } else {
                                    holder.edition_adapter.upadteResource(showAllEditionList);
                                }
                                hModule = "";//这里处理下次进来默认信息
                                holder.module_adapter.setSelectIndex(0);

                                // Here the device model's own module list is also joined into
                                // hModule, for example ["k1","k2"] becomes "k1,k2", while the
                                // default list is joined when the model has none.
                                hModule = "";//这里处理下次进来默认信息
                                if (machineModuleJObj.has(myMachineModule)) {
                                    JSONArray array = machineModuleJObj.optJSONArray(myMachineModule);
                                    for (int i = 0; i < array.length(); i++) {
                                        if (i == 0) {
                                            hModule = array.get(0).toString();
                                        } else {
                                            hModule = hModule + "," + array.get(i);
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < myAPJSONArr.length(); i++) {
                                        if (i == 0) {
                                            hModule = myAPJSONArr.get(0).toString();
                                        } else {
                                            hModule = hModule + "," + myAPJSONArr.get(i);
                                        }
                                    }
                                }

                                // All tabs go back to position 0, then page 1 is requested with
                                // the module keys set above.
                                hSubject = "";
                                holder.subject_adapter.setSelectIndex(0);
                                holder.grade_adapter.setSelectIndex(0);
                                hEdition = "";
                                holder.edition_adapter.setSelectIndex(0);
                                requestNetData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Errors from parsing the cached string are only logged, and no request is
                    // made.
                    Log.e(TAG, "getconfig Exception=" + e.toString());
                }
            }
        }
    }

    /**
     * Orders strings by their integer value, so "2" comes before "10" where string order would put
     * "10" first; a value that is not an integer makes parseInt throw NumberFormatException, which
     * ends config parsing in the caller's catch.
     */
    class NumericComparator<T> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            int i = Integer.parseInt(String.valueOf(o1));
            int j = Integer.parseInt(String.valueOf(o2));
            if (i > j) {
                return 1;
            } else if (i < j) {
                return -1;
            } else {
                return 0;
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Sends MSG_DISMISS_PROGRESSDLG through Utils.sendMessageWithDetails, passing 400 in the last
     * argument as the network-error path also does.
     */
    public void updateDataSource() {
        setLinkHistory(false, true);
        Utils.sendMessageWithDetails(handler, MainActivity.MSG_DISMISS_PROGRESSDLG , null , 0, 0, 400);
    }

    private void setLinkHistory(boolean reset, boolean update) {

    }

    public void setiDataHandler(ICoachListener iDataHandler) {
        this.iDataHandler = iDataHandler;
    }

    /**
     * Host callback handed in through setiDataHandler, giving access to the StudyService binder
     * and a current position.
     */
    interface ICoachListener {
        StudyService.StuManBinder getBinder();

        int GetCurPos();
    }

    /**
     * Holds the inflated views and the four tab adapters; it is stored as parentView's tag, so a
     * reused root view brings its holder with it.
     */
    private class ViewHolder {
        AllBookAdapter mAdapter;
        GridView gridView;
        TextView noItemView;
        NetworkImageView bookImage;
        TextView bookNameTextView;
        TextView sizeTextView;
        TextView countTextView;
        TextView editionInfoTextView;
        Button allDownloadBtn;
        TextView subjectName;
        ImageView titleImage;
        String book_id;
        TextView notHaveMore;
        TextView pubinfo;
        int subject;
        private RecyclerView recyclerView_module, recyclerView_grade, recyclerView_subject, recyclerView_edition;
        private MyRecyclerAdapter module_adapter, grade_adapter, subject_adapter, edition_adapter;
        LinearLayout linear_other;
        ImageView shouOtherBtn;
    }

    /**
     * Sets statusCode on every adapter item whose url equals the given one and passes the list
     * back to the adapter; nothing happens before the view and grid adapter exist.
     */
    public void setItemStatus(String url, int statusCode){
        if (holder != null && holder.mAdapter != null) {
            ArrayList<DownItem> newlist = holder.mAdapter.getResourse();
            for (DownItem item : newlist) {
                if (item.url.equals(url)) {
                    item.status = statusCode;
                }
            }
            holder.mAdapter.setResource(newlist);
        }
    }

    /**
     * Copies the status of each incoming item onto every row of mListItems with the same refId,
     * checking all pairs. The adapter is reset only when at least one status actually changed, and
     * an empty grid ignores the update.
     */
    public void refreshData(List<DownItem> items) {
        boolean needFresh = false;
        if (mListItems.size() > 0 && holder.mAdapter != null) {
            for (DownItem mItem : mListItems) {
                for (DownItem innerItem : items) {
                    if (mItem.refId.equals(innerItem.refId) && mItem.status != innerItem.status) {
                        mItem.status = innerItem.status;
                        needFresh = true;
                    }
                }
            }
            if( needFresh ) {
                holder.mAdapter.setResource(mListItems);
            }
        }

    }

    /**
     * Runs on each end-of-grid scroll and, unlike requestNetData, keeps mListItems, so the next
     * page is appended to the rows already shown.
     */
    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {
            // Each scroll to the bottom advances the page by one, e.g. "1" becomes "2". isEnd
            // comes from the last response's is_end and is null until the first successful
            // response arrives.
            if (!isEnd) {
                int page = Integer.valueOf(hPage);
                page = page + 1;
                hPage = page + "";
                requestMoreNetData();
                Toast.makeText(mContext, "正在加载更多的内容", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "已无更多课件", Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Fetches the page already stored in hPage, keeping page size 40, without clearing mListItems
     * or showing the progress dialog; the same module check as requestNetData nulls the other
     * filters when the module changed.
     */
    private void requestMoreNetData() {//加载更多
        hNumber = "40";
        if (!TextUtils.equals(oldModule, hModule)) {
            hGrade = null;
            hSubject = null;
            hEdition = null;
        }
        requestQubu(hPage);
    }

    /**
     * Requests page pNumber with every current filter and turns the reply into grid rows appended
     * to mListItems; callers decide whether that list was emptied first.
     */
    public void requestQubu(String pNumber) {
        holder.noItemView.setVisibility(View.GONE);

        HttpUtils.requesQuanBu(pNumber, hNumber, hModule, hGrade, hSubject, hEdition, hPress_book, hBook_name, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // oldModule records the module this reply answers, before any other check, so the
                // next request compares its hModule against it.
                oldModule = hModule;
                Utils.sendMessageWithDetails(handler, MainActivity.MSG_DISMISS_PROGRESSDLG, null, 0, 0, 0);
                if (response != null) {
                    if (response.optString("msg").equals("success")) {
                        init = true;
                        holder.gridView.setVisibility(View.VISIBLE);
                        holder.noItemView.setVisibility(View.GONE);
                        try {
                            JSONObject data = response.getJSONObject("data");
                            isEnd = data.getBoolean("is_end");
                            JSONArray resJsonArray = data.getJSONArray("res");
                            if (resJsonArray != null && resJsonArray.length() > 0) {
                                int length = resJsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject mObj = resJsonArray.getJSONObject(i);
                                    JSONObject fileObj = mObj.getJSONObject("file");
                                    // Only entries whose file object has machine_url become rows;
                                    // all other entries of the page are skipped.
                                    if (fileObj.has("machine_url")) {
                                        String url = fileObj.getString("bin_url");
                                        // When DbHelper has a task for this bin_url, the stored
                                        // item is shown instead. It is shown as is when its
                                        // download has not succeeded, or when it succeeded and
                                        // savePath + fileName still exists. A succeeded task whose
                                        // file is gone is deleted, and a fresh row is built below.
                                        if (mHelper.findTask(url) != null) {
                                            DownItem ditem = mHelper.findTask(fileObj.getString("bin_url"));
                                            if( ditem.status != DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                                                mListItems.add(ditem);
                                                continue;
                                            }

                                            String path = ditem.savePath + ditem.fileName;
                                            File file = new File(path);
                                            if (file.exists()) {
                                                mListItems.add(ditem);
                                                continue;
                                            } else {
                                                mHelper.deleteTask(ditem.url, false);
                                            }

                                        }

                                        // A row built from the reply starts with id -1, and its
                                        // savePath is set to the machine_url value.
                                        DownItem item = new DownItem();
                                        item.id = -1;

                                        if (mObj.has("_id"))
                                            item.refId = mObj.getString("_id");

                                        if (fileObj.has("bin_url")) {
                                            item.url = fileObj.getString("bin_url");
                                        }
                                        if (fileObj.has("machine_url")) {
                                            item.machine_url = fileObj.getString("machine_url");
                                            item.savePath = fileObj.getString("machine_url");
                                        }
                                        // The file name is the formatted course name, a dot and
                                        // the file's suffix.
                                        item.fileName = Utils.formatString(mObj.getString("name")) + "." + fileObj.getString("suffix");
                                        if (fileObj.has("size")) {
                                            // The size is converted through its decimal string
                                            // into an int, so a size above 2147483647 throws
                                            // NumberFormatException, and the catch below drops the
                                            // rest of the page along with the setResource call.
                                            item.fileSize = Integer.parseInt("" + fileObj.getLong("size"));
                                        }

                                        if (fileObj.has("module")) {
                                            item.moduleType = fileObj.getString("module");
                                        }

                                        // A module name containing "小歌手" swaps the suffix for
                                        // ".zip" in the file name.
                                        if (fileObj.has("module")) {
                                            item.moduleType = fileObj.getString("module");
                                            if( item.moduleType.contains("小歌手"))
                                                item.fileName = Utils.formatString(mObj.getString("name")) + ".zip";
                                        }


                                        // Rows built here carry status -1 and zero start and end
                                        // times, as no DbHelper record backs them.
                                        item.status = -1;
                                        item.startTime = 0;
                                        item.endTime = 0;

                                        if( mObj.has("edition_times"))
                                        item.editionTimes = mObj.optString("edition_times");
                                        if( mObj.has("printing_times"))
                                        item.printingTimes = mObj.optString("printing_times");
                                        if( mObj.has("update_time")) {
                                            // update_time is read with optLong, so a non-numeric
                                            // value becomes 0, and the number is turned into
                                            // display text by Utils.ChangeTime.
                                            String cString = "" + mObj.optLong("update_time");
                                            if (!TextUtils.isEmpty(cString))
                                                item.upTime = Utils.ChangeTime(cString);
                                        }

                                        if( mObj.has("press"))
                                        item.edition = mObj.getString("press");

                                        if(mObj.has("grade"))
                                        item.grade = mObj.getString("grade");

                                        if(mObj.has("subject"))
                                        item.subject = mObj.getString("subject");
                                        // editionName comes from edition.name when edition is a
                                        // JSON object, and otherwise falls back to the press
                                        // value, which stays null if press was absent.
                                        if(mObj.has("edition")){

                                            JSONObject editionObject = mObj.optJSONObject("edition");
                                            if( editionObject != null)
                                            item.editionName = editionObject.getString("name");
                                            else{
                                                item.editionName = item.edition;
                                            }
                                        }
                                        mListItems.add(item);
                                    }
                                }
                            }
                            // The whole accumulated list goes to the adapter, and the empty-text
                            // view shows only when no row exists across all loaded pages.
                            holder.mAdapter.setResource(mListItems);
                            if (mListItems.size() > 0) {
                                holder.gridView.setVisibility(View.VISIBLE);
                                holder.noItemView.setVisibility(View.GONE);
                            } else {
                                holder.gridView.setVisibility(View.GONE);
                                holder.noItemView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // A non-success msg marks the fragment as not initialised, so the next
                        // show reloads; rows already shown are kept, and isEnd is set so auto-load
                        // stops asking for more.
                        init = false;
                        if (holder.mAdapter != null) {
                            if (holder.mAdapter.getCount() == 0) {
                                holder.mAdapter.clearData();
                                holder.gridView.setVisibility(View.GONE);
                                holder.noItemView.setVisibility(View.VISIBLE);
                            } else {
                                holder.gridView.setVisibility(View.VISIBLE);
                                holder.noItemView.setVisibility(View.GONE);
                                isEnd = true;
                            }
                        } else {
                            holder.gridView.setVisibility(View.GONE);
                            holder.noItemView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A null reply empties mListItems and the grid, then shows the empty-text
                    // view.
                    mListItems.clear();
                    holder.mAdapter.setResource(mListItems);
                    holder.mAdapter.notifyDataSetChanged();
                    holder.gridView.setVisibility(View.GONE);
                    holder.noItemView.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error sends message 20 to the Handler with 400 as the last argument
                // and shows the net_state_fail text; mListItems is left as it was.
                Utils.sendMessageWithDetails(handler , 20 , null , 0,0,400);
                Utils.showToast(handler, getActivity(), R.string.net_state_fail);
                volleyError.printStackTrace();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads the config and list when the fragment is shown while init is false, then sets
        // init so further show events skip the reload until a reply fails.
        if (!hidden && !init) {
            Log.i("FragmentCoach", "initData onHiddenChanged");
            initData();
            init = true;
        }
    }
}
