/*
 * Finds a removable storage root. initStoragePathRootFolder refills a static list of volume paths
 * from StorageManager. getTFExtStoragePathRootFolder reruns it on each call and returns the first
 * path that is not the primary external storage and has a nonzero total size.
 */
package com.download.studymanager.controls;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class TfCardProxy {


    private static ArrayList<String> storageDevicesList = null;

    public static void initStoragePathRootFolder(Context context) {

        try {
            // The list is created before the lookup, so a failed reflective call leaves it empty
            // rather than null and the caller's loop still runs.
            storageDevicesList = new ArrayList<String>();
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                try {
                    // hidden API, called through reflection
                    Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
                    getVolumePaths.setAccessible(true);
                    // The result is cast to String[], and each path is also printed to standard
                    // output.
                    Object result = getVolumePaths.invoke(mStorageManager);
                    for(int i=0;i< ((String[])result).length;i++){
                        storageDevicesList.add(((String[])result)[i]);
                        System.out.println(((String[])result)[i]);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getTFExtStoragePathRootFolder(Context context) {

        initStoragePathRootFolder(context);
        for(int iExtId=0;iExtId< storageDevicesList.size();iExtId++){

            if( ! storageDevicesList.get(iExtId).equals( Environment.getExternalStorageDirectory().getPath() ) ){
                String stroutPutTest = "";
                // Above API level 23 any other volume qualifies; at 23 or below the path must also
                // contain "sd". File.getTotalSpace returns 0 for a path that names no partition,
                // so unmounted volumes are passed over.
                if(Build.VERSION.SDK_INT > 23) {
                    stroutPutTest = storageDevicesList.get(iExtId);
                    File testFile = new File(stroutPutTest);
                    if(testFile.getTotalSpace() >0){
                        return stroutPutTest;
                    }
                }
                else if(storageDevicesList.get(iExtId).contains("sd")){
                    stroutPutTest = storageDevicesList.get(iExtId);
                    File testFile = new File(stroutPutTest);
                    if(testFile.getTotalSpace() >0) {
                        return stroutPutTest;
                    }
                }
            }

        }

        // Returns null when no volume passes, including when the lookup found none.
        return null;
    }

}
