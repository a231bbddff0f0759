/*
 * Binds each entry of a string list to a row showing an app's title, description, icon and an
 * action button whose label follows an install status code. Every entry is one string of fields
 * joined by "||", split again on each bind rather than kept as parsed objects. Button taps go to
 * the listener registered through setmOnItemClickListener, together with the view given at
 * construction and the row position.
 */
package com.valrovo.keyhookbyexec;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RecyclerViewAdapter_app extends RecyclerView.Adapter<RecyclerViewAdapter_app.ViewHolder>
{
    private ArrayList<String> mDatas = null;
    private LayoutInflater mInflater = null;
    private OnItemClickListener mOnItemClickListener = null;
    private String TAG = "RecyclerViewAdapter_list";
    /**
     * Passed to the listener on every click in place of the tapped button.
     */
    private View pview;


    public Context mContext;
    public RecyclerViewAdapter_app(Context context, ArrayList<String> datas, View pview)
    {


        this.mDatas = datas;
        this.mContext = context;
        this.pview = pview;
        mInflater = LayoutInflater.from(context);
    }
    @Override
    public RecyclerViewAdapter_app.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.recyclerview_item_app, parent, false);
        RecyclerViewAdapter_app.ViewHolder vh = new RecyclerViewAdapter_app.ViewHolder(view);
        return vh;
    }
    @Override
    public void onBindViewHolder(final RecyclerViewAdapter_app.ViewHolder holder, final int position)
    {
        // In #AARRGGBB form the alpha 0x20 is 32 of 255, so rows get a grey tint about 12.5
        // percent opaque.
        holder.itemView.setBackgroundColor(Color.parseColor("#208a8a8a"));

        String appdata = mDatas.get(position);
        // The pipes are escaped because split takes a regular expression; an entry needs at least
        // four fields. Example: "Maps||Offline maps||icon||3" gives ss[3] "3", so the button shows
        // the update label.
        String ss[]=appdata.split("\\|\\|");
        holder.titleTv.setText(ss[0]);
        holder.contenTv.setText(ss[1]);
        String iimage=ss[2];
        String status=ss[3];
        // A code outside 0 to 5 sets no text, so a recycled row keeps the label of the entry it
        // showed before.
        switch (status) {
            case "0"://未安装
                holder.dlbutton.setText("下载");
                break;
            case "2"://已安装
                holder.dlbutton.setText("已安装");
                break;
            case "1"://安装中
                holder.dlbutton.setText("安装中");
                break;
            case "3"://新版本
                holder.dlbutton.setText("可更新");
                break;
            case "4":
                holder.dlbutton.setText("已安装");
                break;
            case "5":
                holder.dlbutton.setText("已安装");
                break;
        }

        Glide.with(mContext).load(iimage).into(holder.icon_img);

        // Only rows bound after a listener is registered get a click handler, so register it
        // before the list is shown; position is fixed at bind time.
        if (mOnItemClickListener != null)
        {
            holder.dlbutton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnItemClickListener.onClick(pview, position);
                }
            });
        }
    }
    @Override
    public int getItemCount()
    {
        // A null list is shown as empty instead of throwing.
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        public TextView titleTv = null;
        public TextView contenTv = null;
        public ImageView icon_img = null;
        public ImageView bg_img = null;
        public Button dlbutton = null;


        public ViewHolder(View itemView) {
            super(itemView);

            this.titleTv = (TextView)itemView.findViewById(R.id.title_tv);
            this.contenTv = (TextView)itemView.findViewById(R.id.content_tv);
            this.icon_img = (ImageView)itemView.findViewById(R.id.icon_img);
            this.bg_img = (ImageView)itemView.findViewById(R.id.imageView9);
            this.dlbutton = (Button)itemView.findViewById(R.id.button2);
        }
    }
    /**
     * 设置点击事件
     * @param onItemClickListener
     */
    public void setmOnItemClickListener(RecyclerViewAdapter_app.OnItemClickListener onItemClickListener)
    {
        this.mOnItemClickListener = onItemClickListener;
    }
    public interface OnItemClickListener
    {
        void onClick(android.view.View view, int position);
    }
}
