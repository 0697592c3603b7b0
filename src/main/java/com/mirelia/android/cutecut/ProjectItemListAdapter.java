/*
 * Arranges a list of projects into grid rows, with a sticky header over each run of consecutive
 * projects that share the same time string. buildRows walks the project list once and records, for
 * each row, its first project index, how many cells it fills and its header group. getView,
 * getHeaderView, getHeaderId and the section lookups all read that rows list and the parallel
 * sectionHeaders and sectionNumbers arrays, so buildRows must run whenever the projects or the
 * column count change, as the constructor and refresh do. Each cell's views carry the absolute
 * project index as their tag, and shared click listeners read it back to report click, delete,
 * duplicate or send to an OnOperationListener.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.compat.views;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Serves both as a SectionIndexer, whose sections are the header labels, and as a
 * StickyListHeadersAdapter, where rows with equal headId values share one header.
 */
public class ProjectItemListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Cells per row; getView can fill at most four slots, one per cell container in the body
     * layout.
     */
    private int column;
    /**
     * Thumbnail decode size; zero means not yet measured, and getView then decodes at 640 by 480
     * until the post runnable records a measured size.
     */
    private int blockWidth;
    private int blockHeight;
    /**
     * Measured once from the first laid-out row view and never reset afterwards.
     */
    private int rowHeight;
    private boolean editing;

    private List<ProjectItem> projects;

    /**
     * Indexed by headId: the label shown for each section, with the raw time string swapped for a
     * localized text in two cases.
     */
    private String[] sectionHeaders;
    /**
     * Indexed by headId: the number of projects, not rows, in each section.
     */
    private int[] sectionNumbers;
    private ArrayList<ProjectItemRow> rows;

    private OnOperationListener operationListener;

    public interface OnOperationListener {
        void onClicked(ProjectItem item, int index);

        void onDelete(ProjectItem item, int index);

        void onDuplicate(ProjectItem item, int index);

        void onSend(ProjectItem item, int index);
    }

    /**
     * One list row: index is the first project in it, number is how many cells it fills (1 up to
     * column), and headId is its section.
     */
    class ProjectItemRow {
        public int index;
        public int number;
        public int headId;

        ProjectItemRow(int idx, int num, int head) {
            index = idx;
            number = num;
            headId = head;
        }
    }

    public ProjectItemListAdapter(Context cxt, List<ProjectItem> src, int col, boolean edit) {
        context = cxt;

        layoutInflater = LayoutInflater.from(context);

        projects = src;

        column = col;
        // A column of 0 asks for the count to be read from the layout: one is added for each of
        // the four cell containers the inflated body layout actually has, so a layout holding only
        // containers 1 and 2 gives 2.
        if (column == 0) {
            // calculate column number.
            View bodyView = layoutInflater.inflate(R.layout.project_row_body, null);
            if (bodyView != null) {
                View layout1 = bodyView.findViewById(R.id.body_layout_1_id);
                View layout2 = bodyView.findViewById(R.id.body_layout_2_id);
                View layout3 = bodyView.findViewById(R.id.body_layout_3_id);
                View layout4 = bodyView.findViewById(R.id.body_layout_4_id);

                if (layout1 != null) ++column;
                if (layout2 != null) ++column;
                if (layout3 != null) ++column;
                if (layout4 != null) ++column;
            }
        }
        // Falls back to two cells when the layout yielded no containers.
        if (column == 0)
            column = 2;

        blockWidth = 0;
        blockHeight = 0;
        rowHeight = 0;

        editing = edit;

        buildRows();
    }

    /**
     * A col of 0 or less keeps the current column count; unlike the constructor, it does not read
     * the count from the layout again.
     */
    public void refresh(List<ProjectItem> src, int col) {
        projects = src;
        if (col > 0) {
            column = col;
        }
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * notifyDataSetChanged makes getView rebind every visible row, which is where the delete,
     * duplicate and send buttons take their visibility from the editing flag.
     */
    public void toggleEditing() {
        views.af();
        editing = !editing;
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Example with time strings A, A, A, B and column 2: row (0,1,0) grows to number 2, the third
     * A starts row (2,1,0), and B starts row (3,1,1); sectionIndices become [0,3] and
     * sectionNumbers [3,1]. A time string that reappears after a different one starts a new
     * section with a new headId.
     */
    private void buildRows() {
        List<Integer> sectionIndices;

        sectionIndices = new ArrayList<>();
        rows = new ArrayList<>();

        // An empty project list leaves rows empty and both section arrays zero-length.
        if (projects.size() > 0) {
            String lastTime = projects.get(0).getTimeStr();
            int headId = 0;
            sectionIndices.add(0);
            ProjectItemRow row = new ProjectItemRow(0, 1, headId++);
            rows.add(row);

            for (int i = 1; i < projects.size(); i++) {
                String timeStr = projects.get(i).getTimeStr();
                if (!timeStr.equals(lastTime)) {
                    // new time group
                    lastTime = timeStr;
                    sectionIndices.add(i);

                    row = new ProjectItemRow(i, 1, headId++);
                    rows.add(row);
                } else {
                    if (row.number >= column) {
                        // row.index + row.number equals i here, because rows within a section
                        // cover consecutive projects.
                        row = new ProjectItemRow(row.index + row.number, 1, row.headId);
                        rows.add(row);
                    } else {
                        ++row.number;
                    }
                }
            }
        }

        sectionHeaders = new String[sectionIndices.size()];
        sectionNumbers = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sectionHeaders[i] = projects.get(sectionIndices.get(i)).getTimeStr();
            // Grouping above compares the raw time strings; only the displayed label changes here,
            // with an empty string shown as the examples text and "TODAY" as the localized today
            // text.
            if (sectionHeaders[i].equals("")) {
                sectionHeaders[i] = context.getString(R.string.project_examples_text);
            } else if (sectionHeaders[i].equals("TODAY")) {
                sectionHeaders[i] = context.getString(R.string.project_today_text);
            }
            // A section's project count is the distance to the next section's first project; the
            // last section runs to the end of the list.
            if (i + 1 < sectionIndices.size()) {
                sectionNumbers[i] = sectionIndices.get(i + 1) - sectionIndices.get(i);
            } else {
                sectionNumbers[i] = projects.size() - sectionIndices.get(i);
            }
        }
    }

    @Override
    public View getHeaderView(int pos, View view, ViewGroup parent) {
        HeaderViewHolder vh;

        if (view == null) {
            vh = new HeaderViewHolder();
            view = layoutInflater.inflate(R.layout.project_row_header, null);
            vh.timeTextView = (TextView) view.findViewById(R.id.header_time_textview_id);
            vh.numberTextView = (TextView) view.findViewById(R.id.header_number_textview_id);
            view.setTag(vh);
        } else {
            vh = (HeaderViewHolder) view.getTag();
        }

        ProjectItemRow row = rows.get(pos);

        if (vh.timeTextView != null) {
            vh.timeTextView.setText(sectionHeaders[row.headId]);
        }

        if (vh.numberTextView != null) {
            // Concatenation turns the count into a String, so setText does not take the int as a
            // resource id.
            vh.numberTextView.setText("" + sectionNumbers[row.headId]);
        }

        return view;
    }

    @Override
    public long getHeaderId(int pos) {
        ProjectItemRow row = rows.get(pos);

        return row.headId;
    }

    class HeaderViewHolder {
        TextView timeTextView;
        TextView numberTextView;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, not a project index.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        final ViewHolder vh;
        if (view == null) {
            vh = new ViewHolder();
            view = layoutInflater.inflate(R.layout.project_row_body, null);

            vh.layout = (ViewGroup) view.findViewById(R.id.body_layout_id);
            vh.backImageView = (ImageView) view.findViewById(R.id.body_back_imageview_id);
            vh.layout1 = (ViewGroup) view.findViewById(R.id.body_layout_1_id);
            vh.layout2 = (ViewGroup) view.findViewById(R.id.body_layout_2_id);
            vh.layout3 = (ViewGroup) view.findViewById(R.id.body_layout_3_id);
            vh.layout4 = (ViewGroup) view.findViewById(R.id.body_layout_4_id);
            vh.textView1 = (TextView) view.findViewById(R.id.body_textview_1_id);
            vh.textView2 = (TextView) view.findViewById(R.id.body_textview_2_id);
            vh.textView3 = (TextView) view.findViewById(R.id.body_textview_3_id);
            vh.textView4 = (TextView) view.findViewById(R.id.body_textview_4_id);
            vh.imageView1 = (ImageView) view.findViewById(R.id.body_imageview_1_id);
            vh.imageView2 = (ImageView) view.findViewById(R.id.body_imageview_2_id);
            vh.imageView3 = (ImageView) view.findViewById(R.id.body_imageview_3_id);
            vh.imageView4 = (ImageView) view.findViewById(R.id.body_imageview_4_id);
            vh.deleteButton1 = (ImageButton) view.findViewById(R.id.body_delete_button_1_id);
            vh.deleteButton2 = (ImageButton) view.findViewById(R.id.body_delete_button_2_id);
            vh.deleteButton3 = (ImageButton) view.findViewById(R.id.body_delete_button_3_id);
            vh.deleteButton4 = (ImageButton) view.findViewById(R.id.body_delete_button_4_id);
            vh.duplicateButton1 = (ImageButton) view.findViewById(R.id.body_duplicate_button_1_id);
            vh.duplicateButton2 = (ImageButton) view.findViewById(R.id.body_duplicate_button_2_id);
            vh.duplicateButton3 = (ImageButton) view.findViewById(R.id.body_duplicate_button_3_id);
            vh.duplicateButton4 = (ImageButton) view.findViewById(R.id.body_duplicate_button_4_id);
            vh.sendButton1 = (ImageButton) view.findViewById(R.id.body_send_button_1_id);
            vh.sendButton2 = (ImageButton) view.findViewById(R.id.body_send_button_2_id);
            vh.sendButton3 = (ImageButton) view.findViewById(R.id.body_send_button_3_id);
            vh.sendButton4 = (ImageButton) view.findViewById(R.id.body_send_button_4_id);

            view.setTag(vh);

            // Slot 1 is used without a check, while slots 2 to 4 are checked because the body
            // layout may hold fewer cell containers.
            vh.imageView1.setOnClickListener(imageViewOnClickListener);
            if (vh.imageView2 != null) {
                vh.imageView2.setOnClickListener(imageViewOnClickListener);
            }
            if (vh.imageView3 != null) {
                vh.imageView3.setOnClickListener(imageViewOnClickListener);
            }
            if (vh.imageView4 != null) {
                vh.imageView4.setOnClickListener(imageViewOnClickListener);
            }

            vh.deleteButton1.setOnClickListener(deleteButtonOnClickListener);
            if (vh.deleteButton2 != null) {
                vh.deleteButton2.setOnClickListener(deleteButtonOnClickListener);
            }
            if (vh.deleteButton3 != null) {
                vh.deleteButton3.setOnClickListener(deleteButtonOnClickListener);
            }
            if (vh.deleteButton4 != null) {
                vh.deleteButton4.setOnClickListener(deleteButtonOnClickListener);
            }

            vh.duplicateButton1.setOnClickListener(duplicateButtonOnClickListener);
            if (vh.duplicateButton2 != null) {
                vh.duplicateButton2.setOnClickListener(duplicateButtonOnClickListener);
            }
            if (vh.duplicateButton3 != null) {
                vh.duplicateButton3.setOnClickListener(duplicateButtonOnClickListener);
            }
            if (vh.duplicateButton4 != null) {
                vh.duplicateButton4.setOnClickListener(duplicateButtonOnClickListener);
            }

            vh.sendButton1.setOnClickListener(sendButtonOnClickListener);
            if (vh.sendButton2 != null) {
                vh.sendButton2.setOnClickListener(sendButtonOnClickListener);
            }
            if (vh.sendButton3 != null) {
                vh.sendButton3.setOnClickListener(sendButtonOnClickListener);
            }
            if (vh.sendButton4 != null) {
                vh.sendButton4.setOnClickListener(sendButtonOnClickListener);
            }

            // Runs after layout, once the sizes are known: the row height is set so the image area
            // has a 4:3 width to height ratio plus the non-image gap. Example: image width 300 and
            // height 200 in a layout 260 high give a gap of 60 and a new height of 225 + 60 = 285.
            vh.imageView1.post(new Runnable() {
                @Override
                public void run() {
                    int imageViewHeight = vh.imageView1.getHeight();
                    int imageViewWidth = vh.imageView1.getWidth();
                    int gap = vh.layout.getHeight() - imageViewHeight;
                    int layoutHeight = imageViewWidth * 3 / 4 + gap;

                    ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(vh.layout.getWidth(), layoutHeight);
                    vh.layout.setLayoutParams(lp);

                    // Only the first measured view sets the shared block and row sizes; later
                    // views reuse them.
                    if (blockWidth == 0 || blockHeight == 0) {
                        blockWidth = imageViewWidth;
                        blockHeight = imageViewWidth * 3 / 4;
                    }
                    if (rowHeight == 0) {
                        rowHeight = layoutHeight;
                    }
                }
            });
        } else {
            vh = (ViewHolder) view.getTag();
        }

        ProjectItemRow row = rows.get(pos);

        // A row with fewer cells than column always ends its section, since buildRows starts a new
        // row in the same section only after the current one is full. The final row and rows
        // followed by one of the same section get row_back; any other row that ends its section
        // gets row_last_back.
        if (row.number < column) {
            // row not full, so it ends its head group
            if (pos == rows.size() - 1) {
                vh.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_back));
            } else {
                vh.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_last_back));
            }
        } else {
            // If next row belongs to different head group
            if (pos == rows.size() - 1) {
                vh.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_back));
            } else {
                int thisHeadId = row.headId;
                int nextHeadId = rows.get(pos + 1).headId;
                if (thisHeadId == nextHeadId) {
                    vh.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_back));
                } else {
                    vh.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_last_back));
                }
            }
        }

        // Walks every slot of the row: slots up to row.number are bound to projects, and the rest
        // are hidden.
        for (int i = row.index; i < row.index + column; i++) {
            if (i < row.index + row.number) {
                String name = projects.get(i).getName();
                String imageFile = projects.get(i).getSplashFile();
                // The decode size falls back to 640 by 480 whenever either measured block
                // dimension is still zero, and the same size is passed on to the corner rounding.
                Bitmap image = Util.loadBitmap(imageFile, blockWidth != 0 && blockHeight != 0 ? blockWidth : 640, blockWidth != 0 && blockHeight != 0 ? blockHeight : 480, null);
                // The corner radius is 4 dp converted to pixels for this context.
                if (image != null) image = toRoundCornerImage(image, Util.dip2px(context, 4), blockWidth != 0 && blockHeight != 0 ? blockWidth : 640, blockWidth != 0 && blockHeight != 0 ? blockHeight : 480);

                // Each bind tags the slot's image and buttons with the absolute project index i,
                // so a recycled view reports its current project when clicked.
                switch (i - row.index) {
                    case 0:
                        vh.layout1.setVisibility(View.VISIBLE);
                        vh.textView1.setText(name);
                        vh.imageView1.setImageBitmap(image);
                        // INVISIBLE rather than GONE keeps the buttons' space, so the cell layout
                        // does not shift when editing is toggled.
                        vh.deleteButton1.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.duplicateButton1.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.sendButton1.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.imageView1.setTag(i);
                        vh.deleteButton1.setTag(i);
                        vh.duplicateButton1.setTag(i);
                        vh.sendButton1.setTag(i);
                        break;
                    case 1:
                        vh.layout2.setVisibility(View.VISIBLE);
                        vh.textView2.setText(name);
                        vh.imageView2.setImageBitmap(image);
                        vh.deleteButton2.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.duplicateButton2.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.sendButton2.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.imageView2.setTag(i);
                        vh.deleteButton2.setTag(i);
                        vh.duplicateButton2.setTag(i);
                        vh.sendButton2.setTag(i);
                        break;
                    case 2:
                        vh.layout3.setVisibility(View.VISIBLE);
                        vh.textView3.setText(name);
                        vh.imageView3.setImageBitmap(image);
                        vh.deleteButton3.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.duplicateButton3.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.sendButton3.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.imageView3.setTag(i);
                        vh.deleteButton3.setTag(i);
                        vh.duplicateButton3.setTag(i);
                        vh.sendButton3.setTag(i);
                        break;
                    case 3:
                        vh.layout4.setVisibility(View.VISIBLE);
                        vh.textView4.setText(name);
                        vh.imageView4.setImageBitmap(image);
                        vh.deleteButton4.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.duplicateButton4.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.sendButton4.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        vh.imageView4.setTag(i);
                        vh.deleteButton4.setTag(i);
                        vh.duplicateButton4.setTag(i);
                        vh.sendButton4.setTag(i);
                        break;
                    default:
                        break;
                }
            } else {
                // Slot 0 has no case here because every row fills at least one cell; hidden slots
                // use INVISIBLE so the filled cells keep their width.
                switch (i - row.index) {
                    case 1:
                        if (vh.layout2 != null) {
                            vh.layout2.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 2:
                        if (vh.layout3 != null) {
                            vh.layout3.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 3:
                        if (vh.layout4 != null) {
                            vh.layout4.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return view;
    }

    /**
     * The tag holds the Integer set in getView; the project is looked up in the current projects
     * list at click time.
     */
    private View.OnClickListener imageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();

            // Clicks are ignored while no listener is set.
            if (operationListener != null) {
                operationListener.onClicked(projects.get(index), index);
            }
        }
    };

    private View.OnClickListener deleteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();

            if (operationListener != null) {
                operationListener.onDelete(projects.get(index), index);
            }
        }
    };

    private View.OnClickListener duplicateButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();

            if (operationListener != null) {
                operationListener.onDuplicate(projects.get(index), index);
            }
        }
    };

    private View.OnClickListener sendButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();

            if (operationListener != null) {
                operationListener.onSend(projects.get(index), index);
            }
        }
    };

    /**
     * Fields for slots 2 to 4 stay null when the body layout lacks those cell containers.
     */
    class ViewHolder {
        ViewGroup layout;
        ImageView backImageView;
        ViewGroup layout1;
        ViewGroup layout2;
        ViewGroup layout3;
        ViewGroup layout4;
        TextView textView1;
        TextView textView2;
        TextView textView3;
        TextView textView4;
        ImageView imageView1;
        ImageView imageView2;
        ImageView imageView3;
        ImageView imageView4;
        ImageButton deleteButton1;
        ImageButton deleteButton2;
        ImageButton deleteButton3;
        ImageButton deleteButton4;
        ImageButton duplicateButton1;
        ImageButton duplicateButton2;
        ImageButton duplicateButton3;
        ImageButton duplicateButton4;
        ImageButton sendButton1;
        ImageButton sendButton2;
        ImageButton sendButton3;
        ImageButton sendButton4;
    }


    @Override
    public Object[] getSections() {
        return sectionHeaders;
    }

    @Override
    public int getPositionForSection(int section) {
        for (int pos = 0; pos < rows.size(); pos++) {
            ProjectItemRow row = rows.get(pos);
            if (row.headId == section) {
                return pos;
            }
        }

        return rows.get(rows.size() - 1).headId;
    }

    @Override
    public int getSectionForPosition(int pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos >= rows.size()) {
            pos = rows.size() - 1;
        }

        ProjectItemRow row = rows.get(pos);
        return row.headId;
    }


    /**
     * Builds an output the size of src, fills a rounded rectangle over all of it, then draws with
     * SRC_IN the region of src given by Util.fitSizeInRect for the width by height target,
     * stretched over the whole output, so only pixels inside the rounded shape remain.
     */
    private Bitmap toRoundCornerImage(Bitmap src, int cornerRadius, int width, int height) {
        float radius = cornerRadius;

        Util.Rect fitRect = Util.fitSizeInRect(width, height, new Util.Rect(0, 0, src.getWidth(), src.getHeight()));

        // Source image size
        int _width = src.getWidth();
        int _height = src.getHeight();
        // output image of exactly the same size
        Bitmap output = Bitmap.createBitmap(_width,
                _height, Bitmap.Config.ARGB_8888);
        // get canvas of the output image
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, _width,
                _height);
        Rect srcRect = new Rect((int) fitRect.left, (int) fitRect.top, (int) (fitRect.left + fitRect.width), (int) (fitRect.top + fitRect.height));
        RectF rectF = new RectF(rect);

        // prepare canvas for transfer
        paint.setAntiAlias(true);
        // Under SRC_IN only the shape's alpha decides which source pixels survive, so this color
        // never shows.
        int color = 0xff424242;
        // Clears to fully transparent so the cut-off corners stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // draw radius corner
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // set Xfermode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Draw the bitmap onto the prepared canvas using the paint with xfermode set
        canvas.drawBitmap(src, srcRect, rect, paint);
        return output;
    }

    /**
     * Passing null stops all click reports, since each listener checks for null first.
     */
    public void setOnOperationListener(OnOperationListener listener) {
        this.operationListener = listener;
    }
}
