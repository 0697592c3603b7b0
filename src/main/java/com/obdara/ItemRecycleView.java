/*
 * Holds one file entry for a list: the File, its path, size, date and display name, plus flags for
 * showing more, showing edit and edit selection. Three static comparators order entries by name,
 * by size or by date, and each breaks ties on a second field. Sorting needs non-null name and
 * path, or non-null size and date, because compareTo is called on them directly.
 */
package com.obdara;

import java.io.File;
import java.util.Comparator;

public class ItemRecycleView {

    private boolean isShowMore;
    private boolean isShowEdit;
    private File mFile;
    private String mPath;
    private Long mSize;
    private Long mDate;
    private String mName;
    private boolean isSelectEdit;

    /**
     * This constructor leaves isSelectEdit at its default of false.
     */
    public ItemRecycleView(File mFile, String mPath, Long mSize, Long mDate, String mName, boolean isShowMore, boolean isShowEdit) {
        this.mFile = mFile;
        this.mPath = mPath;
        this.mSize = mSize;
        this.mDate = mDate;
        this.mName = mName;
        this.isShowEdit = isShowEdit;
        this.isShowMore = isShowMore;
    }


    public ItemRecycleView(File mFile, String mPath, Long mSize, Long mDate, String mName,boolean isShowMore, boolean isShowEdit, boolean isSelectEdit) {
        this.mFile = mFile;
        this.mPath = mPath;
        this.mSize = mSize;
        this.mDate = mDate;
        this.mName = mName;
        this.isShowMore = isShowMore;
        this.isShowEdit = isShowEdit;
        this.isSelectEdit = isSelectEdit;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    public void setShowMore(boolean showMore) {
        isShowMore = showMore;
    }

    public boolean isShowEdit() {
        return isShowEdit;
    }

    public void setShowEdit(boolean showEdit) {
        isShowEdit = showEdit;
    }

    public File getmFile() {
        return mFile;
    }

    public void setmFile(File mFile) {
        this.mFile = mFile;
    }

    public String getmPath() {
        return mPath;
    }

    public void setmPath(String mPath) {
        this.mPath = mPath;
    }

    public Long getmSize() {
        return mSize;
    }

    public void setmSize(Long mSize) {
        this.mSize = mSize;
    }

    public Long getmDate() {
        return mDate;
    }

    public void setmDate(Long mDate) {
        this.mDate = mDate;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public boolean isSelectEdit() {
        return isSelectEdit;
    }

    public void setSelectEdit(boolean selectEdit) {
        isSelectEdit = selectEdit;
    }

    public static Comparator<ItemRecycleView> mComparatorByName = new Comparator<ItemRecycleView>() {
        // Ascending by name; equal names fall back to ascending path, so two files with the same
        // name still get a fixed order.
        public int compare(ItemRecycleView left, ItemRecycleView right) {
            if (left.mName.compareTo(right.mName) == 0) {
                return left.mPath.compareTo(right.mPath);
            }

            return left.mName.compareTo(right.mName);
        }
    };

    // descending order : sort theo thu tu giam dan. Neu la tang dan thi bo dau tru
    public static Comparator<ItemRecycleView> mComparatorBySize = new Comparator<ItemRecycleView>() {
        // Negating compareTo puts larger sizes first: sizes 20 and 10 give -(20.compareTo(10)) =
        // -1, so 20 sorts ahead. Equal sizes fall back to ascending date.
        public int compare(ItemRecycleView left, ItemRecycleView right) {
            if (left.mSize.compareTo(right.mSize) == 0) {
                return left.mDate.compareTo(right.mDate);
            }

            return -left.mSize.compareTo(right.mSize);
        }
    };

    public static Comparator<ItemRecycleView> mComparatorByDate = new Comparator<ItemRecycleView>() {
        // Newest date first by the same negation; equal dates fall back to ascending size, not
        // descending.
        public int compare(ItemRecycleView left, ItemRecycleView right) {
            if (left.mDate.compareTo(right.mDate) == 0) {
                return left.mSize.compareTo(right.mSize);
            }

            return -left.mDate.compareTo(right.mDate);
        }
    };
}
