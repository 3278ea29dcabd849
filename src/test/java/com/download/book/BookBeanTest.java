/*
 * Robolectric test of BookBean.parseJson on one book record that has an edition, two relations,
 * and a chapter holding one section with a keypoint.
 */
package com.download.book;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookBeanTest {

    /**
     * org.json's parser accepts the unquoted keys and single-quoted strings used here.
     */
    private static final String BOOK = "{id:830165,name:'数学 七年级上',grade:7,subject:2,pressName:'人民教育出版社',"
            + "edition:{id:3,name:'人教版'},"
            + "relation:[{category:1,name:'同步练习',extCode:'tb',module:5,id:11},{category:2,name:'视频',id:12}],"
            + "children:[{id:1,name:'第一章',video2:[101,102],children:["
            + "{id:2,name:'1.1 正数和负数',keypoint:[{id:31,name:'负数的意义'}]}]}]}";

    @Test
    public void parseJsonFillsNestedBeansAndReplacesListsOnReparse() throws Exception {
        BookBean book = new BookBean();
        book.parseJson(new JSONObject(BOOK));
        // The same object is parsed twice, which checks that the lists are replaced and not
        // appended: there are still 2 relations and 1 chapter.
        book.parseJson(new JSONObject(BOOK));

        assertEquals(830165, book.id);
        assertEquals("人民教育出版社", book.pressName);
        assertEquals("人教版", book.editionBean.name);
        assertEquals(2, book.relationBeanArrayList.size());
        assertEquals("tb", book.relationBeanArrayList.get(0).extCode);
        assertEquals(1, book.sectionIndexArrayList.size());
        SectionIndex chapter = book.sectionIndexArrayList.get(0);
        assertEquals(2, chapter.video2ArrayList.size());
        // count follows the number of children in the JSON: 1 for the chapter and 0 for the leaf
        // section.
        assertEquals(1, chapter.count);
        SectionIndex section = chapter.sectionIndexArrayList.get(0);
        assertEquals(0, section.count);
        assertEquals("负数的意义", section.keypointArrayList.get(0).name);
    }
}
