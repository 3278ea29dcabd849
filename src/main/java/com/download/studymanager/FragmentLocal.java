/*
 * Finds learning-content files on the device that this device's modules use, as named in a
 * downloaded configuration, and shows them grouped by folder in an expandable list, with an edit
 * mode for selecting and deleting entries. getConfig starts a one-second timer that posts
 * MSG_LOCAL_SEARCH_END after thirty ticks. It then reads the module list from cached JSON when
 * that is at most a day old, and otherwise from a network request in getConfigData; both paths map
 * module ids to names, drop duplicate names and call matchPath. matchPath turns names into
 * folders, and getData hands them to SearchTask, which lists matching files in internal storage
 * and, when mounted, on the card, pairing each file with a database record or a new DownItem. The
 * fragment reaches its host only through mHandler messages and the IDownloadedListener callback,
 * and mSearching stops a second search from starting until one of the end paths clears it.
 */
package com.download.studymanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.download.service.StudyService;
import com.download.studymanager.controls.BaseFragment;
import com.download.studymanager.controls.DevicePath;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 缓存
 */
@SuppressLint("ValidFragment") public class FragmentLocal extends BaseFragment
{
    private static final String TAG = "FragmentLocal";
    /**
     * Gives the two roots each module path is appended to: the getPathByMode(0) result is always
     * scanned, the getPathByMode(1) result only while isCardMounted(1) is true.
     */
    private DevicePath mDevPath;
    private Context mContext;
    private ExpandableListView mExpandListView;
    private Handler mHandler;
    private DbHelper mHelper;
    private MyExpandAdapter mExpandAdapter;
    /**
     * Distinct, non-empty folder paths that matchPath builds from module names; matchPath clears
     * it at the start of each call.
     */
    private ArrayList<String> localPathList = new ArrayList<String>();
    /**
     * Scratch list for SearchTask. After each refreshFileList call it is the same list object as
     * mlist, or a fresh empty list when the folder is missing or cannot be listed.
     */
    ArrayList<File> filelist = new ArrayList<File>();
    
    /**
     * Module ids for this device: the machine_module entry keyed by Utils.getMachineModule(), or
     * default_module_ncp when that key is absent.
     */
    private JSONArray myAPJSONArr;
    /**
     * Module id to name map that getConfigData fills; the cached path in getConfig fills a local
     * of the same name instead.
     */
    private Map<String, String> map;
    /**
     * Module ids, their names in id order, and those names with duplicates removed; only
     * showModuleList is read by matchPath.
     */
    private List<String> showMyAPList;
    private List<String> showOldModuleList;
    private List<String> showModuleList;
    
    /**
     * Rows copied from the adapter by deleteDownloadEdSelect; deleteLocalItems uses them to decide
     * what to remove and passes them to the listener.
     */
    ArrayList<HashMap<String, Object>> secList = new ArrayList<HashMap<String, Object>>();
    /**
     * One inner list per scanned folder that yielded files, in localPathList order. setAllSelect
     * and resetEditMode count its groups, and deleteLocalItems replaces it.
     */
    ArrayList<ArrayList<DownItem>> allList = new ArrayList<ArrayList<DownItem>>();
    
    /**
     * Host callbacks: getBinder exposes the service binder, and deleteSelectItems receives the
     * rows chosen for deletion.
     */
    public interface IDownloadedListener
    {
        public StudyService.StuManBinder getBinder();
        
        public void deleteSelectItems(ArrayList<HashMap<String, Object>> list);
    }
    
    /**
     * deleteDownloadEdSelect does nothing while this is null, and deleteLocalItems calls it
     * directly, so it must be set before deletion runs.
     */
    private IDownloadedListener iDataHandler;
    
    /**
     * mSearching is true from getConfig until the search ends through an error path, an empty
     * module or folder list, or the end of SearchTask; while it is true, getConfig returns at
     * once. needFresh makes onHiddenChanged start a new search the next time the fragment is
     * shown.
     */
    private boolean mSearching = false, needFresh = false;
    /**
     * True between onResume and onPause; read through getVisible.
     */
    private boolean visible = false;
    /**
     * The timer posts a tick each second during a search, and mCounter counts those ticks in
     * updateTimer; getConfig resets both.
     */
    private Timer mTimer;
    private int mCounter = 0;
    private View parentView;
    private TextView editButton, allselectButton, deleteButton;
    /**
     * Last value given to setTouch, which also makes the root view enabled and clickable, or not.
     */
    private boolean touch = false;
    
