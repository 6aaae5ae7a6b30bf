/*
 * Shows the given strings in a centred dialog, and a tap on one reports its position to a
 * LibOnItemSelectedListener and closes the dialog. The constructor copies the array into mTextList
 * and builds the view, SelectListAdapter reads mTextList for each row, and show sizes the window
 * before it appears. setOnItemSelectedListener must be called before a row is tapped.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.LayoutUtil;

import java.util.ArrayList;

public class SelectDialog extends Dialog {
    private ArrayList<String> mTextList = new ArrayList<String>();
    private Context mContext;
    private LibOnItemSelectedListener mOnItemSelectedListener;

    public interface LibOnItemSelectedListener {
        void onItemSelected(int position);
    }
    public SelectDialog(Context context, final String[] textList) {
        // The dialog theme is found by its style name at run time through Constant.getResId.
        super(context, Constant.getResId(context, "LibDialog", "style"));
        mContext = context;

        // Copied into a list the dialog owns, so later changes to the caller's array do not change
        // the rows.
        for (String item : textList) {
            mTextList.add(item);
        }

        initView();
    }

    public void initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(
                Constant.getResId(mContext, "lib_dialog_select", "layout"), null);

        ListView list = (ListView) view.findViewById(
                Constant.getResId(mContext, "lib_select_list", "id"));
        SelectListAdapter adapter = new SelectListAdapter();
        list.setAdapter(adapter);
        // The tapped position is passed on as it is, and the dialog dismisses itself after
        // notifying.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                mOnItemSelectedListener.onItemSelected(position);
                dismiss();
            }
        });

        this.setContentView(view);
    }

    @Override
    public void show() {
        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);

        Display dispaly = windowManager.getDefaultDisplay();

        // The width is 80 percent of the shorter screen side, so it is the same in portrait and
        // landscape; a 1080 by 1920 display gives 864 px.
        params.width = (int) ((dispaly.getWidth() < dispaly.getHeight() ? dispaly
                .getWidth() : dispaly.getHeight()) * 0.8);

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The attributes are applied before super.show, so the dialog first appears at this size
        // and centred.
        window.setAttributes(params);
        super.show();
    }

    public void setOnItemSelectedListener(
            LibOnItemSelectedListener onItemSelectedListener) {
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    private class SelectListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTextList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTextList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given; the selector background is set only on a new
         * TextView, while text, colour, 15 sp size and 15 dp padding are set on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;

            if (convertView == null) {
                textView = new TextView(mContext);
                textView.setBackgroundResource(
                        Constant.getResDrawableId(mContext, "lib_select_dialog_item_selector"));
            } else {
                textView = (TextView) convertView;
            }
            textView.setText(mTextList.get(position));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);

            int padding = LayoutUtil.GetPixelByDIP(mContext, 15);
            textView.setPadding(padding, padding, padding, padding);

            return textView;
        }

    }

}
