/*
 * Static helpers shared by the download screens. They build an output file name, pad lists with
 * empty entries so grids fill their cells, and slice a page of resources. They also broadcast
 * status using one action string whose "flag" extra tells receivers which message it is.
 */
package com.download.studymanager.controls;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.DownloadingItemForUI;
import com.download.studymanager.download.Resource;

import java.util.ArrayList;
import java.util.List;

public class StudyManagerCommon {

    public static  String getFilename(String layer, String bookfilename,String filename, String pubCompnay, String pubInfo)
    {
        String extension = filename;
        // The last dot splits name from extension, so "a.b.pdf" yields extension ".pdf".
        int dotPos = filename.lastIndexOf('.');
        // When pubCompnay equals that literal, bookfilename is the base; otherwise the base is the
        // name up to the last dot. The extension is appended unless already present. If
        // removeInvalidSeprator keeps the names as they are, "a.b.pdf" stays "a.b.pdf". With no
        // dot the whole name is the extension, so "notes" with that company and bookfilename
        // "Book" becomes "Booknotes".
        String fileoutname =filename;
        if (pubCompnay .equals("小学奥数")) {
            fileoutname = bookfilename;
        }
        else if (dotPos != -1)
        {
            fileoutname = filename.substring(0, dotPos);
        }

        if (dotPos != -1)
            extension = filename.substring(dotPos);

        fileoutname = Utils.removeInvalidSeprator(fileoutname);
        if (!fileoutname.endsWith(extension))
            fileoutname += extension;
        return fileoutname;
    }



    /**
     * Pads the list in place with empty Resource objects and returns how many were added. With
     * maxfallCount 8, a list of 5 gains 3. Above the limit only an odd count is evened up, so 9
     * gains 1 and 10 gains none. A null list returns 0.
     */
    public static int RepairSpace(int maxfallCount,List<Resource> list){
        int count = 0;
        if(list != null){

            if(list.size() <= maxfallCount){
                count = maxfallCount - list.size();
                for(int i=0;i<count;i++){
                    Resource resource = new Resource();
                    list.add(resource);
                }
            }
            else {
                if(list.size() % 2 != 0){
                    Resource resource = new Resource();
                    list.add(resource);
                    count = 1;
                }
                else
                    count = 0;
            }

        }

        return count;
    }

    /**
     * Same padding up to maxfallCount but without the even-count step, so a longer list is left as
     * is and 0 is returned.
     */
    public static int RepairSpaceForDownItem(int maxfallCount,List<DownItem> list){
        int count = 0;

        if(list.size() <= maxfallCount){
            count = maxfallCount - list.size();
            for(int i=0;i<count;i++){
                DownItem resource = new DownItem();
                list.add(resource);
            }
        }


        return count;
    }

    /**
     * Same as RepairSpaceForDownItem, for DownloadingItemForUI entries.
     */
    public static int RepairSpaceForDownloading(int maxfallCount,List<DownloadingItemForUI> list){
        int count = 0;

        if(list.size() <= maxfallCount){
            count = maxfallCount - list.size();
            for(int i=0;i<count;i++){
                DownloadingItemForUI resource = new DownloadingItemForUI();
                list.add(resource);
            }
        }


        return count;
    }




    /**
     * Returns a new list of the same Resource references from startPos up to but not including
     * endPos, with endPos cut to the list size. For example, 10 items with 8 to 16 give items 8
     * and 9. A null list or a startPos at or past the end gives an empty list.
     */
    public static List<Resource> getDataPutInGrid(List<Resource> dataResources, int startPos, int endPos) {

        List<Resource> dataResourceIn = new ArrayList<Resource>();
        if (dataResources != null && dataResources.size() > startPos) {
            if (dataResources.size() < endPos) {
                endPos = dataResources.size();
            }
            for (int i = startPos; i < endPos; i++) {
                dataResourceIn.add(dataResources.get(i));
            }
        }
        return dataResourceIn;
    }

    /**
     * Returns the smaller of the two values.
     */
    public static int CheckItemInGrid(int itemInGrid, int itemCountInGrid) {
        if (itemCountInGrid < itemInGrid) {
            return itemCountInGrid;
        } else {
            return itemInGrid;
        }
    }

    public static int getSize(List<Resource> dataResources) {
        return (dataResources != null) ? dataResources.size() : 0;
    }

    /**
     * send message to others
     * @param context
     * @param url
     * @param backFlag
     * @param layer
     * @param fileName
     * @param isAuto
     */
    public static void sendMessageToFlashOthers(Context context,  String url,String backFlag,String layer,String fileName, boolean isAuto){
        // Nothing is sent when layer is null. The other overload instead requires a non-empty
        // refId, and sendErrorToOthers a non-null url.
        if (layer != null) {
            Intent intent = new Intent();
            intent.putExtra("flag", backFlag);
            intent.putExtra("url", url);
            intent.putExtra("layer",layer);
            intent.putExtra("filename",fileName);
            intent.putExtra("isOpen", isAuto);
            intent.setAction("com.rb.studymanager.action.SENDMESSAGE");
            context.sendBroadcast(intent);
        }
    }

    public static void sendMessageToFlashOthers(Context context, String backFlag, String refId) {
        if(!TextUtils.isEmpty(refId)){
            Intent intent = new Intent();
            intent.putExtra("flag", backFlag);
            intent.putExtra("refId", refId);
            intent.setAction("com.rb.studymanager.action.SENDMESSAGE");
            context.sendBroadcast(intent);
        }
    }

    public static void sendErrorToOthers(Context context, String url) {
        if (url != null) {
            Intent intent = new Intent();
            intent.putExtra("flag", "downloadError");
            intent.putExtra("url", url);
            intent.setAction("com.rb.studymanager.action.SENDMESSAGE");
            context.sendBroadcast(intent);
        }
    }
}