    /**
     * Leaves handler, context and helper null; onActivityCreated and the search use mContext and
     * mHandler, which only the three-argument constructor stores.
     */
    public FragmentLocal()
    {
        
    }
    
    /**
     * Keeps the handler that receives every message this fragment posts, the context used for
     * storage and cache access, and the database helper used to look up downloads by file name. An
     * empty arguments Bundle is set if none exists yet.
     */
    public FragmentLocal(Handler handler, Context context, DbHelper helper)
    {
        if (getArguments() == null)
        {
            setArguments(new Bundle());
        }
        
        this.mHandler = handler;
        this.mContext = context;
        this.mHelper = helper;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Inflates the layout once and keeps it in parentView. On later calls the cached view is
     * reused after its old parent is emptied, because a view can belong to only one parent at a
     * time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (parentView == null)
        {
            parentView = inflater.inflate(R.layout.fragment_local, container, false);
        }
        else
        {
            ViewGroup p = (ViewGroup) parentView.getParent();
            if (p != null)
            {
                p.removeAllViewsInLayout();
            }
        }
        
        mExpandListView = (ExpandableListView) parentView.findViewById(R.id.expandableList);
        mExpandListView.setGroupIndicator(null);
        
        // The three buttons live in the activity's window, not in this fragment's layout, so they
        // are looked up there; the cast requires the host to be MainActivity.
        editButton = (TextView) ((MainActivity) getActivity()).getWindow().findViewById(R.id.edit_download);
        deleteButton = (TextView) ((MainActivity) getActivity()).getWindow().findViewById(R.id.all_select_downloadbook);
        allselectButton = (TextView) ((MainActivity) getActivity()).getWindow().findViewById(R.id.delete_downloadbook);
        
        return parentView;
    }
    
    /**
     * Builds the storage helper and the adapter, leaves edit mode, then posts
     * MSG_LOCAL_SEARCH_START. The adapter must exist before resetEditMode, which calls
     * setAllUnSelect on it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mDevPath = new DevicePath(mContext);
        mExpandAdapter = new MyExpandAdapter(mContext, mHandler);
        mExpandListView.setAdapter(mExpandAdapter);
        resetEditMode();
        mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_START).sendToTarget();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    /**
     * Collapses every group of the current data before swapping in the new list. It then shows the
     * edit button only when the list has groups, hides the delete and all-select buttons, and
     * passes the list to the adapter.
     */
    public void refreshAdapter(ArrayList<ArrayList<DownItem>> list)
    {
        if (mExpandAdapter != null)
        {
            int count = mExpandAdapter.getGroupCount();
            for (int i = 0; i < count; i++)
            {
                mExpandListView.collapseGroup(i);
            }
        }
        if (editButton != null)
        {
            if (list.size() > 0)
            {
                editButton.setVisibility(View.VISIBLE);
            }
            else
            {
                editButton.setVisibility(View.GONE);
            }
        }
        deleteButton.setVisibility(View.GONE);
        allselectButton.setVisibility(View.GONE);
        mExpandAdapter.setResource(list);
        
    }
    
    public void setTouch(boolean t)
    {
        touch = t;
        if (parentView != null)
        {
            parentView.setEnabled(t);
            parentView.setClickable(t);
        }
    }
    
    /**
     * Handles one timer tick and ignores ticks that arrive after the fragment is detached. The
     * counter must reach exactly 30: with the first tick at delay 0 and a 1000 ms period, that is
     * about 29 seconds after getConfig started the timer. The timer then stops and
     * MSG_LOCAL_SEARCH_END is posted whether or not the scan has finished; mSearching is not
     * changed here.
     */
    public void updateTimer()
    {
        if (isAdded())
        {
            mCounter++;
            if (mCounter == 30)
            {
                mTimer.cancel();
                mCounter = 0;
                mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
                
            }
        }
    }
    
