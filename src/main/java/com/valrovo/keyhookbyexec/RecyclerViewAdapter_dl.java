/*
 * Binds each entry of a string list to a download row with title, size and speed text, a progress
 * bar, an icon and a button whose label comes straight from the data. Entries are "||"-joined
 * field strings split on each bind, and button taps go to the listener set through
 * setmOnItemClickListener with the construction-time view and the row position.
 */
package com.valrovo.keyhookbyexec;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class RecyclerViewAdapter_dl extends RecyclerView.Adapter<RecyclerViewAdapter_dl.ViewHolder>
{
    private ArrayList<String> mDatas = null;
    private LayoutInflater mInflater = null;
    private OnItemClickListener mOnItemClickListener = null;
    private String TAG = "RecyclerViewAdapter_list";
    private View pview;


    public Context mContext;
    public RecyclerViewAdapter_dl(Context context, ArrayList<String> datas, View pview)
    {

        this.mDatas = datas;
        this.mContext = context;
        this.pview = pview;
        mInflater = LayoutInflater.from(context);
    }
    @Override
    public RecyclerViewAdapter_dl.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.recyclerview_item_dl, parent, false);
        RecyclerViewAdapter_dl.ViewHolder vh = new RecyclerViewAdapter_dl.ViewHolder(view);
        return vh;
    }
    @Override
    public void onBindViewHolder(final RecyclerViewAdapter_dl.ViewHolder holder, final int position)
    {
        holder.itemView.setBackgroundColor(Color.parseColor("#208a8a8a"));

        String appdata = mDatas.get(position);
        // An entry needs at least eight fields; indexes 3 and 4 are not read. Example:
        // "Game||20MB||icon||a||b||45||300||Pause" shows size 20MB and speed 300 Kb on two lines,
        // a bar at 45 and a button reading "Pause".
        String ss[]=appdata.split("\\|\\|");
        holder.titleTv.setText(ss[0]);
        holder.contenTv.setText("总大小: "+ss[1]+"\n速度: "+ss[6]+" Kb");
        String iimage=ss[2];
        String status=ss[7];
        holder.dlbutton.setText(status);
        // The progress field must be a plain integer or parseInt throws and the bind fails; the
        // bar clamps the value to its own range.
        int p = Integer.parseInt(ss[5]);
        holder.progressBar.setProgress(p);
        Glide.with(mContext).load(iimage).into(holder.icon_img);

        // Only rows bound after a listener is registered get a handler, and the listener receives
        // the constructor's view rather than the button.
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
        // A null list counts as zero rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        public TextView titleTv = null;
        public TextView contenTv = null;
        public ImageView icon_img = null;
        public ImageView bg_img = null;
        public Button dlbutton = null;

        public ProgressBar progressBar = null;


        public ViewHolder(View itemView) {
            super(itemView);

            this.titleTv = (TextView)itemView.findViewById(R.id.title_tv);
            this.contenTv = (TextView)itemView.findViewById(R.id.content_tv);
            this.icon_img = (ImageView)itemView.findViewById(R.id.icon_img);
            this.bg_img = (ImageView)itemView.findViewById(R.id.imageView9);
            this.dlbutton = (Button)itemView.findViewById(R.id.button2);
            this.progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
        }
    }
    /**
     * 设置点击事件
     * @param onItemClickListener
     */
    public void setmOnItemClickListener(RecyclerViewAdapter_dl.OnItemClickListener onItemClickListener)
    {
        this.mOnItemClickListener = onItemClickListener;
    }
    public interface OnItemClickListener
    {
        void onClick(android.view.View view, int position);
    }
}
