package com.download.studymanager;

/**
 * The chips' former adapter; FragmentCoach keeps fields of this type but no longer fills them.
 */
public class HorizontalListViewAdapter {
}