    public boolean getTouch()
    {
        return touch;
    }
    
    public boolean getVisible()
    {
        return visible;
    }
    
    public void setNeedFresh(boolean need)
    {
        this.needFresh = need;
    }
    
    /**
     * Starts a search unless one is running. The cache is used only when present and fetched at
     * most 86400 seconds ago, by the time kept in MainApplication; for example, a cache stamped
     * 1000 is reused at 87400 and refetched at 87401. Otherwise getConfigData runs, and its reply
     * arrives later in the listener.
     */
    public void getConfig()
    {
        if (!mSearching)
        {
            mSearching = true;
            // Any timer left from an earlier search is cancelled before it is replaced, so only
            // one timer posts ticks at a time.
            if (mTimer != null)
            {
                mTimer.cancel();
            }
            mCounter = 0;
            mTimer = new Timer();
            
            // Ticks are posted to the handler instead of being handled on the timer's own thread;
            // a delay of 0 sends the first tick at once.
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mHandler.obtainMessage(MainActivity.MSG_UPDATE_TIMER).sendToTarget();
                }
            }, 0, 1000);
                         
            String jstr = Utils.getCache_Json(mContext);
            if (jstr == null)
            {
                getConfigData();
            }
            else
            {
                long configTime = MainApplication.getInstance().getConfigTime();
                long now = System.currentTimeMillis() / 1000;
                if ((now - configTime) > 86400L)
                {
                    getConfigData();
                }
                else
                {
                    // This list and map are locals that shadow the fields of the same names, so
                    // this path fills them only for its own loops; showOldModuleList and
                    // showModuleList are still the fields.
                    ArrayList<String> showMyAPList = new ArrayList<String>();
                    Map<String, String> map;
                    try
                    {
                        JSONObject data = new JSONObject(jstr).getJSONObject("data");
                        if (data != null)
                        {
                            try
                            {
                                // 此机型的模块列表
                                String myMachineModule = Utils.getMachineModule();
                                // 模块总列表
                                JSONObject machineModuleJObj = data.getJSONObject("machine_module");
                                // A device whose module key is absent falls back to
                                // default_module_ncp.
                                if (machineModuleJObj.has(myMachineModule))
                                {
                                    myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
                                }
                                else
                                {
                                    myAPJSONArr = data.getJSONArray("default_module_ncp");// 默认模块
                                }
                                map = new HashMap<String, String>();
                                
                                JSONObject moduleJSONObj = data.getJSONObject("module");
                                Iterator<String> module_iterator = moduleJSONObj.keys();
                                while (module_iterator.hasNext())
                                {
                                    String key = module_iterator.next();
                                    String value = moduleJSONObj.optString(key);
                                    map.put(key, value);
                                }
                                showOldModuleList = new ArrayList<String>();
                                showModuleList = new ArrayList<String>();
                                // Collects the ids in array order, then keeps the name of each id
                                // that the module object defines, skipping the rest. For example,
                                // ids [a, b, c] with module {a: X, c: X} give names [X, X], and
                                // then [X] after removeDuplicate.
                                for (int i = 0; i < myAPJSONArr.length(); i++)
                                {
                                    String s = myAPJSONArr.optString(i);
                                    showMyAPList.add(s);
                                }
                                for (int i = 0; i < showMyAPList.size(); i++)
                                {
                                    if (moduleJSONObj.has(showMyAPList.get(i)))
                                    {
                                        String s = moduleJSONObj.getString(showMyAPList.get(i));
                                        showOldModuleList.add(s);
                                    }
                                }
                                // removeDuplicate empties and refills showOldModuleList in place,
                                // so both fields end up as the same list.
                                showModuleList = removeDuplicate(showOldModuleList);
                                matchPath();
                            }
                            catch (Exception e)
                            {
                                mSearching = false;
                                mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            getConfigData();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "getConfig Exception=" + e.toString());
                        mSearching = false;
                        mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
                    }
                }
            }
        }
    }
    
    /**
     * Requests the config over the network; all further work happens in the response listener
     * passed to HttpUtils.requesConfig.
     */
    private void getConfigData()
    {
        Log.i(TAG, "getConfigData");
        HttpUtils.requesConfig(new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The raw reply is cached and its time stamped in seconds before msg is checked,
                // so for the next day getConfig reads this same reply from the cache, whatever its
                // msg was.
                Utils.SaveLocal(mContext, response.toString());
                long getConfigTime = System.currentTimeMillis() / 1000;
                
                MainApplication.getInstance().setConfigTime(getConfigTime);
                try
                {
                    // Only a reply whose msg is success is parsed. Besides the module lists, it
                    // stores private_key, host, and a server time one day (86400 s) past
                    // server_timestamp in MainApplication.
                    if (response.optString("msg").equals("success"))
                    {
                        JSONObject data = response.getJSONObject("data");
                        MainApplication.getInstance().setConfigKey(data.getString("private_key"));
                        MainApplication.getInstance().setServerTime(data.getLong("server_timestamp")
                                + 86400L);
                        MainApplication.getInstance().setConfigHost(data.getString("host"));
                        // 此机型的模块列表
                        String myMachineModule = Utils.getMachineModule();
                        // 模块总列表
                        JSONObject machineModuleJObj = data.getJSONObject("machine_module");
                        if (machineModuleJObj.has(myMachineModule))
                        {
                            myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
                        }
                        else
                        {
                            myAPJSONArr = data.getJSONArray("default_module_ncp");// 默认模块
                        }
                        // Resolves modules the same way as the cached path in getConfig, but here
                        // the results go into the fields.
                        map = new HashMap<String, String>();
                        JSONObject moduleJSONObj = data.getJSONObject("module");
                        Iterator<String> module_iterator = moduleJSONObj.keys();
                        while (module_iterator.hasNext())
                        {
                            String key = module_iterator.next();
                            String value = moduleJSONObj.optString(key);
                            map.put(key, value);
                        }
                        showMyAPList = new ArrayList<String>();
                        showOldModuleList = new ArrayList<String>();
                        showModuleList = new ArrayList<String>();
                        for (int i = 0; i < myAPJSONArr.length(); i++)
                        {
                            String s = myAPJSONArr.optString(i);
                            showMyAPList.add(s);
                        }
                        for (int i = 0; i < showMyAPList.size(); i++)
                        {
                            if (moduleJSONObj.has(showMyAPList.get(i)))
                            {
                                String s = moduleJSONObj.getString(showMyAPList.get(i));
                                showOldModuleList.add(s);
                            }
                        }
                        showModuleList = removeDuplicate(showOldModuleList);
                        matchPath();
                    }
                    else
                    {
                        // A non-success reply posts 533 with the server's msg and ends the search.
                        if (mHandler != null && mContext != null)
                        {
                            mHandler.obtainMessage(MainActivity.MSG_CONFIG_UPDATE, response.optString("msg"))
                                    .sendToTarget();
                        }
                        mSearching = false;
                        mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mSearching = false;
                    mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
                    Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_SHOW_TOAST, "网络异常，获取配置失败！", 0, 0, 0);
                }
            }
        });
    }
    
    /**
     * Turns module names into scan folders and starts the scan; an empty module list, or no folder
     * that resolves, ends the search at once. For example, names [A, B, C] that resolve to p1,
     * empty and p1 give localPathList [p1].
     */
    private void matchPath()
    {
        if (showModuleList.size() == 0)
        {
            mSearching = false;
            mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
            return;
        }
        localPathList.clear();
        int size = showModuleList.size();
        for (int i = 0; i < size; i++)
        {
            String path = Utils.matchPath(showModuleList.get(i));
            // Modules that resolve to no path are dropped, not scanned; a shared folder is added once.
            if (!TextUtils.isEmpty(path) && !localPathList.contains(path))
            {
                localPathList.add(path);
            }
        }
        if (localPathList.size() > 0)
        {
            getData(localPathList);
        }
        else
        {
            mSearching = false;
            mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_END).sendToTarget();
        }
    }
    
    /**
     * Clears the previous groups before the task starts, since the task fills allList from its
     * background thread, and passes the folders as an array because AsyncTask.execute takes
     * varargs.
     */
    private void getData(ArrayList<String> list)
    {
        allList.clear();
        
        String[] pathlists = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            pathlists[i] = list.get(i);
        }
        
        new SearchTask().execute(pathlists);
    }
    
    public boolean isEditMode()
    {
        return isEditMode;
    }
    
    /**
     * Scans on a background thread and reports only through handler messages; onPostExecute adds
     * nothing, and the Long result is always null.
     */
    private class SearchTask extends AsyncTask<String, Object, Long>
    {
        @Override
        protected Long doInBackground(String... params)
        {
            String storage = mDevPath.getPathByMode(0);
            String mount = mDevPath.getPathByMode(1);
            
            for (String path : params)
            {
                ArrayList<DownItem> items = new ArrayList<DownItem>();
                // Both lists are emptied for each folder because refreshFileList appends to mlist
                // and returns it; otherwise the previous folder's files would repeat in this
                // group.
                filelist.clear();
                mlist.clear();
                
                String dir = storage + path;
                // The module type comes from the top folder and stays the same for every subfolder
                // that refreshFileList enters.
                String module = Utils.matType(dir);
                filelist = refreshFileList(dir, module);
                if (filelist.size() > 0)
                {
                    for (File file : filelist)
                    {
                        // An internal file reuses any database record with the same file name,
                        // whatever that record's save path. Any other file gets a new DownItem
                        // marked as a finished download, with id -1, empty refId and url, and
                        // placeholder text for upTime and edition.
                        if (mHelper.getDownloadItemByName(file.getName()) != null)
                        {
                            items.add(mHelper.getDownloadItemByName(file.getName()));
                        }
                        else
                        {
                            DownItem item = new DownItem();
                            item.id = -1;
                            item.refId = "";
                            item.url = "";
                            // Parent folder plus a trailing separator, so /root/dir/a.mxd gives
                            // /root/dir/; moduleType is derived from that same folder.
                            item.savePath = file.getPath().substring(0, file.getPath().lastIndexOf('/'))
                                    + File.separator;
                            item.fileName = file.getName();
                            item.moduleType = Utils.matType(file.getPath().substring(0, file.getPath().lastIndexOf('/'))
                                    + File.separator);
                            // fileSize is an int, so a file of 2 GiB or more shows as 2147483647.
                            int fileSize = (int) Math.min(file.length(), Integer.MAX_VALUE);
                            item.fileSize = fileSize;
                            item.status = DbHelper.STATUS_DOWNLOAD_SUCCESS;
                            item.startTime = -1;
                            item.endTime = -1;
                            item.upTime = "暂无信息";
                            item.edition = "暂无信息";
                            items.add(item);
                        }
                    }
                    
                }
                // The card is scanned only while mounted, and its files join the internal files
                // for the same module path in one group.
                if (mDevPath.isCardMounted(1))
                {
                    // Clearing filelist here also clears mlist whenever the internal scan returned
                    // mlist, so the card results do not include the internal files a second time.
                    filelist.clear();
                    String tfDir = mount + path;
                    String tModule = Utils.matType(tfDir);
                    filelist = refreshFileList(tfDir, tModule);
                    if (filelist.size() > 0)
                    {
                        for (File file : filelist)
                        {
                            DownItem dItem = mHelper.getDownloadItemByName(file.getName());
                            // A card file reuses a database record only if the record's savePath
                            // contains the card folder, so a record for a same-named internal file
                            // is not shown for the card copy.
                            if (dItem != null && dItem.savePath.contains(tfDir))
                            {
                                items.add(mHelper.getDownloadItemByName(file.getName()));
                            }
                            else
                            {
                                DownItem item = new DownItem();
                                item.id = -1;
                                item.refId = "";
                                item.url = "";
                                item.savePath = file.getPath().substring(0, file.getPath().lastIndexOf('/'))
                                        + File.separator;
                                item.fileName = file.getName();
                                item.moduleType = Utils.matType(file.getPath().substring(0,
                                        file.getPath().lastIndexOf('/'))
                                        + File.separator);
                                int fileSize = (int) Math.min(file.length(), Integer.MAX_VALUE);
                                item.fileSize = fileSize;
                                item.status = DbHelper.STATUS_DOWNLOAD_SUCCESS;
                                item.startTime = -1;
                                item.endTime = -1;
                                item.upTime = "暂无信息";
                                item.edition = "暂无信息";
                                items.add(item);
                            }
                            
                        }
                        
                    }
                }
                // A folder with no files on either storage adds no group, so group positions do
                // not match localPathList positions once some folders are empty.
                if (items.size() > 0)
                {
                    allList.add(items);
                }
            }
            
            // allList itself is sent as the message object, and mSearching is then cleared from
            // this background thread.
            if (allList.size() > 0)
            {
                mHandler.obtainMessage(MainActivity.MSG_LOCAL_SHOW_EDITBTN).sendToTarget();
            }
            else
            {
                mHandler.obtainMessage(MainActivity.MSG_LOCAL_HIDE_EDITBTN).sendToTarget();
            }
            mHandler.obtainMessage(MainActivity.MSG_UPDATE_RESOURCE_LIST, allList).sendToTarget();
            mSearching = false;
            return null;
        }
        
        @Override
        protected void onPostExecute(Long aLong)
        {
            super.onPostExecute(aLong);
        }
        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        visible = true;
    }
    
    /**
     * Pausing in edit mode calls resetEditMode, which acts only while the fragment is not hidden.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        visible = false;
        if (isEditMode)
        {
            resetEditMode();
        }
        
    }
    
    public void setiDataHandler(IDownloadedListener iDataHandler)
    {
        this.iDataHandler = iDataHandler;
    }
    
    public IDownloadedListener getiDataHandler()
    {
        return this.iDataHandler;
    }

    // 是否为编辑模式
    private boolean isEditMode = false;
    // 全选，反选标识 默认为-1
    private int allSelectState = -1;
    
    /**
     * Turning edit mode off also resets the select-all toggle, so the next setAllSelect selects
     * everything; the adapter is told in both cases once it exists.
     */
    public void setEditMode(boolean isEditMode)
    {
        this.isEditMode = isEditMode;
        if (!isEditMode)
        {
            allSelectState = -1;
        }
        if (mExpandAdapter != null)
        {
            mExpandAdapter.setEditMode(isEditMode);
        }
    }
    
    /**
     * Toggles between select-all (state 1) and unselect-all (state -1), starting from -1, so two
     * taps select and then clear everything. Both branches expand every group, counting the groups
     * in allList.
     */
    public void setAllSelect()
    {
        if (mExpandAdapter != null)
        {
            if (allSelectState == -1)
            {
                mExpandAdapter.setAllSelect();
                allSelectState = 1;
                for (int position = 0; position < allList.size(); position++)
                {
                    mExpandListView.expandGroup(position);
                }
            }
            else
            {
                mExpandAdapter.setAllUnSelect();
                allSelectState = -1;
                for (int position = 0; position < allList.size(); position++)
                {
                    mExpandListView.expandGroup(position);
                }
            }
            
        }
    }
    
    /**
     * Passes the list through a LinkedHashSet to keep the first occurrence of each string in its
     * original order, then rewrites the given list in place and returns that same list; [A, B, A]
     * becomes [A, B].
     */
    private static List<String> removeDuplicate(List<String> list)
    { // 删除集合中重复的元素
        Set<String> set = new LinkedHashSet<String>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }
    
    /**
     * Does nothing while hidden. Otherwise it leaves edit mode, dismisses the delete dialog,
     * clears all selections, shows the edit button only when allList has groups, and hides the
     * other two buttons. mExpandAdapter and editButton must already be set.
     */
    private void resetEditMode()
    {
        if (!isHidden())
        {
            allSelectState = -1;
            setEditMode(false);
            mHandler.obtainMessage(MainActivity.MSG_DISMISS_DELDIALOG).sendToTarget();
            mExpandAdapter.setAllUnSelect();
            if (allList.size() > 0)
            {
                editButton.setVisibility(View.VISIBLE);
            }
            else
            {
                editButton.setVisibility(View.GONE);
            }
            
            deleteButton.setVisibility(View.GONE);
            allselectButton.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * First step of deletion: copies the rows whose SelStu is true into secList and asks the host
     * to show the delete dialog; with nothing selected it only leaves edit mode. Each row must
     * hold a Boolean under SelStu, because a missing value fails when unboxed. Nothing happens
     * until both the adapter and the listener exist.
     */
    public void deleteDownloadEdSelect()
    {
        if (mExpandAdapter != null && iDataHandler != null)
        {
            secList.clear();
            ArrayList<HashMap<String, Object>> list = mExpandAdapter.getStuList();
            int size = list.size();
            for (int i = 0; i < size; i++)
            {
                HashMap<String, Object> map = list.get(i);
                // 判断选中的
                boolean sel = (Boolean) map.get("SelStu");
                if (sel)
                {
                    secList.add(list.get(i));
                }
            }
            if (secList.size() > 0)
            {
                Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_SHOW_DELDIALOG, null, 0, 0, 0);
            }
            else
            {
                setEditMode(false);
            }
            
        }
    }
    
    /**
     * Second step, after the dialog: rebuilds allList without the rows in secList. Rows match on
     * savePath, separator and fileName joined the same way on both sides, so a savePath that
     * already ends in a separator still compares equal.
     */
    public void deleteLocalItems()
    {
        ArrayList<ArrayList<DownItem>> newList = new ArrayList<ArrayList<DownItem>>();
        for (ArrayList<DownItem> list : allList)
        {
            ArrayList<DownItem> nlist = new ArrayList<DownItem>();
            for (DownItem item : list)
            {
                boolean delete = false;
                for (HashMap<String, Object> map : secList)
                {
                    String existName = item.savePath + File.separator + item.fileName;
                    String selName = map.get("SavePath") + File.separator + map.get("FileName");
                    if (existName.equals(selName))
                    {
                        // A matching row leaves the list when its savePath lies under the primary
                        // external storage directory, or on any path when the SDK is below 24; on
                        // SDK 24 and above, matches elsewhere, such as on a card, stay listed.
                        if (item.savePath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        {
                            delete = true;
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT < 24)
                            {
                                delete = true;
                            }
                        }
                    }
                }
                if (delete == false)
                {
                    nlist.add(item);
                }
            }
            // Groups left empty are dropped, so a group whose rows were all deleted disappears
            // from the list.
            if (nlist.size() > 0)
            {
                newList.add(nlist);
            }
        }
        // 刷新缓存
        mHandler.obtainMessage(MainActivity.MSG_UPDATE_RESOURCE_LIST, newList).sendToTarget();
        // 发送删除已选择列表
        iDataHandler.deleteSelectItems(secList);
        // allList is replaced only after the update message and the listener call; ending edit
        // mode then also resets the select-all toggle.
        allList = newList;
        setEditMode(false);
    }
    
    /**
     * Shared result list for refreshFileList and its recursive calls; SearchTask clears it for
     * each folder.
     */
    private ArrayList<File> mlist = new ArrayList<File>();
    
    /**
     * Appends to mlist every file under mpath whose name ends with a suffix allowed for the
     * module, then returns mlist. A missing folder, or one that cannot be listed, returns a new
     * empty list and leaves mlist as it was. The results of recursive calls are not read directly,
     * because they are already in mlist. For example, a module matched by the 语文全解 branch keeps
     * a.ptd and b.ftz2 but not c.mp4.
     */
    ArrayList<File> refreshFileList(String mpath, String module)
    {
        
        File dir = new File(mpath);
        if (!dir.exists())
        {
            return new ArrayList<File>();
        }
        
        File[] files = dir.listFiles();
        if (files == null)
        {
            return new ArrayList<File>();
        }
        for (int i = 0; i < files.length; i++)
        {
            // Subfolders are entered only when mpath contains one of the three folder names tested
            // here. Filtering uses the module fixed by the caller, so a nested folder is filtered
            // like its top folder.
            if (files[i].isDirectory())
            {
                if (mpath.contains("决胜中高考"))
                {
                    refreshFileList(files[i].getAbsolutePath(), module);
                }
                else if (mpath.contains("名校课堂"))
                {
                    refreshFileList(files[i].getAbsolutePath(), module);
                }
                else if (mpath.contains("曲一线教辅"))
                {
                    refreshFileList(files[i].getAbsolutePath(), module);
                }
            }
            else
            {
                // Branches are tested in this order, and only the first whose name module contains
                // applies; a module that matches none adds no files. Suffix matching is
                // case-sensitive.
                if (module.contains("小歌手"))
                {
                    if (files[i].getName().endsWith(".zip"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("口语评测"))
                {
                    if (files[i].getName().endsWith(".ort"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("单词记忆"))
                {
                    if (files[i].getName().endsWith(".rf4"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("名校课堂"))
                {
                    if (files[i].getName().endsWith(".mxd"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("语文全解"))
                {
                    if (files[i].getName().endsWith(".ptd") || files[i].getName().endsWith(".ftz2"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("数学全解"))
                {
                    if (files[i].getName().endsWith(".ptd") || files[i].getName().endsWith(".ftz2"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("英语全解"))
                {
                    if (files[i].getName().endsWith(".ftm") || files[i].getName().endsWith(".prd")
                            || files[i].getName().endsWith(".ftz2"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("同步全练"))
                {
                    if (files[i].getName().endsWith(".fte") || files[i].getName().endsWith(".ftz2"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("中学教材全解"))
                {
                    if (files[i].getName().endsWith(".ftl") || files[i].getName().endsWith(".ftz2"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("黄冈特训"))
                {
                    if (files[i].getName().endsWith(".fta"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("课本点读"))
                {
                    if (files[i].getName().endsWith(".prd") || files[i].getName().endsWith(".bin"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("决胜中高考"))
                {
                    if (files[i].getName().endsWith(".exa") || files[i].getName().endsWith(".mxd")
                            || files[i].getName().endsWith(".mp4"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("黄冈视频"))
                {
                    if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".rmvb"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("奥数训练班"))
                {
                    if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".rmvb"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("启东名师"))
                {
                    if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".rmvb"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("石家庄名师"))
                {
                    if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".rmvb"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("海淀名师"))
                {
                    if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".rmvb"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("全品视频"))
                {
                    if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".rmvb"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("趣味积木"))
                {
                    if (files[i].getName().endsWith(".tpt"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("趣味故事"))
                {
                    if (files[i].getName().endsWith(".sty"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("拍拍鼓"))
                {
                    if (files[i].getName().endsWith(".zip"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("准备上小学"))
                {
                    if (files[i].getName().endsWith(".ebs") || files[i].getName().endsWith(".ems"))
                    {
                        mlist.add(files[i]);
                    }
                }
                else if (module.contains("曲一线教辅"))
                {
                    if (files[i].getName().endsWith(".ftz2"))
                    {
                        mlist.add(files[i]);
                    }
                }
            }
        }
        return mlist;
    }
    
    /**
     * Posts the same start message as onActivityCreated; the search itself begins where the host
     * handles that message.
     */
    public void refreshData()
    {
        mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_START).sendToTarget();
    }
    
    /**
     * Ignored while in edit mode; otherwise shows or hides the edit button once it has been found.
     */
    public void setEditButtonVisible(boolean visible)
    {
        if (!isEditMode())
        {
            if (editButton != null)
            {
                if (visible)
                {
                    editButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    editButton.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Last value from onHiddenChanged, read through getHidden; resetEditMode checks the
     * framework's isHidden instead.
     */
    private boolean hide = false;
    
    public boolean getHidden()
    {
        
        return hide;
    }
    
    /**
     * On becoming visible, runs a refresh requested through setNeedFresh and clears the flag so it
     * runs once. It then sets the edit button from the current allList and leaves edit mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        hide = hidden;
        if (!hide)
        {
            if (needFresh)
            {
                mHandler.obtainMessage(MainActivity.MSG_LOCAL_SEARCH_START).sendToTarget();
                needFresh = false;
            }
            if (allList.size() > 0)
            {
                editButton.setVisibility(View.VISIBLE);
            }
            else
            {
                editButton.setVisibility(View.GONE);
            }
            resetEditMode();
        }
    }
    
}
